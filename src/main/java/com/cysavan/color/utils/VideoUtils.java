package com.cysavan.color.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoUtils {

    // Joins the MP4 files one after the other into outPath (video and, when present, audio).
    public static boolean concatVideos(List<String> paths, String outPath) throws IOException {
        if (paths.isEmpty()) {
            return false;
        }
        List<Track> videoTracks = new ArrayList<Track>();
        List<Track> audioTracks = new ArrayList<Track>();
        for (String path : paths) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    videoTracks.add(track);
                } else if ("soun".equals(track.getHandler())) {
                    audioTracks.add(track);
                }
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        if (audioTracks.size() == videoTracks.size()) {
            movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        write(movie, outPath);
        return true;
    }

    /**
     * Writes the video track of videoPath with the music as its sound into outPath. The music
     * (.m4a/.mp4, or raw .aac/.mp3) is repeated or cut to the video's length by
     * musicToVideoLengthRatio (music duration / video duration), starting at musicStartMs
     * (-1 for its beginning). Without music the video is written alone.
     */
    public static boolean mixAndExport(String videoPath, String musicPath,
            float musicToVideoLengthRatio, int musicStartMs, String outPath) {
        try {
            Movie movie = new Movie();
            for (Track track : MovieCreator.build(videoPath).getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    movie.addTrack(track);
                }
            }
            if (musicPath != null) {
                Track music = readMusic(musicPath);
                int samples = music.getSamples().size();
                int start = 0;
                if (musicStartMs > 0) {
                    start = (int) (musicStartMs * music.getTrackMetaData().getTimescale()
                            / 1000 / music.getSampleDurations()[0]);
                }
                int count = (int) (samples / musicToVideoLengthRatio);
                Track[] copies = new Track[(start + count) / samples + 1];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = music;
                }
                movie.addTrack(new CroppedTrack(new AppendTrack(copies), start, start + count));
            }
            write(movie, outPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Track readMusic(String path) throws IOException {
        String lower = path.toLowerCase();
        if (lower.endsWith(".aac")) {
            return new AACTrackImpl(new FileDataSourceImpl(path));
        }
        if (lower.endsWith(".mp3")) {
            return new MP3TrackImpl(new FileDataSourceImpl(path));
        }
        if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                if ("soun".equals(track.getHandler())) {
                    return track;
                }
            }
        }
        throw new IOException("no readable audio track in " + path);
    }

    private static void write(Movie movie, String outPath) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(outPath);
        container.writeContainer(out.getChannel());
        out.close();
    }
}
