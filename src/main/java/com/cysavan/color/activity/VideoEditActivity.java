/*
 * Plays the recorded video through an OpenGL renderer with music alongside, lets the user pick a
 * theme and then a sticker-only AR effect from a popup, and on "next" re-plays the video with
 * compose mode on, then muxes music into the result and opens the share screen. The video
 * MediaPlayer decodes into a Surface over the renderer's SurfaceTexture, and each new frame calls
 * onFrameAvailable, which requests a render. mHandler is handed to the renderer and runs the steps
 * in order: hook the frame listener, attach the surface and restart the players, start composing,
 * take a thumbnail, mux, then share. Theme and effect choice live in shared fields: tempThemeView
 * and tempThemeId follow the theme open in the popup, while curThemeView, curThemeId, selection
 * and curAREffect change only when an effect is picked.
 */
package com.cysavan.color.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.data.AREffect;
import com.cysavan.color.data.Effect;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.Theme;
import com.cysavan.color.data.model.MusicListModel;
import com.cysavan.color.render.VideoRenderer;
import com.cysavan.color.utils.ImageUtils;
import com.cysavan.color.utils.MediaPlayerUtil;
import com.cysavan.color.utils.VideoUtils;
import com.umeng.analytics.MobclickAgent;

import HSAR.TextureCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.BaseActivity;
import org.and.lib.base.BaseItemAdapter;
import org.and.lib.base.ItemAdapter;
import org.and.lib.util.AppUtil;
import org.and.lib.util.FileUtil;
import org.and.lib.util.HttpUtil;
import org.and.lib.util.SystemOut;
import org.and.lib.widget.HorizontalListView;

public class VideoEditActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener, View.OnClickListener {

	/**
	 * Codes handled by mHandler; the first three are public static so code holding the handler,
	 * such as the renderer it is handed to, can post them, while the rest are posted from this
	 * class.
	 */
	public static final int OnSurfaceCreated = 1;
	public static final int OnSurfaceChanged = 2;
	public static final int RefreshProgress = 3;
	public final int MuxVideo = 4;
	public final int GetThumbnail = 5;
	public final int GotoShare = 6;
	public final int StartCompose = 7;
	/**
	 * Both players are paused, rewound and restarted together, so the music stays in step with the
	 * video.
	 */
	MediaPlayer videoPlayer;
	MediaPlayer audioPlayer;
	ProgressBar progressBar;
	/**
	 * Sticker-only effects of the theme last opened in the popup; effect click positions index
	 * into it, and changeTheme sets it and the adapter items from the same list so the positions
	 * match.
	 */
	List<AREffect> arEffectList;
	
	private GLSurfaceView mGLView;
	private RelativeLayout toolsLayout;
	private ImageView proImageView;
	private TextView proText;
	private int screenWidth;
 	private TextView nextBtn;
 	
 	private Animation videoProcessAnim;//下一步按钮动画
 	private ImageView videoProcessStatic;//下一步静态图
 	private ImageView videoPrecessRolling;//下一步转动图
 	
 	VideoRenderer mRenderer;
 	Surface mSurface;
 	
 	/**
 	 * Timestamp taken when a compose pass ends; it names the output mp4 and the thumbnail, and is
 	 * the "path" extra given to the share screen.
 	 */
 	long fileName;
 	//配置布局
	View themeLayout;
	//当前theme容器布局
	View curThemeView;
	//当前选中theme容器布局
	View tempThemeView;
	//确定选择后的themeid
	String curThemeId;
	//预加载完后的themeid；确定选择前的themeid;
	String tempThemeId;
	
	/**
	 * The effect cell shown as active; it is set either when the effect adapter binds the selected
	 * cell or when an effect is clicked.
	 */
	View curEffectView;
	//判断是否暂停
	boolean isPause;
	private View bottomView;
	/**
	 * Position of the chosen effect within the confirmed theme's list, so the effect adapter
	 * re-highlights that cell when it binds again.
	 */
	int selection;
	
	/**
	 * Relative to MUSIC_DIR; null means no music is chosen, and setMusic keeps the old value when
	 * it is given null.
	 */
	String curMusicFilename;
	
	PopupWindow mPopupWindow;
	private View.OnClickListener onClickDismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		}
	};
	
	private ItemAdapter<AREffect> themeAdapter;
	
	/**
	 * Effect passed to the renderer and reported in stats; initTheme sets it to the first usable
	 * effect found.
	 */
	public AREffect curAREffect;
	
	@Override
	public int contentView() {
		return R.layout.activity_vedio_render;
	}

	@Override
	public void findViewsById() {
		// The video player is created and prepared before the views, so it exists by the time
		// handler messages use it.
		initVideoPlayer();
		toolsLayout = findViewById(R.id.tools_layout);
		mGLView = findViewById(R.id.surface);
		progressBar = findViewById(R.id.music_progress);
		progressBar.setMax(100);
		proImageView = findImageView(R.id.music_pro_img);
		proText = findTextView(R.id.music_pro_text);
		nextBtn = findTextView(R.id.next_btn);
		bottomView = findViewById(R.id.theme_above);
		videoProcessStatic = findImageView(R.id.ic_video_process_static);
		videoPrecessRolling = findImageView(R.id.ic_video_process_rolling);
		
	}

	@SuppressLint("NewApi")
	@Override
	public void initValue() {
		screenWidth = AppUtil.getScreenWidth(this);
		// First frame of the recording, shown as the preview image while composing.
		Bitmap bmp = ImageUtils.getVideoFrame(AppDirs.RECORD_VIDEO_PATH, 1L);
		proImageView.setImageBitmap(bmp);

		// The renderer must exist before initThemeGroupLayout, because initTheme calls
		// mRenderer.setEffect.
		initRenderer();
		initSurfaceLayout();
		initThemeGroupLayout();
		initEffectLayout();
		videoProcessAnim = AnimationUtils.loadAnimation(this, R.anim.video_process_rolling);
	}

	private void initSurfaceLayout() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.surface_layout).getLayoutParams();
		// Makes the preview square, screenWidth by screenWidth.
		layoutParams.width = screenWidth;
		layoutParams.height = screenWidth;
	}

	/**
	 * 初始化theme数据
	 */
	private void initThemeGroupLayout() {

		// initTheme removes themes with no usable effect from this same list, so the adapter and
		// the click handler both index the pruned list.
		final List<Theme> items = CysavanApp.getThemeResult().getItems();

		ItemAdapter<Theme> themeGroupAdapter = new ItemAdapter<Theme>(this, R.layout.item_imageview_textview) {
			@Override
			protected BaseItemAdapter.ItemHolder<Theme> createViewHolder() {
				return new BaseItemAdapter.QueryItemHolder<Theme>() {
					@Override
					public void update(Theme theme, int position, AndQuery aq) {
						aq.find(R.id.image_view).image(theme.getPreview());
						aq.find(R.id.text_view).text(theme.getName());
						View view = aq.find(R.id.image_layout).getView();
						// Each row is reset to inactive first; the first row bound while
						// curThemeView is null becomes both the current and the temp theme, and
						// later binds re-activate only the row equal to curThemeView.
						view.setActivated(false);
						if (curThemeView == null) {
							curThemeView = tempThemeView = view;
							curThemeView.setActivated(true);
							curThemeId = theme.getId();
							tempThemeId = theme.getId();
						} else if (curThemeView == view) {
							curThemeView.setActivated(true);
							curThemeId = theme.getId();
						} 
					}
				};
			}
		};

		if (items != null) {
			initTheme(items);
			themeGroupAdapter.setItems(items);
			HorizontalListView themeGroupList = findViewById(R.id.theme_group_list);
			themeGroupList.setAdapter(themeGroupAdapter);
			themeGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					changeTheme(items.get(position));
					showPopupWindow(themeLayout);
					tempThemeView = view;
				}
			});
		}
	}

	/**
	 * 初始化theme数据
	 */
	private void initEffectLayout() {
		// Inflated once and reused as the popup content for every theme.
		themeLayout = getLayoutInflater().inflate(R.layout.layout_theme, null);

	
		themeAdapter = new ItemAdapter<AREffect>(this, R.layout.item_imageview) {
			@Override
			protected BaseItemAdapter.ItemHolder<AREffect> createViewHolder() {
				return new BaseItemAdapter.QueryItemHolder<AREffect>() {
					@Override
					public void update(final AREffect effect, final int position, final AndQuery aq) {
						
						aq.find(R.id.image_view).image(effect.getIcon()).getView().setActivated(false);
						
						if (curThemeView == tempThemeView  ) {
							if (curEffectView == null || position == selection) {
								curEffectView = aq.find(R.id.image_view).getView();
								curEffectView.setActivated(true);
								mRenderer.setEffect(effect);
							} 
						}  
					}
				};
			}
		};

		 themeLayout.findViewById(R.id.up_arrow).setOnClickListener(onClickDismissListener);
		 
		HorizontalListView lv = themeLayout.findViewById(R.id.theme_list);
	
		lv.setAdapter(themeAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(curEffectView != null){
					curEffectView.setActivated(false);
				}
				curThemeView.setActivated(false);
				tempThemeView.setActivated(true);
				curThemeView = tempThemeView;
				curThemeId = tempThemeId;
				selection = position;
				view.setActivated(true);
				curAREffect = arEffectList.get(position);
				setMusicById(curAREffect.getMusic_id());
				curEffectView = view;
				mRenderer.setEffect(curAREffect);
				mRenderer.setFilterName(curAREffect.getFilter());
			}
		});

	}

	/**
	 * Removes themes whose effect list is null or has no usable effect, collecting them first and
	 * removing after the loop so indices stay valid. The first usable effect found becomes
	 * curAREffect, with its music and renderer effect; after that curAREffect is non-null, so
	 * later themes are only checked.
	 */
	private void initTheme(List<Theme> themeGroupList) {
		if (themeGroupList == null || themeGroupList.size() <= 0) {
			return;
		}
		List<Theme> list = new ArrayList<Theme>();
		Theme themeGroup = null;
		AREffect firstEffect = null;
		for (int i = 0; i < themeGroupList.size(); i++) {
			themeGroup = themeGroupList.get(i);
			List<Effect> effectList = themeGroup.effect;
			if (effectList == null || (firstEffect = getFirstAREffect(effectList)) == null) {
				list.add(themeGroup);
				continue;
			}

			if (this.curAREffect == null) {
				this.curAREffect = firstEffect;
				initAudioPlayerById(curAREffect.getMusic_id());
				mRenderer.setEffect(curAREffect);
			}

		}
		themeGroupList.removeAll(list);
	}

	/**
	 * A null effect list becomes empty, so the popup shows no effects; only tempThemeId changes
	 * here, not curThemeId.
	 */
	final void changeTheme(Theme themeGroup) {

		List<Effect> effectList = themeGroup.effect;
		if (effectList == null) {
			effectList = new ArrayList<Effect>();
		}
		this.tempThemeId = themeGroup.getId();
		arEffectList = getAREffectList(effectList);
		themeAdapter.setItems(arEffectList);

		themeAdapter.notifyDataSetChanged();
	}

	// only effects whose typed components are all stickers are usable here
	private AREffect getFirstAREffect(List<Effect> effectList) {
		AREffect arEffect = null;
		for (int i = 0; i < effectList.size(); i++) {
			arEffect = getAREffect(effectList.get(i));
			if (arEffect == null || arEffect.getComponent() == null) {
				continue;
			}

			for (int j = 0; j < arEffect.getComponent().size(); j++) {
				String type = arEffect.getComponent().get(j).getType();
				if (type == null) {
					continue;
				}
				if (!"sticker".equals(type)) {
					arEffect = null;
					break;
				}
			}
			if (arEffect != null) {
				return arEffect;
			}
		}
		return null;
	}

	/**
	 * Same sticker-only test as getFirstAREffect, but keeps every passing effect, in input order.
	 */
	private List<AREffect> getAREffectList(List<Effect> effectList) {
		List<AREffect> arEffectList = new ArrayList<AREffect>();
		AREffect arEffect = null;
		for (int i = 0; i < effectList.size(); i++) {
			arEffect = getAREffect(effectList.get(i));
			if (arEffect == null || arEffect.getComponent() == null) {
				continue;
			}

			for (int j = 0; j < arEffect.getComponent().size(); j++) {
				String type = arEffect.getComponent().get(j).getType();
				if (type == null) {
					continue;
				}
				if (!"sticker".equals(type)) {
					arEffect = null;
					break;
				}
			}
			if (arEffect != null) {
				arEffectList.add(arEffect);
			}
		}
		return arEffectList;

	}

	/**
	 * Needs a non-empty id and target. For id "12" and target "a" it reads EFFECT_IMG_DIR + "12",
	 * a separator and "a.json", parses it as an AREffect, then copies in the directory, music id,
	 * id and the client id of the first filter. If reading or parsing throws, the exception is
	 * swallowed and null is returned.
	 */
	private AREffect getAREffect(Effect effect) {
		if (effect.id == null || "".equals(effect.id)) {
			return null;
		}
		if (effect.getTarget() == null || "".equals(effect.getTarget())) {
			return null;
		}
		String dir = AppDirs.EFFECT_IMG_DIR + effect.id;
		AREffect arEffect = null;
		try {
			arEffect = JSON.parseObject(FileUtil.readSdcardFile(dir + File.separator + effect.getTarget() + ".json"), AREffect.class);
			arEffect.setPath(dir);
			arEffect.setMusic_id(effect.music_id);
			arEffect.setId(effect.id);

			if(effect.getFilter() != null && effect.getFilter().size() > 0){
				 arEffect.setFilter(effect.getFilter().get(0).getClient_id());
			}
		} catch (Exception e) {
		}
		return arEffect;
	}
	
	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.music_btn).setOnClickListener(this);
		findViewById(R.id.next_btn).setOnClickListener(this);

		// A click listener makes bottomView consume touches while it is visible during composing;
		// onClick has no case for it.
		bottomView.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.next_btn:
			// Shows the compose progress UI, pauses both players and starts composing 200 ms later
			// through StartCompose.
			progressBar.setVisibility(View.VISIBLE);
			proImageView.setVisibility(View.VISIBLE);
			proText.setVisibility(View.VISIBLE);
			nextBtn.setVisibility(View.GONE);
			bottomView.setVisibility(View.VISIBLE);
			videoProcessStatic.setVisibility(View.VISIBLE);
			videoPrecessRolling.setVisibility(View.VISIBLE);
			videoPrecessRolling.setAnimation(videoProcessAnim);
			mRenderer.setEffect(curAREffect);
			pauseAudioPlayer();
			pauseVideoPlayer();
			mHandler.sendEmptyMessageDelayed(StartCompose, 200);
			MobclickAgent.onEvent(VideoEditActivity.this, "edit_next");
			break;
		case R.id.music_btn:
			startActivity(MusicListActivity.class);
			overridePendingTransition(R.anim.activity_bottom_in, 0);
			MobclickAgent.onEvent(VideoEditActivity.this, "edit_music");
			break;
		default:
			break;
		}

	}

	/**
	 * onPause hides the GL view, so this shows it again and resumes GL rendering; next is shown
	 * again because clicking it hid it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		isPause = false;

		nextBtn.setVisibility(View.VISIBLE);

		if (mGLView != null && !mGLView.isShown()) {
			mGLView.setVisibility(View.VISIBLE);
			resumeGLSurfaceView();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MobclickAgent.onEvent(this, "edit_back");
	}

	@Override
	protected void onPause() {
		// Puts the compose UI back into the editing state, so returning to the screen shows the
		// editor.
		isPause = true;
		progressBar.setVisibility(View.GONE);// 进度条
		proImageView.setVisibility(View.GONE);// 预览图
		proText.setVisibility(View.GONE);// 配乐文字
		bottomView.setVisibility(View.GONE);// 底部布局
		
		videoPrecessRolling.clearAnimation();// 下一步按钮动画
		videoProcessStatic.setVisibility(View.GONE);// 下一步按钮静态图
		videoPrecessRolling.setVisibility(View.GONE);// 下一步转动图
		
		super.onPause();

		stopRecord();

		pauseVideoPlayer();

		pauseAudioPlayer();

		// Drops pending surface messages so they cannot restart the players while the screen is
		// paused.
		mHandler.removeMessages(OnSurfaceCreated);

		mHandler.removeMessages(OnSurfaceChanged);

		if (mGLView != null && mGLView.isShown()) {
			mGLView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStop() {
		// Textures are released on the GL thread through removeAllTexture.
		super.onStop();
		removeAllTexture();
	}

	@Override
	protected void onDestroy() {
		// GL is paused before the renderer release is queued, and the players and surface are
		// released after that.
		pauseGLSurfaceView();
		releaseGLSurfaceView();
		// Pending messages would use the players released here.
		mHandler.removeCallbacksAndMessages(null);
		videoPlayer.release();
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		if (mSurface != null) {
			mSurface.release();
		}
		super.onDestroy();
	}

	private void stopRecord() {
		// Runs on the GL thread so the flag changes in order with rendering.
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setSupported(false);
			}
		});
	}

	private void resumeGLSurfaceView() {
		mGLView.onResume();
	}

	private void pauseGLSurfaceView() {
		mGLView.onPause();
	}

	private void releaseGLSurfaceView() {
		// Any exception from queueing the release is swallowed.
		try {
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.release();
				}
			});
		} catch (Exception e) {
		}
	}

	private void removeAllTexture() {
		if (mGLView != null) {
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					TextureCache.releaseAll();
				}
			});
		}
	}

	private void initRenderer() {
		// initGLSurfaceView
		mGLView.setEGLContextClientVersion(2);

		mRenderer = new VideoRenderer(this, screenWidth, mHandler);

		mGLView.setRenderer(mRenderer);

		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

	}

	private void initVideoPlayer() {
		videoPlayer = new MediaPlayer();

		try {
			// Prepared synchronously; if opening fails it is only logged.
			videoPlayer.setDataSource(AppDirs.RECORD_VIDEO_PATH);
			videoPlayer.prepare();
		} catch (Exception ioe) {
			SystemOut.print("Could not open input video!");
		}

		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// Both players are paused and rewound. Unless the screen is paused, a normal pass
				// loops playback, while a compose pass clears the supported flag, stamps fileName
				// and schedules the thumbnail at 100 ms and the mux at 500 ms.
				SystemOut.print("-onCompletion------");
				if (audioPlayer != null) {
					audioPlayer.pause();
					audioPlayer.seekTo(0);
				}
				if (videoPlayer != null) {
					videoPlayer.pause();
					videoPlayer.seekTo(0);
				}

				if (!isPause) {
					mRenderer.setComponentIndex(0);

					if (!mRenderer.isSupported()) {
 						videoPlayer.start();
						audioPlayer.start();
 					} else {
						
						mRenderer.setSupported(false);

						fileName = System.currentTimeMillis();

						mHandler.sendEmptyMessageDelayed(GetThumbnail, 100);

						mHandler.sendEmptyMessageDelayed(MuxVideo, 500);

					}
				}

			}
		});
	}

	private void initAudioPlayerById(String music_id) {
		try {
			// Maps the effect's music id to a file name from the default music files; any
			// exception is swallowed.
			String fileName = CysavanApp.getDefaultMusicFiles().get(music_id);

			initAudioPlayer(fileName);
		} catch (Exception e) {
		}
	}

	/**
	 * musicFilename is relative to MUSIC_DIR.
	 */
	final void initAudioPlayer(String musicFilename) {
		// Null gives a new, empty MediaPlayer; otherwise the file becomes current in
		// MusicListModel and prepareAudio, given the old player, returns the one to use.
		this.curMusicFilename = musicFilename;
		if (musicFilename != null) {
			MusicListModel.self().setCurMusic(musicFilename);
			String filePath = AppDirs.MUSIC_DIR + musicFilename;
			audioPlayer = MediaPlayerUtil.prepareAudio(audioPlayer, filePath);
		} else {
			audioPlayer = new MediaPlayer();
		}
	}

	private void pauseVideoPlayer() {
		if (videoPlayer != null && videoPlayer.isPlaying()) {
			videoPlayer.pause();
		}
	}

	private void pauseAudioPlayer() {
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.pause();
		}
	}

	/**
	 * Pauses if playing, rewinds and starts, and resets the renderer's component index to 0 so it
	 * starts over with the video.
	 */
	final void reStartVideoPlayer() {
		if (videoPlayer != null) {
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
			}
			videoPlayer.seekTo(0);
			videoPlayer.start();
			mRenderer.setComponentIndex(0);
		}
	}

	final void reStartAudioPlayer() {
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
			}
			audioPlayer.seekTo(0);
			audioPlayer.start();
		}
	}

	/**
	 * -1 means not composing; startCompose sets it to 0.
	 */
	int composeProgress = -1;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == OnSurfaceCreated) {
				// From here on, each decoded frame triggers onFrameAvailable and a render.
				mRenderer.getSurfaceTexture().setOnFrameAvailableListener(VideoEditActivity.this);
			} else if (msg.what == OnSurfaceChanged) {

				// The Surface is created once and reused on later OnSurfaceChanged messages; the
				// current music is read again from MusicListModel before both players restart.
				if (mSurface == null) {
					mSurface = new Surface(mRenderer.getSurfaceTexture());
					videoPlayer.setSurface(mSurface);
				}

				initAudioPlayer(MusicListModel.self().getCurMusicFilename());

				reStartVideoPlayer();

				reStartAudioPlayer();

			} else if (msg.what == RefreshProgress) {

				// composeProgress stays -1 until startCompose sets it to 0, so progress moves only while
				// composing.
				if (composeProgress > -1) {
					if (progressBar != null) {

						// Progress is max * position / duration, truncated; for example 100 * 1500
						// / 6000 gives 25. Only an exact 100 resets composeProgress to -1, which stops
						// further updates.
						composeProgress = (int) ((float) progressBar.getMax() * videoPlayer.getCurrentPosition() / videoPlayer.getDuration());

						progressBar.setProgress(composeProgress);

						if (composeProgress == 100) {
							composeProgress = -1;
						}
					}

				}

			} else if (msg.what == MuxVideo) {

				// For fileName 42 the output is RELEASE_DIR + "42.mp4".
				String outputFilename = AppDirs.RELEASE_DIR + fileName + ".mp4";

				String externalMusic = null;

				if (curMusicFilename != null) {
					externalMusic = AppDirs.MUSIC_DIR + curMusicFilename;
				}

				// Music length over video length; for example 30000 ms of music over a 6000 ms
				// video gives 5.0. GotoShare is sent only when mixAndExport returns true.
				float lengthRatio = (float) audioPlayer.getDuration() / (float) videoPlayer.getDuration();

				if (VideoUtils.mixAndExport(AppDirs.COMPOSE_VIDEO_PATH, externalMusic, lengthRatio, -1, outputFilename)) {
					mHandler.sendEmptyMessage(GotoShare);
				}

			} else if (msg.what == GetThumbnail) {
				// Frame taken from the composed video and saved under the same fileName the share
				// screen receives.
				Bitmap bitmap = ImageUtils.getVideoFrame(AppDirs.COMPOSE_VIDEO_PATH, 3L);
				ImageUtils.saveBitmapToDir(AppDirs.THUMBNAIL_DIR, bitmap, String.valueOf(fileName));
			} else if (msg.what == GotoShare) {
				// 统计数据
				Music curMusic = MusicListModel.self().getCurMusic();
				// "-1" is reported when no music or no effect is current.
				String musicId = "-1";
				if(curMusic!=null && curMusic.getId()!=null){
					musicId = curMusic.getId();
				}
				String effectId = curAREffect != null ? curAREffect.getId() : "-1";
				 SystemOut.print("----musicId----"+musicId+"----curAREffect.getId()----"+effectId+"----curThemeId----"+curThemeId);			
				// Stats are posted on a background thread before the share screen opens; the
				// intent carries the bare name, not a full path.
				resourceStat(musicId, effectId, curThemeId);
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				intent.putExtra("path", String.valueOf(fileName));
				intent.putExtra("fromActivity", "VideoEditActivity");
				startActivity(intent);
			}else if (msg.what == StartCompose) {
				startCompose();
			}
		}
	};

	/**
	 * 资源统计
	 * 
	 * @param musicId
	 * @param effectId
	 * @param themeId
	 */

	final void resourceStat(final String musicId, final String effectId, final String themeId) {

		// A null or empty URL skips stats; otherwise the three ids are posted on a new thread, and
		// failures are only printed.
		final String url = CysavanApp.getOauthModel().getApis().getMediaResourcestat();

		if (url == null || "".equals(url)) {
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				if (url == null || "".equals(url)) {
					return;
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("musicId", musicId);
				map.put("effectId", effectId);
				map.put("themeId", themeId);
				try {
					HttpUtil.postMethod(url, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}

	final void startCompose() {
		// Setting 0 enables RefreshProgress updates; the video restarts from 0 with compose mode
		// on, and exceptions are swallowed.
		composeProgress = 0;
		try {
			reStartVideoPlayer();
			mRenderer.setSupported(true);
		} catch (Exception e) {
		}
	}
	
	public void setMusicById(String music_id) {
		try {
			// Looks up the file for the music id and passes it to setMusic; exceptions are
			// swallowed.
			String fileName = CysavanApp.getDefaultMusicFiles().get(music_id);
			setMusic(fileName);
			SystemOut.print("---setMusicById---"+music_id);
		} catch (Exception e) {
		}
	}
		
	public void setMusic(String musicFilename) {

 
			// Null keeps the previous track, so picking an effect without music restarts the
			// current music, or just pauses audio if none was ever chosen. The video restarts
			// first so both start together.
			if (musicFilename != null) {
				curMusicFilename = musicFilename;
			}

			reStartVideoPlayer();

			if (curMusicFilename != null) {
				MusicListModel.self().setCurMusic(curMusicFilename);
				String filePath = AppDirs.MUSIC_DIR + curMusicFilename;
				audioPlayer = MediaPlayerUtil.prepareAudio(audioPlayer, filePath);
				audioPlayer.start();
			} else if (audioPlayer != null) {
				audioPlayer.pause();
			}

	}	
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only asks GLSurfaceView for a render; the draw happens on the GL thread.
		mGLView.requestRender();
	}
	
	
	final void showPopupWindow(View view) {
		// Built once, its height taken from toolsLayout's height at the first show; each call
		// swaps in the given content and shows it at the bottom of toolsLayout.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(RelativeLayout.LayoutParams.MATCH_PARENT, toolsLayout.getHeight());
			mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		}
		mPopupWindow.setContentView(view);
		mPopupWindow.showAtLocation(toolsLayout, Gravity.BOTTOM, 0, 0);
	}
	
	
	
}
