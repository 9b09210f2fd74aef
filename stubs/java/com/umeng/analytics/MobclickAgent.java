// Stand-in for the Umeng analytics library: no analytics service is rebuilt, so events are dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }
}
