package com.cysavan.color.activity;

import android.os.Handler;

import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.AppDirs;

import java.io.File;

import org.and.lib.base.BaseActivity;
import org.and.lib.util.NetworkUtil;

public class Splash360 extends BaseActivity {
	private Handler handler;

	
	@Override
	public int contentView() {
		return R.layout.activity_splash_360;
	}

	@Override
	public void findViewsById() {

	}

	@Override
	public void initValue() {
		File xmlDir = new File(AppDirs.XML_DIR);
		// CysavanApp.initThemeAndMusic() runs only while XML_DIR is missing, so launches after it exists
		// skip it.
		if (!xmlDir.exists()) {
			CysavanApp.initThemeAndMusic();
		}
		// Without a network, CysavanApp.loadOauthConfig() is skipped.
		if (NetworkUtil.isNetworkAvaliable(this)) {
			CysavanApp.loadOauthConfig();
		}
		//1.5秒后发送消息
		handler = new Splash360Handler(this);
		handler.sendEmptyMessageDelayed(1, 1500L);
	}

	@Override
	public void initListener() {

	}
}
