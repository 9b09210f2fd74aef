package com.cysavan.color.data;

import java.util.List;

/**
 * The theme list: retCode 0 on success, the themes and the default music.
 */
public class ThemeResult {
    public int retCode;
    private List<Theme> items;
    private List<Music> defaultMusic;

    public List<Theme> getItems() {
        return items;
    }

    public void setItems(List<Theme> items) {
        this.items = items;
    }

    public List<Music> getDefaultMusic() {
        return defaultMusic;
    }

    public void setDefaultMusic(List<Music> defaultMusic) {
        this.defaultMusic = defaultMusic;
    }
}
