package com.cysavan.color.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoUtils {

    // Joins the video tracks of the MP4 files (the recorded segments, which have no sound) one
    // after the other into outPath.
    public static boolean concatVideos(List<String> paths, String outPath) throws IOException {
        List<Track> tracks = new ArrayList<Track>();
        for (String path : paths) {
            tracks.add(track(path, "vide"));
        }
        Movie movie = new Movie();
        movie.addTrack(new AppendTrack(tracks.toArray(new Track[tracks.size()])));
        write(movie, outPath);
        return true;
    }

    /**
     * Writes the video track of videoPath with the music (.m4a) as its sound into outPath. The
     * music is repeated or cut to the video's length by musicToVideoLengthRatio (music duration /
     * video duration), from its beginning (the caller passes -1 as musicStartMs). Without music
     * the video is written alone.
     */
    public static boolean mixAndExport(String videoPath, String musicPath,
            float musicToVideoLengthRatio, int musicStartMs, String outPath) {
        try {
            Movie movie = new Movie();
            movie.addTrack(track(videoPath, "vide"));
            if (musicPath != null) {
                Track music = track(musicPath, "soun");
                int samples = music.getSamples().size();
                int count = (int) (samples / musicToVideoLengthRatio);
                Track[] copies = new Track[count / samples + 1];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = music;
                }
                movie.addTrack(new CroppedTrack(new AppendTrack(copies), 0, count));
            }
            write(movie, outPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Track track(String path, String handler) throws IOException {
        for (Track track : MovieCreator.build(path).getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        throw new IOException("no " + handler + " track in " + path);
    }

    private static void write(Movie movie, String outPath) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(outPath);
        container.writeContainer(out.getChannel());
        out.close();
    }
}
