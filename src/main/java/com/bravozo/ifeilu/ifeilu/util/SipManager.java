/*
 * Holds one Linphone SIP core for voice calls. createInstance makes the singleton, loginSip builds
 * and registers an account from the "sipdemo" preferences, and logoutSip unregisters and destroys
 * the core. While logged in, a timer drives the core by posting iterate to the UI thread every 100
 * ms. getInstance returns null until createInstance runs and again after logoutSip, so getLc is
 * only usable in between.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravozo.ifeilu.ifeilu.listener.SipListener;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.UIThreadDispatcher;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * SIP语音电话
 */

public class SipManager 
{

	private static SipManager instance = null;
	public static Boolean isSipON = false;// sip标记

	private String tempUsername;
	private String tempDomain;
	private String tempPassword;
	private String comcode;

	private Timer mTimer;

	public LinphoneCore mLc = null;// sip对象
	private Context context;

	private SipManager(Context contex)
	{
		context = contex;
	}

	/**
	 * Does not create the instance; returns null before createInstance and after logoutSip.
	 */
	public static final synchronized SipManager getInstance() 
	{
		return instance;
	}

	public static final synchronized SipManager createInstance(Context context) 
	{
		if (instance == null) {
			instance = new SipManager(context);
		}
		return instance;
	}

	public static final synchronized LinphoneCore getLc() 
	{
		return getInstance().mLc;
	}

	/**
	 * Missing settings default to empty strings, giving a proxy address of just "sip:" when no
	 * domain is stored. The core's callbacks go to the SipListener singleton. The identity is
	 * built from username, domain and comcode, the proxy from the domain alone, and the auth info
	 * is keyed by username and domain.
	 */
	public void loginSip() 
	{
		SharedPreferences settings = context.getSharedPreferences("sipdemo",
				Context.MODE_APPEND);
		tempUsername = settings.getString("name", "");
		tempDomain = settings.getString("ip", "");
		tempPassword = settings.getString("password", "");
		comcode = settings.getString("comcode", "");

		try
		{
			// 创建/初始化sip
			mLc = LinphoneCoreFactory.instance().createLinphoneCore(
					SipListener.createInstance(context),
					context.getApplicationContext());
			/*
			 * 创建账户代理地址
			 */

			LinphoneAddress proxyAddr = LinphoneCoreFactory.instance()
					.createLinphoneAddress("sip:" + tempDomain);

			LinphoneAddress identityAddr;
			identityAddr = LinphoneCoreFactory.instance()
					.createLinphoneAddress(tempUsername, tempDomain,
							comcode);
			LinphoneProxyConfig prxCfg = mLc.createProxyConfig(
					identityAddr.asString(), proxyAddr.asStringUriOnly(), null,
					true);
			LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance()
					.createAuthInfo(tempUsername, null, tempPassword, null,
							null, tempDomain);

			/*
			 * 添加验证信息
			 */
			mLc.addProxyConfig(prxCfg); // 把代理地址作为默认地址添加
			mLc.addAuthInfo(authInfo); // 当需要时，用验证信息注册
			mLc.setDefaultProxyConfig(prxCfg);
			mLc.setNetworkReachable(true);

			// 设置Timer来调用iterate
			TimerTask lTask = new TimerTask() 
			{
				@Override
				public void run() 
				{
					UIThreadDispatcher.dispatch(new Runnable() 
					{
						public void run()
						{
							// The null check covers runnables that were already posted when
							// logoutSip cleared mLc.
							if (mLc != null) 
							{
								mLc.iterate();
							}
						}
					});
				}

			};
			mTimer = new Timer("Linphone scheduler");
			mTimer.schedule(lTask, 0, 100);

		} catch (LinphoneCoreException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects loginSip to have created mLc. Registration is turned off inside an edit/done pair,
	 * and the timer is cancelled before the core is destroyed so that no further iterate is
	 * scheduled on it.
	 */
	public void logoutSip()
	{
		LinphoneProxyConfig mProxy_cfg = mLc.getDefaultProxyConfig();
		mLc.setDefaultProxyConfig(mProxy_cfg);
		mProxy_cfg.edit();
		mProxy_cfg.enableRegister(false);
		mProxy_cfg.done();
		instance=null;
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		mLc.destroy();
		mLc=null;
	}


}
