package com.cysavan.color.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs downloads one at a time on its own thread, in the order they were added.
 */
public class RequestQueue {

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public void add(DownloadTask task) {
        executor.execute(task);
    }

    /**
     * Drops the downloads still waiting; the one running finishes.
     */
    public void reset() {
        executor.getQueue().clear();
    }

    public void stop() {
        executor.shutdownNow();
    }
}
