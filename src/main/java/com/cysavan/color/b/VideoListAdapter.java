/*
 * Backs a list or grid of video entries, each identified by a string key. getView builds a row or
 * reuses a recycled one, sizes its thumbnail from shared layout params, shows a check mark when
 * the row's position (as text) is in the selection list, and decodes a JPEG named after the key
 * from the thumbnail directory. The item methods and clearSelection call notifyDataSetChanged so
 * the view redraws. The inner AsyncTask can build a video thumbnail off the main thread and set it
 * on an ImageView passed in with the path.
 */
package com.cysavan.color.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {


    private Context context;
    /**
     * Held by reference, not copied, so addItems, removeItems and clearItems change the very list
     * the caller passed to the constructor.
     */
    private List<String> items;


    //记载已经点击选中checkbox的item
    private List<String> selectedIds = new ArrayList<String>();


    public VideoListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Does not notify the adapter, so the check mark appears only on the next redraw. Duplicates
     * are allowed, and removeSelectedId deletes only the first matching entry.
     */
    public void addSelectedId(String id) {
        selectedIds.add(id);
    }

    public void removeSelectedId(String id) {
        selectedIds.remove(id);
    }

    /**
     * Unlike add and remove, this redraws at once, so every check mark disappears.
     */
    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        // A fresh row is inflated only when there is nothing to recycle. Its two ImageViews are
        // cached in a ViewHolder tag so later binds skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_simple, null);
            viewHolder.thumbnail= convertView.findViewById(R.id.video_item_img);
            viewHolder.checkMark = convertView.findViewById(R.id.video_item_check);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind, so recycled rows also take the current shared size.
        viewHolder.thumbnail.setLayoutParams(CysavanApp.videoLayoutParams);

        // Row 3, for example, is checked only if the list holds the string "3".
        if (selectedIds.contains(position + "")) {
            viewHolder.checkMark.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.checkMark.setVisibility(View.GONE);
        }

        // A key "abc" reads THUMBNAIL_DIR + "abc.jpg". decodeFile returns null when the file is
        // missing or cannot be decoded, and setting null clears the image, so a recycled row never
        // keeps a stale thumbnail.
        String thumbnail = AppDirs.THUMBNAIL_DIR + items.get(position) + ".jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnail);
        viewHolder.thumbnail.setImageBitmap(bitmap);

        return convertView;
    }

    public class ViewHolder {
        public ImageView thumbnail;
        public ImageView checkMark;
    }

    public void addItems(List<String> videoList) {
        items.addAll(videoList);
        notifyDataSetChanged();
    }

    public void removeItems(List<String> items) {
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Expects params[0] to be the video path String and params[1] the target ImageView. The bitmap
     * is applied on the UI thread, and only when it is not null.
     */
    class ThumbnailTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView imageView;

        @Override
        protected Bitmap doInBackground(Object... objects) {
            return loadThumbnail(objects);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        /**
         * Arguments of the wrong type throw ClassCastException on the worker thread. The thumbnail
         * is requested at 300x300 in MINI_KIND.
         */
        protected Bitmap loadThumbnail(Object... params) {
            String path = (String) params[0];
            imageView = (ImageView) params[1];
            return ImageUtils.createVideoThumbnail(path, 300, 300, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
