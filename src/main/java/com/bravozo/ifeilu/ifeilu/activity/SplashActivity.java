/*
 * Routes the user at launch. A stored session that is not marked as logged out starts push work
 * and opens the main screen; anything else opens login. The splash then finishes, so Back does not
 * return to it.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/**
 * 启动界面：已登录则开启推送并进入主界面，否则进入登录界面
 */
public class SplashActivity extends Activity {

	/**
	 * 百度推送的 api_key（推送服务由 stubs/ 的替身承担，不需要真实的 key）
	 */
	public static String baiduKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		Intent intent;
		if (!mPreference.getIsLogout() && mPreference.containSession()) {
			PushManager.startWork(getApplicationContext(), 0, baiduKey);
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
