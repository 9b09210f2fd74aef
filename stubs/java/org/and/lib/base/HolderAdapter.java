// Stand-in for the and-lib holder adapter: inflates the row layout and binds it through a holder.
package org.and.lib.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.and.lib.aquery.AndQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class HolderAdapter<T> extends BaseAdapter {

    public interface ViewHolder<T> {
        void update(T item, int position, AndQuery aq);
    }

    @SuppressWarnings("rawtypes")
    public abstract static class BaseViewHolder implements ViewHolder {
    }

    private final Context context;
    private final int layout;
    private List<T> items = new ArrayList<T>();

    public HolderAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    protected abstract ViewHolder<T> createViewHolder();

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            convertView.setTag(createViewHolder());
        }
        ((ViewHolder<T>) convertView.getTag()).update(getItem(position), position, new AndQuery(convertView));
        return convertView;
    }
}
