/*
 * Splash screen that loops a bundled welcome video, fades in a tappable logo and runs start-up
 * work: it creates default theme and music data when the XML directory is missing, calls
 * loadOauthConfig when online, initializes the push and update libraries, and shows toasts for
 * missing storage or network. Tapping the logo opens the video recording screen and closes the
 * splash, but only while storage is mounted. The video view is paused, resumed and stopped along
 * with the activity lifecycle.
 */
package com.cysavan.color.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.net.NetWorkStateService;
import com.cysavan.color.view.MyTextureView;
import com.cysavan.color.view.ToastUtil;
import com.igexin.sdk.PushManager;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

import org.and.lib.base.BaseActivity;
import org.and.lib.util.NetworkUtil;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private MyTextureView videoView;
    private ImageView logoView;
    private Uri videoUri;
    private Animation fadeAnimation;

    @Override
    public int contentView() {
        setFullscreen();
        return R.layout.activity_splash;
    }

    @Override
    public void findViewsById() {
        videoView = findViewById(R.id.splash_video);
        logoView = findImageView(R.id.splash_next);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void initValue() {
        // Builds an android.resource URI from the package name and the raw resource id so the
        // texture view can play the packaged clip.
        videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.welcome);
        videoView.setLoop(true);
        videoView.startWithUri(videoUri);
        // Default themes and music are created only when the XML directory does not exist yet.
        if (!new File(AppDirs.XML_DIR).exists()) {
            CysavanApp.initThemeAndMusic();
        }
        if (NetworkUtil.isNetworkAvaliable(this)) {
            CysavanApp.loadOauthConfig();
        }
        /*加载个推库*/
        PushManager.getInstance().initialize(this.getApplicationContext());
        UmengUpdateAgent.update(this);// 自动更新

        if (!CysavanApp.isStorageMounted()) {
            ToastUtil.show(this, "请插入SD卡！");
        }
        if (!NetworkUtil.isNetworkAvaliable(this)) {
            ToastUtil.show(this, "无网络连接！");
            this.startService(new Intent(this, NetWorkStateService.class));// 监听网络状态
        }
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_alpha);
        // Fill-after keeps the logo at the animation's final alpha instead of snapping back.
        fadeAnimation.setFillAfter(true);
        logoView.startAnimation(fadeAnimation);
    }

    @Override
    public void initListener() {
        findViewById(R.id.splash_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.splash_next:
                // With storage unmounted the tap does nothing and the splash stays open.
                if (CysavanApp.isStorageMounted()) {
                    startActivity(VideoRecordActivity.class);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a video left paused by onPause is resumed here.
        if (videoView != null
                && videoView.getCurrentState() == MyTextureView.STATE_PAUSED) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
