// Stand-in for the and-lib list adapter over an activity.
package org.and.lib.base;

import android.app.Activity;

public abstract class BaseListAdapter<T> extends HolderAdapter<T> {

    public BaseListAdapter(Activity activity, int layout) {
        super(activity, layout);
    }
}
