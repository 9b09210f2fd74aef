package com.cysavan.color.net;

/**
 * A download run by the request queue: url is the endpoint, id the item it fetches.
 */
public abstract class DownloadTask implements Runnable {

    protected String url;
    protected String id;

    public DownloadTask(String url, String id) {
        this.url = url;
        this.id = id;
    }
}
