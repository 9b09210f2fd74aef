// Stand-in for the Umeng update library: no update service is rebuilt, so nothing is checked.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
