/*
 * Holds the business section's three media values as strings: upload info, resource stat and share
 * stat. Apis exposes each one under a camel-case getter that returns "" when the whole section is
 * missing.
 */
package com.cysavan.color.data;

public class Business {
    private String media_uploadinfo;
    private String media_resourcestat;
    private String media_sharestat;

    public String getMedia_uploadinfo() {
        return media_uploadinfo;
    }

    public void setMedia_uploadinfo(String media_uploadinfo) {
        this.media_uploadinfo = media_uploadinfo;
    }

    public String getMedia_resourcestat() {
        return media_resourcestat;
    }

    public void setMedia_resourcestat(String media_resourcestat) {
        this.media_resourcestat = media_resourcestat;
    }

    public String getMedia_sharestat() {
        return media_sharestat;
    }

    public void setMedia_sharestat(String media_sharestat) {
        this.media_sharestat = media_sharestat;
    }
}
