/*
 * Bean for one track, filled by fastjson through its setters. CysavanApp.getDefaultMusicFiles maps
 * id to filename, and MusicListModel matches the current choice by filename; an entry with only a
 * name set stands for no music.
 */
package com.cysavan.color.data;

/**
 * A music track; filename is its file in the music folder.
 */
public class Music {
    private String id;
    private String name;
    private String filename;
    private String lastModify;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLastModify() {
        return lastModify;
    }

    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }
}
