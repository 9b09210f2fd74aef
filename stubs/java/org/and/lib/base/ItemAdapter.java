// Stand-in for the and-lib item adapter over a context.
package org.and.lib.base;

import android.content.Context;

public abstract class ItemAdapter<T> extends BaseItemAdapter<T> {

    public ItemAdapter(Context context, int layout) {
        super(context, layout);
    }
}
