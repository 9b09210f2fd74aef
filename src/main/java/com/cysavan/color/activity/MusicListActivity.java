/*
 * Screen that lists the available music, lets the user preview a track by tapping it and, on the
 * next button, stores the chosen track in MusicListModel. MusicViewHolder and
 * MusicItemClickListener read and set selectedView and currentMusic here. playMusic gets the
 * player from MediaPlayerUtil.preparePlayer and starts it looping; onPause pauses it, onResume
 * plays currentMusic again, and onDestroy releases it.
 */
package com.cysavan.color.activity;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.cysavan.color.AppDirs;
import com.cysavan.color.R;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.model.MusicListModel;
import com.cysavan.color.utils.MediaPlayerUtil;

import org.and.lib.base.BaseActivity;
import org.and.lib.base.BaseListAdapter;
import org.and.lib.event.EventBus;

public class MusicListActivity extends BaseActivity implements View.OnClickListener {
	private ListView musicListView;

	/**
	 * Image view of the highlighted row; the holder and the click listener move the selected state
	 * between rows through it.
	 */
	View selectedView;

	Music currentMusic;
	MediaPlayer player;

	@Override
	public int contentView() {
		return R.layout.activity_musiclist;
	}

	@Override
	public void findViewsById() {
		musicListView = findViewById(R.id.music_list);

	}

	@Override
	public void initValue() {
		// Starting from the model's stored choice lets the holder highlight that row when rows are
		// bound.
		currentMusic = MusicListModel.self().getCurMusic();
		loadMusicList();
	}

	@Override
	public void initListener() {
		aq.find(R.id.back_btn).clicked(this);
		aq.find(R.id.next_btn).clicked(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			// Leaving by back keeps the model's current music unchanged and posts an event pair
			// with a null object.
			finish();
			EventBus.getDefault().post(
					new ObjectIntPair(null, 1015));
			break;
		case R.id.next_btn:
			MusicListModel.self().setCurMusic(currentMusic);
			finish();
			break;
		}
	}

	/**
	 * 填充音乐列表
	 */
	private void loadMusicList() {
		BaseListAdapter<Music> adapter = new MusicAdapter(this, this,
				R.layout.item_imageview_textview1);
		adapter.setItems(MusicListModel.self().getMusicList());
		musicListView.setAdapter(adapter);
		musicListView.setOnItemClickListener(new MusicItemClickListener(this));
	}

	final void playMusic(Music music) {
		if (music == null || music.getFilename() == null
				|| "".equals(music.getFilename())) {
			return;
		}
		String path = AppDirs.MUSIC_DIR + music.getFilename();
		player = MediaPlayerUtil.preparePlayer(player, path);
		player.setLooping(true);
		player.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playMusic(currentMusic);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
	}

}
