/*
 * Listens for connectivity broadcasts for NetWorkStateService and refreshes the service's
 * connectivityManager and networkInfo fields. When a network is available and OAuth configuration
 * is not ready yet, it calls CysavanApp.loadOauthConfig.
 */
package com.cysavan.color.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.cysavan.color.CysavanApp;

class NetworkChangeReceiver extends BroadcastReceiver {

    final NetWorkStateService service;

    NetworkChangeReceiver(NetWorkStateService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d("tag", "网络状态已经改变");
            service.connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            service.networkInfo = service.connectivityManager.getActiveNetworkInfo();
            // A null active network means there is no connection at all.
            if (service.networkInfo != null && service.networkInfo.isAvailable()) {
                String name = service.networkInfo.getTypeName();
                // The oauthReady flag keeps later connectivity changes from reloading the
                // configuration once it is ready.
                if (!CysavanApp.oauthReady) {
                    CysavanApp.loadOauthConfig();
                }
                Log.d("tag", "当前网络名称：" + name);
            } else {
                Log.d("tag", "没有可用网络");
            }
        }
    }

}
