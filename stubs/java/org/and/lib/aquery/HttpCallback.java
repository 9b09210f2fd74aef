// Stand-in for the and-lib request callback: 200 with a parsed body, or the failed status.
package org.and.lib.aquery;

import org.and.lib.aquery.callback.AjaxStatus;

public abstract class HttpCallback<T> {

    protected abstract void on200Success(String url, T obj);

    protected void onNetError(String url, AjaxStatus status) {
        System.out.println("request failed " + status.getCode() + " " + url);
    }
}
