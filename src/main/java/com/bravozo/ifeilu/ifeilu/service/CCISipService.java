/*
 * Ties a video SIP login to the service's lifecycle. On create, it checks that preferences enable
 * the feature and that the current user's CCISip value is not exactly "". If so, it logs out any
 * earlier session and logs in with that value and a password derived from the phone number, then
 * sets video quality. On destroy, it logs out whenever the SDK object exists, even if no login
 * happened.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

public class CCISipService extends Service {
	private long time;
	private String phone;
	private String user;
	private String password;
	public static Boolean isCCISipON = false;
	public CCISipService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		if(IfeiluPreference.getInstance(this).getIsOpenCCI()&&!"".equals(IfeiluPreference.getInstance(this).getCCISip(IfeiluPreference.getInstance(this).getCurrentUser())))
		{
			IntentFilter filter = new IntentFilter();
		    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
			
			System.out.println("开启城云视频服务++++++++++++++++++++++++++++");
			phone = IfeiluPreference.getInstance(this).getCurrentUser();
			user = IfeiluPreference.getInstance(this).getCCISip(phone);
			
			// 密码取手机号后六位
			if (phone.length() > 6) {
				// Takes the last six characters, e.g. "12345678" gives "345678". Numbers of six
				// characters or fewer are used whole.
				password = phone.substring(phone.length() - 6);
			} else {
				password = phone;
			}
			System.out.println("user "+user);
			time = System.currentTimeMillis();
			((MyApplication) getApplicationContext()).getCCISIPSDK().logout();
			((MyApplication) getApplicationContext())
			.getCCISIPSDK()
			.login(this, 1, user, password);
			((MyApplication) getApplicationContext()).getCCISIPSDK().setVideoQuality(0);
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after it is killed, and onCreate then
		// runs the login check again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (((MyApplication) getApplicationContext())
				.getCCISIPSDK() != null) {
			((MyApplication) getApplicationContext())
					.getCCISIPSDK().logout();
		}
		
		System.out.println("关闭城云视频服务----------------------------");
	}

}
