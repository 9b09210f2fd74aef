package com.cysavan.color.data.model;

import com.cysavan.color.CysavanApp;
import com.cysavan.color.data.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * The music list and the current choice. The list is the "no music" entry, then the theme list's
 * default music; entries are the same instances on every call, so a choice matches its row.
 */
public class MusicListModel {
    private static MusicListModel instance;

    private final Music noMusic = new Music();
    private Music curMusic;

    private MusicListModel() {
        noMusic.setName("无音乐");
    }

    public static synchronized MusicListModel self() {
        if (instance == null) {
            instance = new MusicListModel();
        }
        return instance;
    }

    public List<Music> getMusicList() {
        List<Music> list = new ArrayList<Music>();
        list.add(noMusic);
        List<Music> music = CysavanApp.getThemeResult().getDefaultMusic();
        if (music != null) {
            list.addAll(music);
        }
        return list;
    }

    public Music getMusic(int position) {
        return getMusicList().get(position);
    }

    public Music getCurMusic() {
        return curMusic;
    }

    public void setCurMusic(Music music) {
        curMusic = music;
    }

    /**
     * Picks the list entry with this file name; a name not in the list means no music.
     */
    public void setCurMusic(String filename) {
        curMusic = null;
        for (Music music : getMusicList()) {
            if (filename != null && filename.equals(music.getFilename())) {
                curMusic = music;
            }
        }
    }

    public String getCurMusicFilename() {
        return curMusic != null ? curMusic.getFilename() : null;
    }
}
