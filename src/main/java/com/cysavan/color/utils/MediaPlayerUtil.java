package com.cysavan.color.utils;

import android.media.MediaPlayer;

import java.io.IOException;

public class MediaPlayerUtil {

    // Music that plays along with the edited clip.
    public static MediaPlayer prepareAudio(MediaPlayer player, String path) {
        return preparePlayer(player, path);
    }

    // Reuses the given player (or makes one when it is null) and prepares it on path.
    public static MediaPlayer preparePlayer(MediaPlayer player, String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return player;
    }
}
