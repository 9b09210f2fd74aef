/*
 * Long-press handler that puts the video grid into selection mode with the pressed item already
 * selected: it shows the check mark, records the position in both the activity's list and the
 * adapter, pads the grid for the bottom bar and switches the bar texts. Once selection mode is on
 * it returns false and changes nothing.
 */
package com.cysavan.color.activity;

import android.view.View;
import android.widget.AdapterView;

import com.cysavan.color.R;
import com.cysavan.color.b.VideoListAdapter;

class VideoItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final VideoListActivity activity;//外部类对象

    VideoItemLongClickListener(VideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        VideoListAdapter.ViewHolder holder = (VideoListAdapter.ViewHolder) view.getTag();
        if (!activity.selectionMode) {
            activity.selectionMode = true;
            holder.checkMark.setVisibility(View.VISIBLE);
            // Positions are stored as strings, the same form onItemClick and deleteSelected use.
            activity.selectedIndexes.add("" + position);
            activity.adapter.addSelectedId(position + "");
            activity.videoGrid.setPadding(0, 0, 0, activity.bottomBarHeight);
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.selectionNumText.setVisibility(View.VISIBLE);
            activity.deleteText.setTextColor(activity.getResources().getColor(R.color.video_delete));
            activity.deleteText.setClickable(true);
            activity.selectionNumText.setText(activity.getSelectionText(activity.selectedIndexes.size()));
            activity.cancelText.setText("取消");
            activity.backText.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
