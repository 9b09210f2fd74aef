package com.cysavan.color.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cysavan.color.AppDirs;
import com.cysavan.color.R;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.view.MyTextureView;

import java.io.File;

import org.and.lib.base.BaseActivity;
import org.and.lib.event.EventBus;

/**
 * Plays a saved video in a loop and hands it to the system share sheet. The extra "path" is the
 * file name in RELEASE_DIR without .mp4; "fromActivity" names the screen that opened it.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
    private MyTextureView videoView;
    private File file;
    private String fromActivity;

    @Override
    public int contentView() {
        return R.layout.activity_share;
    }

    @Override
    public void findViewsById() {
        videoView = findViewById(R.id.share_video);
    }

    @Override
    public void initValue() {
        file = new File(AppDirs.RELEASE_DIR + getIntent().getStringExtra("path") + ".mp4");
        fromActivity = getIntent().getStringExtra("fromActivity");
        videoView.setLoop(true);
        videoView.startWithUri(Uri.fromFile(file));
    }

    @Override
    public void initListener() {
        findViewById(R.id.share_com).setOnClickListener(this);
        findViewById(R.id.share_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.share_com:
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            break;
        case R.id.share_back:
            onBackPressed();
            break;
        }
    }

    // After a save the record screen is reset (its 1017 handler) and brought back over the edit
    // screen; from the library this screen just closes.
    @Override
    public void onBackPressed() {
        if ("VideoEditActivity".equals(fromActivity)) {
            EventBus.getDefault().post(new ObjectIntPair(null, 1017));
            Intent intent = new Intent(this, VideoRecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
