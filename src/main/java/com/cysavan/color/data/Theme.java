/*
 * Bean for one theme of the theme list. effect is public and has only a getter, so fastjson fills
 * it as a field; it stays null when the json has no effect key, and callers must allow for that.
 */
package com.cysavan.color.data;

import java.util.List;

/**
 * A theme: a name, a preview image URL and its effects.
 */
public class Theme {
    public List<Effect> effect;
    private String id;
    private String name;
    private String preview;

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

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public List<Effect> getEffect() {
        return effect;
    }
}
