/*
 * Keeps one process-wide listener for Linphone core events and reports them to the rest of the
 * app, using only the application context. Registration results go out through a shared static
 * flag plus a broadcast that has no extras. Incoming calls launch the call screen without passing
 * the call along.
 */
package com.bravozo.ifeilu.ifeilu.listener;

import android.content.Context;
import android.content.Intent;

import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.util.SipManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * SIP语音电话的核心监听：注册状态写入SipManager.isSipON并广播"registrationState"，
 * 来电时打开InComingPhoneActivity（它自己从mLc.getCalls()找到这通电话）。
 */
public class SipListener extends LinphoneCoreListenerBase {

	/**
	 * Created lazily by createInstance and never cleared, so it lives as long as the process.
	 */
	private static SipListener instance = null;
	private Context context;

	private SipListener(Context context) {
		// The application context is stored instead of the caller's, because this static instance
		// can outlive any activity that created it.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls still build one instance. Later calls return
	 * that instance and ignore their context argument.
	 */
	public static final synchronized SipListener createInstance(Context context) {
		if (instance == null) {
			instance = new SipListener(context);
		}
		return instance;
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
			LinphoneCore.RegistrationState state, String message) {
		System.out.println("==============SipListener " + state + " " + message);
		// Any state other than RegistrationOk turns the flag off, including progress, failure and
		// cleared.
		SipManager.isSipON = state == LinphoneCore.RegistrationState.RegistrationOk;
		// The intent carries no data, so receivers have to read SipManager.isSipON themselves.
		context.sendBroadcast(new Intent("registrationState"));
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call,
			LinphoneCall.State state, String message) {
		// Every other call state is ignored here.
		if (state == LinphoneCall.State.IncomingReceived) {// 来电
			Intent intent = new Intent(context, InComingPhoneActivity.class);
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
