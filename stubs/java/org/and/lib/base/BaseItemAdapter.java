// Stand-in for the and-lib item adapter base and its item holders.
package org.and.lib.base;

import android.content.Context;

public abstract class BaseItemAdapter<T> extends HolderAdapter<T> {

    public interface ItemHolder<T> extends HolderAdapter.ViewHolder<T> {
    }

    public abstract static class QueryItemHolder<T> implements ItemHolder<T> {
    }

    public BaseItemAdapter(Context context, int layout) {
        super(context, layout);
    }
}
