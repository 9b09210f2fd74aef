/*
 * Binds one music row: it sets the row's name, clears the image's selected state, and marks it
 * selected when it is the activity's current music, taking the highlight off the previously
 * selected view.
 */
package com.cysavan.color.activity;

import android.view.View;

import com.cysavan.color.R;
import com.cysavan.color.data.Music;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.HolderAdapter;

class MusicViewHolder extends HolderAdapter.BaseViewHolder {
    final MusicAdapter adapter;

    MusicViewHolder(MusicAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void update(Object object, int position, AndQuery aq) {
        Music music = (Music) object;
        bindMusic(music, position, aq);
    }

    public void bindMusic(Music music, int position, AndQuery aq) {
        aq.find(R.id.text_view).text(music.getName());

        View imageView = aq.find(R.id.image_view).getView();
        imageView.setSelected(false);

        // The first row bound while nothing is highlighted takes the highlight, so a row is marked
        // even when no current music matches.
        if (adapter.activity.selectedView == null) {
            adapter.activity.selectedView = aq.find(R.id.image_view).getView();
            adapter.activity.selectedView.setSelected(true);
        }
        if (music == adapter.activity.currentMusic) {
            adapter.activity.selectedView.setSelected(false);
            adapter.activity.selectedView = aq.find(R.id.image_view).getView();
            adapter.activity.selectedView.setSelected(true);
        }
    }

}
