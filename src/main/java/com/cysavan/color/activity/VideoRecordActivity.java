/*
 * Records a clip from the camera in segments while tracking an object inside a rectangle the user
 * draws over a square preview, then joins the segments and opens the editing screen. onResume
 * opens the camera and sizes a centred 480×480 crop and the frame buffers, and a
 * MSG_SET_SURFACE_TEXTURE message to CameraHandler attaches the preview texture and starts the
 * preview. Each new frame requests a GL render, and each preview byte array goes to the renderer's
 * processor unless tracking is paused. Touches on the record button, passed through a
 * GestureDetector, switch the renderer's recording flag on the GL thread. The main-thread mHandler
 * applies delayed UI work such as progress refreshes, rect updates, toast hiding and navigation.
 */
package com.cysavan.color.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.AppDirs;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.data.model.MusicListModel;
import com.cysavan.color.gl.ViewportHelper;
import com.cysavan.color.net.NetWorkStateService;
import com.cysavan.color.utils.VideoUtils;
import com.cysavan.color.video.CameraConfigurator;
import com.cysavan.color.video.VideoEncoder;
import com.cysavan.color.view.DragRectView;
import com.cysavan.color.view.MyTextureView;
import com.cysavan.color.view.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.and.lib.base.BaseActivity;
import org.and.lib.event.EventBus;
import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;
import org.and.lib.widget.circleprogress.DonutProgress;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * The activity is its own frame-available listener, preview callback, click listener and touch
 * listener, so every camera and widget callback arrives at this one object.
 */
@SuppressLint({ "HandlerLeak", "InflateParams", "ClickableViewAccessibility" })
public class VideoRecordActivity extends BaseActivity implements
		SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback,
		OnClickListener, OnTouchListener {

	// The lens direction openCamera searches for; the switch button flips it, and it decides
	// flash-button visibility and the value of ori.
	int cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Camera mCamera;
	private int mCameraPreviewWidth;
	private int mCameraPreviewHeight;
	// Requested preview width and height passed to choosePreviewSize, and also the side of the
	// square crop mRect and the divisor in mRatio.
	private final int preViewWH = 480;
	// Screen pixels per crop pixel, set in initMats as screenWidth / 480; a 960-pixel-wide screen
	// gives 2.0, and drag-rect touches are scaled by its inverse.
	public static float mRatio;
	public static int ori = 1;

	private ImageView recordBtn, deleteBtn;
	ImageView nextBtn, flashBtn, switchBtn, guideBtn;
	private ImageView showVideoListBtn, showCameraT, showVideoT;
	private TextView showViewText, showCameraText;
	private Animation toastScaleIn;
	View nextBtnTop;

	private GLSurfaceView mGLView;
	DragRectView mDragRectView;

	DonutProgress donutProgress;

	private long stepStartTime;
	private boolean isGoing2VideoEditActivity;
	int numCameras;
	private Animation mDonutProgressShow;

	MyTextureView textureView1, textureView2;

	public static final int videoWH = 720;
	public static final int bitRate = 8294400;
	// Sized in initMats for one full preview frame; curPreviewGray is a view over its top
	// mCameraPreviewHeight rows. Both are rebuilt on every openCamera and set to null in onPause.
	public static Mat curPreviewMat;
	public static Mat curPreviewGray;

	TrackingRenderer mRenderer;
	VideoEncoder videoEncoder;
	private CameraHandler mCameraHandler;
	private GestureDetector gestureDetector;
	private LearnGestureListener gestureListener;

	ViewGroup guideLay;
	private ImageView guidePoint1, guidePoint2;
	ViewPager viewPager;
	private TextView guideHide;
	private ArrayList<View> pageViews;
	private ImageView[] imageViews;
	private RelativeLayout viewpage1, viewpage2;
	private Uri uri1, uri2;
	private Animation guideScaleIn;
	Animation guideScaleOut;

	private int screenWidth;
	// Message codes for mHandler; codes 3 to 7 are private, so only this class can post them.
	public static final int RefreshDonutProgress = 1;
	public static final int RefreshRect = 2;
	private final int Go2VideoEditActivity = 3;
	private final int OnGLViewQueueEvent = 4;
	private final int hideVideoListToast = 5;
	private final int hideCameraToast = 6;
	private final int IsCanTouch = 7;
	// Debounce flag for the record button: a press clears it and the IsCanTouch message sets it
	// again 500 ms after the latest press. A press that arrives while it is false stops recording
	// instead of starting a new segment.
	boolean isCanTouch;
	// Created during field initialisation on the main thread, so its messages run on the UI thread
	// and may touch views directly.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RefreshDonutProgress:
				donutProgress.setVirtualProgress((int) videoEncoder
						.getVideoRecordingTime());
				donutProgress
						.setProgress((int) videoEncoder.getVideoDuration());
				// Next is available only while progress is at the 3000 minimum set in initValue.
				nextBtn.setEnabled(donutProgress.getProgress() >= 3000);
				break;
			case Go2VideoEditActivity:
				if (isGoing2VideoEditActivity) {
					return;
				}
				go2VideoEditActivity();
				break;
			case OnGLViewQueueEvent:
				onGLViewQueueEvent(true);
				break;
			case hideVideoListToast:
				hideVideoListToast();
				break;
			case hideCameraToast:
				hideCameraToast();
				break;
			case IsCanTouch:
				isCanTouch = true;
				break;
			case RefreshRect:
				// msg.obj must be an OpenCV Rect; its four fields are copied straight into the
				// drag view, which is then redrawn.
				Rect r = (Rect) msg.obj;
				mDragRectView.setRect(r.x, r.y, r.width, r.height);
				mDragRectView.invalidate();
				break;
			default:
				break;
			}
		}
	};
	private boolean isCameraClose;

	static {
		// Loaded in the static initializer so the native code exists before any Mat is built or
		// any frame reaches the processor.
		System.loadLibrary("opencv_java");
		System.loadLibrary("trackingProcessor");
	}

	@Override
	public int contentView() {
		// Registration here is paired with unregister in onDestroy; onEventMainThread receives the
		// ObjectIntPair events. stepStartTime begins the timing that findViewsById logs.
		EventBus.getDefault().register(this);
		stepStartTime = System.currentTimeMillis();
		return R.layout.activity_video_record;
	}

	@Override
	public void findViewsById() {
		SystemOut.print("----time----contentView----"
				+ (System.currentTimeMillis() - stepStartTime));
		donutProgress = findViewById(R.id.donut_progress);

		recordBtn = findViewById(R.id.record_btn);
		deleteBtn = findViewById(R.id.delete_btn);
		nextBtn = findViewById(R.id.next_btn);
		nextBtn.setEnabled(false);
		flashBtn = findViewById(R.id.flash_btn);
		switchBtn = findViewById(R.id.switch_btn);

		mGLView = findViewById(R.id.cameraPreview_surfaceView);
		mDragRectView = findViewById(R.id.drag_rect);
		showVideoListBtn = findImageView(R.id.recod_show_videolist);

		guideLay = findViewById(R.id.lay_guide);
		// The guide overlay starts visible only when startTimes is 0; initGuide then increments
		// startTimes, so later launches start with it hidden.
		if (CysavanApp.startTimes == 0) {
			guideLay.setVisibility(View.VISIBLE);
		} else {
			guideLay.setVisibility(View.GONE);
		}
		guideBtn = findViewById(R.id.guide_btn);
		showVideoT = findImageView(R.id.show_list_t);
		showViewText = findTextView(R.id.show_list_text);
		showCameraT = findImageView(R.id.show_camera_t);
		showCameraText = findTextView(R.id.show_camera_text);
		nextBtnTop = findViewById(R.id.next_btn_top);
	}

	@Override
	public void initValue() {
		isCanTouch = true;
		stepStartTime = System.currentTimeMillis();
		screenWidth = AppUtil.getScreenWidth(this);
		// Created before the renderer because the renderer is given this encoder and its tracking
		// rect.
		videoEncoder = new VideoEncoder(this);

		// Progress runs from 3000 to 10000, and mHandler enables Next once progress reaches the
		// minimum.
		donutProgress.setMax(10000);
		donutProgress.setMin(3000);

		numCameras = Camera.getNumberOfCameras();
		// With zero or one camera there is nothing to switch to, so the switch button stays
		// hidden.
		if (numCameras <= 1) {
			switchBtn.setVisibility(View.GONE);
		}

		mCameraHandler = new CameraHandler(this);
		// The drag view and the GL view get the same screenWidth square, so one touch coordinate
		// space covers both, and mRatio maps it onto the 480 crop.
		mDragRectView
				.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
						screenWidth));

		mGLView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
				screenWidth));
		// The GLES 2 context version has to be set before setRenderer. WHEN_DIRTY means a frame is
		// drawn only when requestRender is called, which onFrameAvailable does for each camera
		// frame.
		mGLView.setEGLContextClientVersion(2);
		mRenderer = new TrackingRenderer(this, mCameraHandler, mHandler,
				videoEncoder);
		mRenderer.setTrackingRect(videoEncoder.getTrackingRect());
		mGLView.setRenderer(mRenderer);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// initGuide runs before initStatus and uses the button fields that findViewsById has
		// already filled.
		initGuide();
		toastScaleIn = AnimationUtils.loadAnimation(this, R.anim.toast_translate_in);
		mDonutProgressShow = AnimationUtils.loadAnimation(this,
				R.anim.record_scale_show);
		initStatus();

		SystemOut.print("----time----initValue----"
				+ (System.currentTimeMillis() - stepStartTime));
	}

	/** 初始化所有数据和UI显示状态 */
	private void initStatus() {
		// Returns to the idle state: no current music, no recorded segments, and only the library
		// button showing among the segment controls. The 1017 event also calls it.
		MusicListModel.self().setCurMusic("");
		clearMovies();

		deleteBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.GONE);
		nextBtnTop.setVisibility(View.GONE);
		donutProgress.setVisibility(View.GONE);
		showVideoListBtn.setVisibility(View.VISIBLE);
	}

	private void clearMovies() {
		// Segments are deleted one by one from the last until the count reaches zero, on a new
		// thread so the file work stays off the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Drops the recorded segments, their files and their frames' components.
				while (videoEncoder.getSegmentCount() > 0) {
					videoEncoder.deleteLastSegment();
				}
			}
		}.start();
	}

	@Override
	public void initListener() {
		gestureListener = new LearnGestureListener();
		gestureDetector = new GestureDetector(this, gestureListener);

		recordBtn.setOnTouchListener(this);
		mDragRectView.setOnTouchListener(this);

		deleteBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		flashBtn.setOnClickListener(this);
		switchBtn.setOnClickListener(this);
		showVideoListBtn.setOnClickListener(this);
		guideBtn.setOnClickListener(this);
		nextBtnTop.setOnClickListener(this);

	}

	private void showCameraToast() {
		showCameraT.setVisibility(View.VISIBLE);
		showCameraText.setVisibility(View.VISIBLE);
		showCameraText.startAnimation(toastScaleIn);
		// Hidden automatically after 1500 ms; hideCameraToast checks visibility first, so an
		// earlier manual hide makes the delayed call do nothing.
		mHandler.sendEmptyMessageDelayed(hideCameraToast, 1500);
	}

	final void hideCameraToast() {
		if (showCameraT.getVisibility() == View.VISIBLE) {
			showCameraT.setVisibility(View.GONE);
			showCameraText.setVisibility(View.GONE);
		}
	}

	private void showVideoListToast() {
		showVideoT.setVisibility(View.VISIBLE);
		showViewText.setVisibility(View.VISIBLE);
		showViewText.startAnimation(toastScaleIn);
		// Hidden automatically after 2500 ms through the hideVideoListToast message.
		mHandler.sendEmptyMessageDelayed(hideVideoListToast, 2500);
	}

	final void hideVideoListToast() {
		if (showVideoT.getVisibility() == View.VISIBLE) {
			showVideoT.setVisibility(View.GONE);
			showViewText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			// Disabling Next and replacing any pending message lets repeated taps start at most
			// one join. The handler also returns early once isGoing2VideoEditActivity is set.
			nextBtn.setEnabled(false);
			mHandler.removeMessages(Go2VideoEditActivity);
			mHandler.sendEmptyMessageDelayed(Go2VideoEditActivity, 100);
			MobclickAgent.onEvent(this, "camera_next");
			break;
		case R.id.delete_btn:
			// Deleting takes two taps: the first arms the button, changes its icon and refreshes
			// progress, and the second removes the last segment. When no segment is left, the
			// controls go back to idle, with the donut INVISIBLE instead of GONE.
			if (videoEncoder.getSegmentCount() > 0) {
				if (deleteBtn.isActivated() == false) {
					donutProgress
							.setVirtualProgress((int) videoEncoder.getVideoRecordingTime());
					donutProgress.setProgress((int) videoEncoder.getVideoDuration());
					deleteBtn.setActivated(true);
					deleteBtn.setImageResource(R.drawable.selector_delete_btn_active);
				} else {
					videoEncoder.deleteLastSegment();
					mHandler.sendEmptyMessage(RefreshDonutProgress);
					deleteBtn.setActivated(false);
					deleteBtn.setImageResource(R.drawable.selector_delete_btn);
					if (videoEncoder.getSegmentCount() == 0) {
						deleteBtn.setVisibility(View.GONE);
						nextBtn.setVisibility(View.GONE);
						nextBtnTop.setVisibility(View.GONE);
						donutProgress.setVisibility(View.INVISIBLE);
						showVideoListBtn.setVisibility(View.VISIBLE);
					}
				}
			} else {
				ToastUtil.showToast(this, "请录制视频");
			}
			break;
		case R.id.recod_show_videolist:
			hideVideoListToast();
			hideCameraToast();
			startActivity(VideoListActivity.class);
			overridePendingTransition(R.anim.activity_bottom_in, 0);
			MobclickAgent.onEvent(this, "camera_library");
			break;
		case R.id.next_btn_top:
			showCameraToast();
			break;
		case R.id.flash_btn:
			// Toggles between torch and off. Any exception from reading or writing the parameters
			// is ignored, so a camera without torch support just keeps its current mode.
			if (mCamera != null) {
				try {
					Camera.Parameters mParameters = mCamera.getParameters();
					// 闪光灯开启关闭
					if (Camera.Parameters.FLASH_MODE_TORCH.equals(mParameters
							.getFlashMode())) {
						mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // 关闭
					} else {
						mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); // 开启
					}
					mCamera.setParameters(mParameters);
				} catch (Exception e) {
				}
			}
			MobclickAgent.onEvent(this, "camera_flash");
			break;
		case R.id.guide_btn:
			showGuide();
			MobclickAgent.onEvent(this, "camera_help");
			break;
		case R.id.switch_btn:
			// The order matters: pause tracking, flip the facing, clear tracking and the drag
			// rect, release the renderer on the GL thread and pause the view, reopen the camera
			// (which unpauses tracking), then resume the GL view.
			mRenderer.trackingPaused = true;
			if (cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
				flashBtn.setVisibility(View.VISIBLE);
			} else {
				cameraFace = Camera.CameraInfo.CAMERA_FACING_FRONT;
				flashBtn.setVisibility(View.GONE);
			}
			initRect();
			pauseGLSurfaceView();
			openCamera();
			resumeGLSurfaceView();
			MobclickAgent.onEvent(this, "camera_switch");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = false;
		if (v == recordBtn) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With no camera open, the press only shows an error toast and the event is not
				// consumed.
				if (isCameraClose) {
					ToastUtil.showErrorToast(this, "请检查摄像头权限是否开启");
					return res;
				}
				// Each press restarts the 500 ms window after which isCanTouch becomes true again.
				mHandler.removeMessages(IsCanTouch);
				mHandler.sendEmptyMessageDelayed(IsCanTouch, 500);
				// A press inside the window stops recording, restores the top controls, shows a
				// hint to hold the button down, and consumes the event.
				if (!isCanTouch) {
					onGLViewQueueEvent(false);
					if (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
						flashBtn.setVisibility(View.VISIBLE);
					}
					if (numCameras >= 2) {
						switchBtn.setVisibility(View.VISIBLE);
					}
					guideBtn.setVisibility(View.VISIBLE);
					ToastUtil.showTipToast(this, "请长按录制视频");
					return true;
				}
				isCanTouch = false;
				hideCameraToast();
				hideVideoListToast();
				// Once the encoder reports its maximum duration, pressing record disables the
				// button and opens the editor 50 ms later instead of recording.
				if (videoEncoder.isMaxDurationReached()) {
					recordBtn.setEnabled(false);
					mHandler.removeMessages(Go2VideoEditActivity);
					mHandler.sendEmptyMessageDelayed(Go2VideoEditActivity, 50);
				} else {
					deleteBtn.setVisibility(View.VISIBLE);
					nextBtn.setVisibility(View.VISIBLE);
					nextBtnTop.setVisibility(View.VISIBLE);

					flashBtn.setVisibility(View.INVISIBLE);
					switchBtn.setVisibility(View.INVISIBLE);
					guideBtn.setVisibility(View.INVISIBLE);
					showVideoListBtn.setVisibility(View.GONE);

					deleteBtn.setActivated(false);
					deleteBtn.setImageResource(R.drawable.selector_delete_btn);
					// The detector's onDown shows the progress ring, and its onShowPress schedules
					// the start of recording.
					res = gestureDetector.onTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger always queues recording off, so a segment lasts only as long
				// as the button is held.
				onGLViewQueueEvent(false);
				if (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
					flashBtn.setVisibility(View.VISIBLE);
				}
				if (numCameras >= 2) {
					switchBtn.setVisibility(View.VISIBLE);
				}
				guideBtn.setVisibility(View.VISIBLE);
				res = gestureDetector.onTouchEvent(event);
				break;
			}
		} else if (v == mDragRectView && !isCameraClose) {
			res = mDragRectView.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				SystemOut.print(mDragRectView.getRect_x() + "-x---"
						+ mDragRectView.getRect_y() + "----"
						+ mDragRectView.getRect_w() + "----"
						+ mDragRectView.getRect_h());
				float ratio = 1.0f / mRatio;
				Rect r = new Rect(mDragRectView.getRect_x(),
						mDragRectView.getRect_y(), mDragRectView.getRect_w(),
						mDragRectView.getRect_h());
				Rect rect = rotateRectScreen2Image(getScaleRect(r, ratio),
						mRect.width, ori);
				mRenderer.setTrackingRect(rect);
				mRenderer.trackingPaused = false;

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mRenderer.trackingPaused = true;
				mRenderer.resetTracking();
			}
		}
		return res;
	}

	// setRecording is queued to run on the GL thread, where the renderer does its drawing, instead
	// of being called from the UI thread.
	final void onGLViewQueueEvent(final boolean enable) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setRecording(enable);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Stops the app's shared request queue and then ends the whole process instead of
		// finishing the activity.
		if (CysavanApp.requestQueue != null) {
			CysavanApp.requestQueue.stop();
		}
		System.exit(0);
	}

	// Clears tracking, asks the renderer to initialise again through needsInit, and empties the
	// drag rect; nothing happens before the renderer exists.
	private void initRect() {
		if (mRenderer != null) {
			mRenderer.resetTracking();
			mRenderer.needsInit = true;
			hideDragRect();
		}
	}

	private boolean isNeedInit;

	// Code 1017 resets the screen, shows the library toast, and sets isNeedInit so the next
	// onResume also resets tracking.
	public void onEventMainThread(ObjectIntPair msg) {
		switch (msg.getCode()) {
		case 1017:
			isNeedInit = true;
			initStatus();
			showVideoListToast();
			break;
		default:
			break;
		}
	}

	private long time;

	// The camera is opened before the GL view resumes, so ori, the crop and the Mats are ready
	// before frames are drawn.
	@Override
	public void onResume() {
		super.onResume();
		time = System.currentTimeMillis();
		openCamera();
		SystemOut.print("----time----openCamera----"
				+ (System.currentTimeMillis() - time));
		if (isNeedInit) {
			isNeedInit = false;
			initRect();
		}
		resumeGLSurfaceView();
		if (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
			flashBtn.setVisibility(View.VISIBLE);
		}
		if (numCameras >= 2) {
			switchBtn.setVisibility(View.VISIBLE);
		}
		guideBtn.setVisibility(View.VISIBLE);
	}

	// The navigation flags are cleared so buttons work again when the user comes back. The
	// renderer is released on the GL thread and the view paused before the camera is freed, and
	// the effect and music maps are then saved as JSON under the root directory.
	@Override
	public void onPause() {
		super.onPause();
		if (isGoing2VideoEditActivity) {
			isGoing2VideoEditActivity = false;
			recordBtn.setEnabled(true);
			nextBtn.setEnabled(true);
		}
		mRenderer.resetTracking();
		mRenderer.resultsInitialized = false;
		pauseGLSurfaceView();
		releaseCamera();
		curPreviewMat = null;
		curPreviewGray = null;
		SystemOut.print("onPause complete");
		CysavanApp.writeJsonMap(CysavanApp.effectMap, AppDirs.ROOT_DIR_WITH_SEP
				+ "effect.json");
		CysavanApp.writeJsonMap(CysavanApp.musicMap, AppDirs.ROOT_DIR_WITH_SEP
				+ "music.json");
	}

	// Stopping the renderer's worker and clearing the handler's activity reference are
	// best-effort; any exception is ignored before the network service is stopped and the process
	// exits.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		SystemOut.print("onDestroy");
		try {
			mRenderer.stopWorker();
			mCameraHandler.invalidateHandler();
		} catch (Exception e) {
		}
		stopService(new Intent(this, NetWorkStateService.class));
		System.exit(0);
	}

	// The flag is set first so duplicate calls return at once. Segment files are joined in order,
	// synchronously on the UI thread, into RECORD_VIDEO_PATH. A false result or an exception
	// clears the flag and enables Next again; on success the flag stays set until onPause clears
	// it.
	final void go2VideoEditActivity() {
		if (!isGoing2VideoEditActivity) {
			isGoing2VideoEditActivity = true;
			ArrayList<String> list = videoEncoder.getSegmentPaths();
			try {
				if (VideoUtils.concatVideos(list,
						AppDirs.RECORD_VIDEO_PATH)) {
					startActivity(VideoEditActivity.class);
				} else {
					isGoing2VideoEditActivity = false;
					nextBtn.setEnabled(true);
					ToastUtil.showToast(this, "视频合成失败");
				}
			} catch (Exception e) {
				isGoing2VideoEditActivity = false;
				nextBtn.setEnabled(true);
				ToastUtil.showToast(this, "视频合成失败");
				e.printStackTrace();
			}
		}
	}

	private void resumeGLSurfaceView() {
		mGLView.onResume();
	}

	// Queues the renderer's release to run on the GL thread before the view itself pauses.
	private void pauseGLSurfaceView() {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.release();
			}
		});
		mGLView.onPause();
	}

	// An all-zero rect, used to blank the drag view.
	private Rect emptyRect = new Rect(0, 0, 0, 0);

	private void hideDragRect() {
		if (mDragRectView != null) {
			mDragRectView.setRect(emptyRect.x, emptyRect.y, emptyRect.width, emptyRect.height);
			mDragRectView.invalidate();
		}
	}

	private void openCamera() {
		openCamera(preViewWH, preViewWH);
	}

	// Releases any open camera, then opens the first camera whose facing matches cameraFace. If
	// none matches or opening fails, it falls back to Camera.open(). Only if that also fails does
	// it set isCameraClose and return with mCamera null. The preview is configured here, but
	// handleSetSurfaceTexture starts it.
	private void openCamera(int desiredWidth, int desiredHeight) {
		releaseCamera();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// This local count hides the numCameras field and is read again from the system.
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == cameraFace) {
				try {
					mCamera = Camera.open(i);
				} catch (Exception e) {
					mCamera = null;
				}
				break;
			}
		}

		// On a device with a single camera, choosing the front facing hides the flash button.
		if (numCameras <= 1 && cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			flashBtn.setVisibility(View.GONE);
		}

		if (mCamera == null) {
			SystemOut.print("No front-facing camera found; opening default");
			try {
				mCamera = Camera.open(); // opens first back-facing camera
			} catch (Exception e) {
				mCamera = null;
				isCameraClose = true;
				ToastUtil.showErrorToast(this, "请检查摄像头权限是否开启");
			}

		}

		if (mCamera == null) {
			SystemOut.print("Unable to open camera");
			return;
		}

		isCameraClose = false;

		Camera.Parameters parms = mCamera.getParameters();
		CameraConfigurator.choosePreviewSize(parms, desiredWidth, desiredHeight);

		// Rotates only the on-screen preview by 90 degrees. The bytes given to onPreviewFrame keep
		// the sensor orientation, so drawn rects have to be rotated using ori.
		mCamera.setDisplayOrientation(90);
		mCamera.setParameters(parms);
		mCamera.setPreviewCallback(this);

		// The chosen preview size may differ from the requested 480×480, so the actual size is
		// read back before the buffers are sized.
		Camera.Size cameraPreviewSize = parms.getPreviewSize();
		mCameraPreviewWidth = cameraPreviewSize.width;
		mCameraPreviewHeight = cameraPreviewSize.height;

		SystemOut.print("----mCameraPreviewWidth------" + mCameraPreviewWidth
				+ "---mCameraPreviewHeight----" + mCameraPreviewHeight);
		initMats();

		// ori 3 is used for the front camera and 1 for the back. It is passed to the frame processor and
		// to the rect rotations.
		if (cameraFace != Camera.CameraInfo.CAMERA_FACING_BACK) {
			ori = 3;
		} else {
			ori = 1;
		}
		mRenderer.trackingPaused = false;
	}

	// Changes the given Rect in place and returns it, truncating each field toward zero; 0.5
	// applied to (201,400,400,200) gives (100,200,200,100).
	public static Rect getScaleRect(Rect r, float ratio) {
		r.x = (int) (r.x * ratio);
		r.y = (int) (r.y * ratio);
		r.width = (int) (r.width * ratio);
		r.height = (int) (r.height * ratio);
		return r;
	}

	// Maps a rect from screen orientation into image orientation within a square of side imageH.
	// With ori 1 the axes are swapped and y is flipped; with ori 3 both axes are flipped as well.
	// Any other ori returns an unchanged copy. With ori 3 and imageH 480, (100,200,200,100)
	// becomes (180,180,100,200).
	private Rect rotateRectScreen2Image(Rect r, int imageH, int ori) {
		Rect rotated = new Rect(r.x, r.y, r.width, r.height);
		if (ori == 3) {
			rotated.x = imageH - r.y - r.height;
			rotated.y = imageH - r.x - r.width;
			rotated.width = r.height;
			rotated.height = r.width;
		} else if (ori == 1) {
			rotated.x = r.y;
			rotated.y = imageH - r.x - r.width;
			rotated.width = r.height;
			rotated.height = r.width;
		}
		return rotated;

	}

	// The inverse of rotateRectScreen2Image for the same ori and side: with ori 1,
	// (200,180,100,200) maps back to (100,200,200,100). No scaling is done, so callers apply
	// mRatio themselves.
	public static Rect rotateRectImage2Screen(Rect r, int imageH, int ori) {
		Rect rotated = new Rect(r.x, r.y, r.width, r.height);
		if (ori == 3) {
			rotated.x = imageH - (r.y + r.height);
			rotated.y = imageH - (r.x + r.width);
			rotated.width = r.height;
			rotated.height = r.width;
		} else if (ori == 1) {
			rotated.y = r.x;
			rotated.x = imageH - r.y - r.height;
			rotated.width = r.height;
			rotated.height = r.width;
		}
		return rotated;

	}

	// mRect is the centred square crop in preview pixels, rebuilt by initMats each time a camera
	// opens.
	public static Rect[] zeroRect = new Rect[0];
	public static Rect mRect;

	// Centres a 480 square on the preview. For a 640×480 preview: h=640, w=480, d1=80, d2=0, so
	// mRect is (80,0,480,480) and the crop offsets are (0, 0.125). The Mat has 720 rows of 640
	// bytes, the size of a YUV 4:2:0 frame, and the gray view covers its first 480 rows.
	private void initMats() {
		float h, w;
		float d1, d2;
		int x, y;
		if (mCameraPreviewWidth > mCameraPreviewHeight) {
			h = mCameraPreviewWidth;
			w = mCameraPreviewHeight;
			d1 = (h - preViewWH) / 2.0f;
			d2 = (w - preViewWH) / 2.0f;
			x = (int) d1;
			y = (int) d2;
		} else {
			h = mCameraPreviewHeight;
			w = mCameraPreviewWidth;
			d1 = (w - preViewWH) / 2.0f;
			d2 = (h - preViewWH) / 2.0f;
			x = (int) d2;
			y = (int) d1;
		}
		ViewportHelper.setCropOffsets(d2 / w, d1 / h);
		mRect = new Rect(x, y, preViewWH, preViewWH);
		curPreviewMat = new Mat(mCameraPreviewHeight
				+ mCameraPreviewHeight / 2, mCameraPreviewWidth, CvType.CV_8UC1);
		curPreviewGray = curPreviewMat.submat(0, mCameraPreviewHeight, 0,
				mCameraPreviewWidth);
		mRatio = screenWidth / (float) preViewWH;
	}

	// The preview callback is cleared before stopping so no frame arrives during release; a null
	// mCamera makes this a no-op.
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			SystemOut.print("releaseCamera -- done");
		}
	}

	// Registers this activity for frame-available events, binds the texture as the camera's
	// preview target, clears any old rect, and starts the preview. Exceptions, such as when no
	// camera is open, are only logged.
	private void handleSetSurfaceTexture(SurfaceTexture st) {
		SystemOut.print("------handleSetSurfaceTexture--------");
		st.setOnFrameAvailableListener(this);
		try {
			mCamera.setPreviewTexture(st);
			hideDragRect();
			mCamera.startPreview();
		} catch (Exception e) {
			SystemOut.print(e.getMessage());
		}
	}

	// Holds the activity through a WeakReference, so a message arriving after invalidateHandler or
	// after collection is logged and dropped.
	class CameraHandler extends Handler {
		public static final int MSG_SET_SURFACE_TEXTURE = 0;

		public CameraHandler(VideoRecordActivity activity) {
			mWeakActivity = new WeakReference<VideoRecordActivity>(activity);
		}

		// Drop the reference to the activity. Useful as a paranoid measure to
		// ensure that attempts to access a stale Activity
		// through a handler are caught.
		public void invalidateHandler() {
			mWeakActivity.clear();
		}

		// This shouldn't need to be a weak ref, since we'll go away when the
		// Looper quits,
		// but no real harm in it.
		private WeakReference<VideoRecordActivity> mWeakActivity;

		@Override
		// runs on UI thread
		public void handleMessage(Message msg) {
			int what = msg.what;
			SystemOut.print("CameraHandler [" + this + "]: what=" + what);
			VideoRecordActivity activity = mWeakActivity.get();
			if (activity == null) {
				SystemOut.print("CameraHandler.handleMessage: activity is null");
				return;
			}

			switch (what) {
			case MSG_SET_SURFACE_TEXTURE:
				activity.handleSetSurfaceTexture((SurfaceTexture) msg.obj);
				break;
			default:
				throw new RuntimeException("unknown msg " + what);
			}
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Under RENDERMODE_WHEN_DIRTY this request is what draws each new camera frame;
		// requestRender may be called from any thread.
		mGLView.requestRender();
	}

	// Frames are ignored until the renderer reports its results initialized, and while tracking is
	// paused. The frame processor receives the raw preview bytes along with ori.
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mRenderer.resultsInitialized) {
			return;
		}
		if (!mRenderer.trackingPaused) {
			mRenderer.processor.onFrame(data, ori);
		}
	}

	// onDown returns true so the detector keeps following the press and can later report
	// onShowPress, a fling or a tap. The ring is shown and animated only when the encoder can
	// still record and the ring is not already on screen.
	public class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			if (videoEncoder.canRecord() && !donutProgress.isShown()) {
				donutProgress.setVisibility(View.VISIBLE);
				donutProgress.startAnimation(mDonutProgressShow);
			}
			return true;
		}

		/**
		 * Recording starts 100 ms after a press is shown, unless the renderer is already recording
		 * or its record state is STATE_RECORDING.
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			if (mRenderer.getRecordState() != TrackingRenderer.STATE_RECORDING
					&& !mRenderer.isRecording()) {
				// Removing the pending message first means several show-press events lead to one
				// delayed start.
				mHandler.removeMessages(OnGLViewQueueEvent);
				mHandler.sendEmptyMessageDelayed(OnGLViewQueueEvent, 100);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling during recording stops it and brings the controls back, the same as lifting
			// the finger.
			if (mRenderer.isRecording()) {
				onGLViewQueueEvent(false);
				if (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
					flashBtn.setVisibility(View.VISIBLE);
				}
				if (numCameras >= 2) {
					switchBtn.setVisibility(View.VISIBLE);
				}
				guideBtn.setVisibility(View.VISIBLE);
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap during recording stops it in the same way.
			if (mRenderer.isRecording()) {
				onGLViewQueueEvent(false);
				if (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
					flashBtn.setVisibility(View.VISIBLE);
				}
				if (numCameras >= 2) {
					switchBtn.setVisibility(View.VISIBLE);
				}
				guideBtn.setVisibility(View.VISIBLE);
			}
			return super.onSingleTapConfirmed(e);
		}
	}

	// Shows the guide again, hides the top controls, and loops the first help video from its
	// resource URI.
	private void showGuide() {
		guideLay.setVisibility(View.VISIBLE);
		viewPager.startAnimation(guideScaleIn);
		flashBtn.setVisibility(View.GONE);
		guideBtn.setVisibility(View.GONE);
		switchBtn.setVisibility(View.GONE);
		textureView1.setLoop(true);
		textureView1.startWithUri(uri1);
	}

	// Builds resource URIs for both help videos, and the hide animation sets the overlay GONE when
	// it ends. The two pages are padded at the top by the screen width minus 280 dp. The first
	// launch shows the guide at once, and startTimes equal to 3 without a saved mark shows the
	// rating dialog. startTimes is then incremented on every call.
	private void initGuide() {
		uri1 = Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.help1);
		uri2 = Uri.parse("android.resource://" + getPackageName() + "/"
				+ R.raw.help2);
		guideScaleIn = AnimationUtils.loadAnimation(this, R.anim.guide_scale_in);
		guideScaleOut = AnimationUtils.loadAnimation(this, R.anim.guide_scale_out);
		guideScaleOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				guideLay.setVisibility(View.GONE);
			}
		});
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		viewpage1 = (RelativeLayout) inflater.inflate(R.layout.viewpage_1, null);
		int padding = AppUtil.getScreenWidth(this)
				- AppUtil.dip2px(this, 280.0f);
		viewpage1.setPadding(0, padding, 0, 0);
		textureView1 = viewpage1
				.findViewById(R.id.help_video1);

		viewpage2 = (RelativeLayout) inflater.inflate(R.layout.viewpage_2, null);
		viewpage2.setPadding(0, padding, 0, 0);
		textureView2 = viewpage2
				.findViewById(R.id.help_video2);

		pageViews.add(viewpage1);
		pageViews.add(viewpage2);

		guidePoint1 = guideLay
				.findViewById(R.id.guid_point1);
		guidePoint2 = guideLay
				.findViewById(R.id.guid_point2);

		imageViews = new ImageView[] { guidePoint1, guidePoint2 };

		viewPager = guideLay.findViewById(R.id.guidePages);
		guideHide = guideLay.findViewById(R.id.guid_hide);
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		if (CysavanApp.startTimes == 0) {
			flashBtn.setVisibility(View.GONE);
			guideBtn.setVisibility(View.GONE);
			switchBtn.setVisibility(View.GONE);
			viewPager.startAnimation(guideScaleIn);
			textureView1.setLoop(true);
			textureView1.startWithUri(uri1);
		} else if (CysavanApp.startTimes == 3 && !CysavanApp.hasMark) {
			showRatingDialog();
		}
		CysavanApp.setStartTimes(CysavanApp.startTimes + 1);
		// Closing animates the overlay out, restores the flash and guide buttons (the switch only
		// with two cameras), and pauses both help videos.
		guideHide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guideLay.startAnimation(guideScaleOut);
				flashBtn.setVisibility(View.VISIBLE);
				guideBtn.setVisibility(View.VISIBLE);
				if (numCameras >= 2) {
					switchBtn.setVisibility(View.VISIBLE);
				}
				textureView1.pause();
				textureView2.pause();
			}
		});
	}

	// The positive button opens the store page for this package, ignoring a failure to launch, and
	// records hasMark as true; the negative button records false.
	private void showRatingDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage("给多彩视频打个分吧！");
		build.setPositiveButton("好的，去打分",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ getPackageName())));
						} catch (Exception e) {
						}
						CysavanApp.setHasMark(true);
					}
				});

		build.setNegativeButton("残忍拒绝",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						CysavanApp.setHasMark(false);
					}
				});
		build.show();
	}

	// Serves the two pre-inflated pages from pageViews: each is added to the pager when
	// instantiated and removed when destroyed, and a page matches its key only when it is the very
	// same object.
	class GuidePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	class GuidePageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Only the visible page's video plays. Page 1 starts its video from the URI if it has not
		 * been prepared yet, and otherwise resumes it.
		 */
		@Override
		public void onPageSelected(int index) {
			if (index == 0) {
				textureView1.resume();
				textureView2.pause();
			} else if (index == 1) {
				int state = textureView2.getCurrentState();
				// The idle and preparing states start the second video from its URI. Other states resume it.
				if (state == MyTextureView.STATE_PREPARING || state == MyTextureView.STATE_IDLE) {
					textureView2.setLoop(true);
					textureView2.startWithUri(uri2);
				} else {
					textureView2.resume();
				}
				textureView1.pause();
			}
			// Every dot is set to the selected image first, then every dot except the current
			// index is reset, so only one dot stays selected.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[i].setImageDrawable(getResources().getDrawable(
						R.drawable.page_controller_selected));
				if (index != i) {
					imageViews[i].setImageDrawable(getResources()
							.getDrawable(R.drawable.page_controller));
				}
			}
		}
	}
}
