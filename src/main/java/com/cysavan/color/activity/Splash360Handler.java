package com.cysavan.color.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Handler of Splash360: its delayed message opens the record screen and closes the splash.
 */
class Splash360Handler extends Handler {
    private Splash360 activity;

    Splash360Handler(Splash360 activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.startActivity(new Intent(activity, VideoRecordActivity.class));
        activity.finish();
    }
}
