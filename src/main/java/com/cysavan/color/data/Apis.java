/*
 * Groups the endpoint strings of the auth, user, message, resource and business sections and adds
 * flat getters that reach into each one. Every flat getter returns "" when its section is null, so
 * a missing section never throws. A section that is present but has an unset field still yields
 * null, so callers must handle both results.
 */
package com.cysavan.color.data;

public class Apis {
    private Auth auth;
    private User user;
    private Message message;
    private Resource resource;
    private Business business;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Shows the pattern used by every user getter below: "" when the user section is absent,
     * otherwise whatever the section holds, which may be null.
     */
    public String getSignup() {
        return null != user ? user.getSignup() : "";
    }

    public String getSignin() {
        return null != user ? user.getSignin() : "";
    }

    public String getSignout() {
        return null != user ? user.getSignout() : "";
    }
    public String getGet_info() {
        return null != user ? user.getGet_info() : "";
    }

    public String getSet_info() {
        return null != user ? user.getSet_info() : "";
    }

    public String getModify_password() {
        return null != user ? user.getModify_password() : "";
    }

    public String getGet_verify_code() {
        return null != user ? user.getGet_verify_code() : "";
    }

    public String getVerify() {
        return null != user ? user.getVerify() : "";
    }

    public String getBindUserDevice() {
        return null != user ? user.getBindUserDevice() : "";
    }


    /**
     * Search is read from the user section, not from resource.
     */
    public String getSearch() {
        return null != user ? user.getSearch() : "";
    }

    /**
     * The only getter backed by the message section.
     */
    public String getGet_message_detail() {
        return null != message ? message.getGet_message_detail() : "";
    }

    /**
     * Both auth getters share the same null guard on the auth section.
     */
    public String getExpire() {
        return null != auth ? auth.getExpire() : "";
    }

    public String getKeepalive() {
        return null != auth ? auth.getKeepalive() : "";
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    /**
     * The business getters use camel-case names that differ from Business's own accessors; for
     * example, getMediaResourcestat calls getMedia_resourcestat.
     */
    public String getMedia_uploadinfo() {
        return null != business ? business.getMedia_uploadinfo() : "";
    }

    public String getMediaResourcestat() {
        return null != business ? business.getMedia_resourcestat() : "";
    }

    public String getMediaSharestat() {
        return null != business ? business.getMedia_sharestat() : "";
    }

    /**
     * Each remaining getter reads the resource section.
     */
    public String getMood_list() {
        return null != resource ? resource.getMood_list() : "";
    }

    public String getFetch_mood_opening() {
        return null != resource ? resource.getFetch_mood_opening() : "";
    }

    public String getFetch_mood() {
        return null != resource ? resource.getFetch_mood() : "";
    }

    public String getGet_mood_effect() {
        return null != resource ? resource.getGet_mood_effect() : "";
    }

    public String getFetch_mood_effect() {
        return null != resource ? resource.getFetch_mood_effect() : "";
    }

    public String getFetch_effect() {
        return null != resource ? resource.getFetch_effect() : "";
    }

    public String getGet_mood_music() {
        return null != resource ? resource.getGet_mood_music() : "";
    }

    public String getFetch_mood_music() {
        return null != resource ? resource.getFetch_mood_music() : "";
    }

    public String getFetch_music() {
        return null != resource ? resource.getFetch_music() : "";
    }

    /**
     * Resource names its field getShare, so its accessor is getGetShare; this method maps it back
     * to a plain getShare.
     */
    public String getShare() {
        return null != resource ? resource.getGetShare() : "";
    }

}
