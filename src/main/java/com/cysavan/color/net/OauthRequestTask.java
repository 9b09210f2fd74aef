/*
 * Runs ApiClient.fetchOauthModel on an AsyncTask background thread and returns its result,
 * ignoring any arguments.
 */
package com.cysavan.color.net;

import android.os.AsyncTask;

import com.cysavan.color.ApiClient;

public class OauthRequestTask extends AsyncTask<Object, Integer, Object> {
    @Override
    protected Object doInBackground(Object... objs) {
        return ApiClient.fetchOauthModel();
    }
}
