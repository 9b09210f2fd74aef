package com.cysavan.color.data;

import java.util.List;

/**
 * One effect of a theme as the theme list names it. Its files are in the effect folder named by
 * id, where target + ".json" describes it.
 */
public class Effect {
    public String id;
    public String music_id;
    private String lastModify;
    private String target;
    private List<Filter> filter;

    public String getId() {
        return id;
    }

    public String getLastModify() {
        return lastModify;
    }

    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<Filter> getFilter() {
        return filter;
    }

    public void setFilter(List<Filter> filter) {
        this.filter = filter;
    }
}
