/*
 * Top-level auth response model: a return code, a validity period and a channel, all kept as
 * strings, plus the nested Apis sections.
 */
package com.cysavan.color.data;

public class OauthModel {
    private String retCode;
    private String validSeconds;
    private String channel;

    private Apis apis;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getValidSeconds() {
        return validSeconds;
    }

    public void setValidSeconds(String validSeconds) {
        this.validSeconds = validSeconds;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Creates an empty Apis on first access, so this never returns null. With every section of
     * that empty Apis null, each of its flat getters then returns "".
     */
    public Apis getApis() {
        if (apis == null) {
            apis = new Apis();
        }
        return apis;
    }

    public void setApis(Apis apis) {
        this.apis = apis;
    }

}
