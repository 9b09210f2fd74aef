/*
 * Keeps a NetworkChangeReceiver registered for connectivity-change broadcasts for as long as the
 * service lives. The receiver is registered in onCreate and unregistered in onDestroy, and the
 * service can be started but not bound.
 */
package com.cysavan.color.net;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * Watches connectivity changes while the app started without a network.
 */
public class NetWorkStateService extends Service {

    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    private NetworkChangeReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver gets this service as its context.
        receiver = new NetworkChangeReceiver(this);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate before the service is torn down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind.
        return null;
    }
}
