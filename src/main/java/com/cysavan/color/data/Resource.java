/*
 * Holds the resource section's endpoint strings for moods, their effects and music, plain effects
 * and music, and sharing. Each value has its own getter and setter, and Apis wraps every getter
 * with a null check on the section.
 */
package com.cysavan.color.data;

public class Resource {
    /**
     * Because the field itself is named getShare, its accessors come out as getGetShare and
     * setGetShare. Apis.getShare relies on the first of these.
     */
    private String getShare;
    private String mood_list;

    /**
     * Every field from here on starts as null until its setter runs.
     */
    private String fetch_mood_opening;

    private String fetch_mood;

    private String get_mood_effect;

    private String fetch_mood_effect;

    private String fetch_effect;

    private String get_mood_music;

    private String fetch_mood_music;

    private String fetch_music;

    public String getGetShare() {
        return getShare;
    }

    public void setGetShare(String getShare) {
        this.getShare = getShare;
    }

    public String getMood_list() {
        return mood_list;
    }

    public void setMood_list(String mood_list) {
        this.mood_list = mood_list;
    }

    public String getFetch_mood_opening() {
        return fetch_mood_opening;
    }

    public void setFetch_mood_opening(String fetch_mood_opening) {
        this.fetch_mood_opening = fetch_mood_opening;
    }

    public String getFetch_mood() {
        return fetch_mood;
    }

    public void setFetch_mood(String fetch_mood) {
        this.fetch_mood = fetch_mood;
    }

    public String getGet_mood_effect() {
        return get_mood_effect;
    }

    public void setGet_mood_effect(String get_mood_effect) {
        this.get_mood_effect = get_mood_effect;
    }

    public String getFetch_mood_effect() {
        return fetch_mood_effect;
    }

    public void setFetch_mood_effect(String fetch_mood_effect) {
        this.fetch_mood_effect = fetch_mood_effect;
    }

    public String getFetch_effect() {
        return fetch_effect;
    }

    public void setFetch_effect(String fetch_effect) {
        this.fetch_effect = fetch_effect;
    }

    public String getGet_mood_music() {
        return get_mood_music;
    }

    public void setGet_mood_music(String get_mood_music) {
        this.get_mood_music = get_mood_music;
    }

    public String getFetch_mood_music() {
        return fetch_mood_music;
    }

    public void setFetch_mood_music(String fetch_mood_music) {
        this.fetch_mood_music = fetch_mood_music;
    }

    public String getFetch_music() {
        return fetch_music;
    }

    public void setFetch_music(String fetch_music) {
        this.fetch_music = fetch_music;
    }
}
