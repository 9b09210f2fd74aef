/*
 * List adapter for Music rows whose view holders reach back to the music list activity through the
 * activity field, so each bound row can update that activity's selection state.
 */
package com.cysavan.color.activity;

import android.app.Activity;

import com.cysavan.color.data.Music;

import org.and.lib.base.BaseListAdapter;
import org.and.lib.base.HolderAdapter;

class MusicAdapter extends BaseListAdapter<Music> {
    final MusicListActivity activity;

    MusicAdapter(MusicListActivity activity, Activity context, int resourceId) {
        super(context, resourceId);
        this.activity = activity;
    }

    @Override
    protected HolderAdapter.ViewHolder<Music> createViewHolder() {
        return new MusicViewHolder(this);
    }

}
