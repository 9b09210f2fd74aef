/*
 * Handles a tap on a music row: it stops any music still playing, makes the tapped entry the
 * activity's current music, plays it unless it is the first row, and moves the highlight to the
 * tapped row's image.
 */
package com.cysavan.color.activity;

import android.view.View;
import android.widget.AdapterView;

import com.cysavan.color.R;
import com.cysavan.color.data.model.MusicListModel;

class MusicItemClickListener implements AdapterView.OnItemClickListener {
    final MusicListActivity activity;

    MusicItemClickListener(MusicListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.player != null && activity.player.isPlaying()) {
            activity.player.pause();
            // Reset returns the player to idle so it can be prepared with another file.
            activity.player.reset();
        }
        activity.currentMusic = MusicListModel.self().getMusic(position);
        if (position > 0) {
            activity.playMusic(activity.currentMusic);
        }
        activity.selectedView.setSelected(false);
        activity.selectedView = view.findViewById(R.id.image_view);
        activity.selectedView.setSelected(true);
    }
}
