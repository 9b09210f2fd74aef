/*
 * Adapts the HTTP callback to JSON responses: a 200 response is passed to the abstract onSuccess,
 * and network errors go through the base class's handling.
 */
package com.cysavan.color.c;

import org.and.lib.aquery.HttpCallback;
import org.and.lib.aquery.callback.AjaxStatus;
import org.json.JSONObject;

public abstract class JsonCallback extends HttpCallback<JSONObject> {

    @Override
    protected void onNetError(String url, AjaxStatus status) {
        super.onNetError(url, status);
        status.getCode();
    }

    @Override
    protected void on200Success(String url, JSONObject json) {
        onSuccess(url, json);
    }

    /**
     * Subclasses receive the request URL and the JSON body.
     */
    protected abstract void onSuccess(String url, JSONObject json);
}
