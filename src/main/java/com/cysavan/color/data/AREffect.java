package com.cysavan.color.data;

import java.io.File;
import java.util.List;

/**
 * An effect as its folder describes it: an icon and its components. path, id, music_id and
 * filter are set from the theme list after reading.
 */
public class AREffect {
    private String path;
    private String music_id;
    private String id;
    private String filter;
    private String icon;
    private List<ARComponent> component;

    public List<ARComponent> getComponent() {
        return component;
    }

    public void setComponent(List<ARComponent> component) {
        this.component = component;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMusic_id() {
        return music_id;
    }

    public void setMusic_id(String music_id) {
        this.music_id = music_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The icon file inside the effect folder.
     */
    public String getIcon() {
        return path + File.separator + icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
