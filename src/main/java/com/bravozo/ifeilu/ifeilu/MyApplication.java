/*
 * Creates the SIP SDK once when the application starts and registers itself as the SDK's event
 * listener. Most call and register callbacks become broadcasts with action "CCISipSDKListener",
 * where the "state" extra names the event and call events also carry "sessionId". The Session held
 * here tracks the call being received: an incoming invite marks it and opens the incoming-call
 * screen, a second invite while it is marked is rejected, and a closed invite resets it. Register
 * results also set the static CCISipService.isCCISipON flag. Video-data and raw-frame callbacks
 * only print.
 */
package com.bravozo.ifeilu.ifeilu;

import android.app.Application;
import android.content.Intent;

import com.pelmenix.sipsdk.CCISipSdk;
import com.pelmenix.sipsdk.OnCCISIPEvent;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.util.Session;

/** 应用入口，SDK事件处理*/
public class MyApplication extends Application implements OnCCISIPEvent {
	/**
	 * Set in onCreate, so getCCISIPSDK returns null until the application has been created.
	 */
	private CCISipSdk sdk;
	// 正在通话的会话
	private Session _CurrentlyLine = new Session();

	@Override
	public void onCreate() {
		super.onCreate();
		sdk = new com.pelmenix.sipsdk.CCISipSdk(this);
		// Registering here routes every SDK event to the methods below for the life of the
		// process.
		sdk.setOnSIPEvent(this);
	}

	public CCISipSdk getCCISIPSDK()
	{
		return sdk;
	}

	/** 设置当前会话 */
	public void setCurrentLine(Session _Session){
		_CurrentlyLine = _Session;
	}

	/** 获取当前会话 */
	public Session getCurrentSession(){
		return _CurrentlyLine;
	}

	@Override
	public void onDataVideoBegin(String sessionId) {
		System.out.println("onDataVideoBegin");

	}

	@Override
	public void onDataVideoEnd(String sessionId) {
		System.out.println("onDataVideoEnd");

	}

	@Override
	public void onInviteAnswered(String sessionId, String callerDisplayName,
			String caller, String calleeDisplayName, String callee,
			String audioCodecs, String videoCodecs, boolean existsAudio,
			boolean existsVideo) {
		System.out.println("onInviteAnswered "+callerDisplayName+" "+caller);
		Intent intent = new Intent();
		// Every call-state broadcast shares this action, so a receiver registered for it gets all
		// events and must switch on the "state" extra.
		intent.setAction("CCISipSDKListener");
		intent.putExtra("state", "InviteAnswered");
		intent.putExtra("sessionId",sessionId);
		sendBroadcast(intent);
	}

	@Override
	public void onInviteClosed(String sessionId) {
		// 影音通话结束
		System.out.println("onInviteClosed");
		Session currentSession = getCurrentSession();
		if (currentSession != null) {
			// Resetting the shared session ends the in-progress call state. The broadcast is sent
			// only when a session is held.
			currentSession.reset();
			Intent intent = new Intent();
			intent.setAction("CCISipSDKListener");
			intent.putExtra("state", "InviteClosed");
			intent.putExtra("sessionId", sessionId);
			sendBroadcast(intent);
		}

	}

	@Override
	public void onInviteConnected(String sessionId) {
		System.out.println("onInviteConnected");
		Intent intent = new Intent();
		intent.setAction("CCISipSDKListener");
		intent.putExtra("state", "InviteConnected");
		intent.putExtra("sessionId",sessionId);
		sendBroadcast(intent);

	}

	@Override
	public void onInviteFailure(String sessionId, String statusText,
			int statusCode) {
		// 呼叫失败时回调
		System.out.println("onInviteFailure "+statusText+" "+statusCode);
		Intent intent = new Intent();
		intent.setAction("CCISipSDKListener");
		intent.putExtra("state", "InviteFailure");
		intent.putExtra("sessionId",sessionId);
		// The status code is sent as a String under "type", so receivers must read it with
		// getStringExtra; for example, 486 arrives as "486".
		intent.putExtra("type",statusCode+"");
		sendBroadcast(intent);

	}

	@Override
	public void onInviteIncoming(String sessionId, String callerDisplayName,
			String caller, String calleeDisplayName, String callee,
			String audioCodecs, String videoCodecs, boolean existsAudio,
			boolean existsVideo) {
		System.out.println("onInviteIncoming " + sessionId + " "
				+ callerDisplayName + " " + caller);
		Session mCurrentlyLine = getCurrentSession();

		// While a call is already being received, any further invite is rejected at once, with no
		// broadcast and no screen launched.
		if (mCurrentlyLine.mRecvCallState) {
			sdk.rejectCall(sessionId);
			return;
		}

		// The session is filled in before the screen starts, so the screen and later events can
		// read the id, the video flag and the caller from it.
		mCurrentlyLine.setRecvCallState(true);
		mCurrentlyLine.setSessionId(sessionId);
		mCurrentlyLine.setVideoState(existsVideo);
		mCurrentlyLine.setDescriptionString(caller);
		setCurrentLine(mCurrentlyLine);

		Intent intent2 = new Intent(this, InComingVideoActivity.class);
		intent2.putExtra("isIncomingPhone", true);
		intent2.putExtra("sessionId", sessionId);
		intent2.putExtra("callerDisplayName", caller);
		// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from the Application
		// context rather than from an Activity.
		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent2);

	}

	@Override
	public void onInviteRinging(String sessionId, String statusText,
			int statusCode) {
		// 振铃时回调
		System.out.println("onInviteRinging " + sessionId);
		Intent intent1 = new Intent();
		intent1.setAction("CCISipSDKListener");
		intent1.putExtra("state", "InviteRinging");
		intent1.putExtra("sessionId",sessionId);
		sendBroadcast(intent1);

	}

	@Override
	public void onInviteUpdateRequest(String sessionId, boolean existsVideo) {
		System.out.println("onInviteUpdateRequest");
		Intent intent1 = new Intent();
		intent1.setAction("CCISipSDKListener");
		intent1.putExtra("state", "InviteUpdateRequest");
		intent1.putExtra("sessionId",sessionId);
		// Tells listeners whether the remote side asked to add video, so they can decide how to
		// answer the update.
		intent1.putExtra("requestVideo",existsVideo);
		sendBroadcast(intent1);

	}

	@Override
	public void onInviteUpdated(String sessionId, String audioCodecs,
			String videoCodecs, boolean existsAudio, boolean existsVideo) {
		System.out.println("onInviteUpdated "+existsVideo);
		Intent intent1 = new Intent();
		intent1.setAction("CCISipSDKListener");
		intent1.putExtra("state", "InviteUpdated");
		intent1.putExtra("sessionId",sessionId);
		intent1.putExtra("existsVideo",existsVideo);
		sendBroadcast(intent1);

	}

	@Override
	public void onRegisterFailure(String statusText, int statusCode) {
		// 注册失败
		System.out.println("onRegisterFailure " + statusCode + " " + statusText);

		Intent intent1 = new Intent();
		intent1.setAction("CCISipSDKListener");
		intent1.putExtra("state", "RegisterFailure");
		sendBroadcast(intent1);
		// Register failure clears the service flag and register success sets it, so the flag
		// follows the latest register result.
		CCISipService.isCCISipON = false;

	}

	@Override
	public void onRegisterSuccess(String statusText, int statusCode) {
		System.out.println("onRegisterSuccess");
		Intent intent1 = new Intent();
		intent1.setAction("CCISipSDKListener");
		intent1.putExtra("state", "RegisterSuccess");
		sendBroadcast(intent1);
		CCISipService.isCCISipON = true;
	}

	@Override
	public void onVideoRawCallback(String sessionId, int width, int height,
			int yuvformat, byte[] data, int dataLength) {
		System.out.println("onVideoRawCallback");

	}

}
