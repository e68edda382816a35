/*
 * Turns Smack connection events into broadcasts with action "Connection" and an extra of "Closed"
 * or "Successful", through a singleton that keeps the first Context it is given. Both kinds of
 * close are broadcast only while preferences show the user has not logged out, so a deliberate
 * logout is not reported as a dropped link. The reconnect countdown and reconnect failures are
 * only logged.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.ConnectionListener;

/**
 * 连接监听类
 */
public class MyConnextionListener implements ConnectionListener {

	private static MyConnextionListener connectionListener = null;
	private Context context;
	private IfeiluPreference ifeiluPreference;
	
	private MyConnextionListener(Context context){
		this.context = context;
		ifeiluPreference = IfeiluPreference.getInstance(this.context);
	}
	
	/**
	 * 获取单例对象
	 * @param context
	 * @return
	 */
	public static ConnectionListener getInstance(Context context){
		// Only the first call's Context is stored; later calls return the same object whatever
		// Context they pass.
		if(connectionListener == null){
			connectionListener = new MyConnextionListener(context);
			System.out.println("ConnectionListener:"+context.toString());
		}
		return connectionListener;
	}
	
	@Override
	public void connectionClosed() {
		System.out.println("---------ConnectionListener连接断开-----------");
		// A close that follows a user logout is not broadcast.
		if(!ifeiluPreference.getIsLogout()){
			Intent intent = new Intent();
			intent.setAction("Connection");
			intent.putExtra("Connection", "Closed");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void connectionClosedOnError(Exception arg0) {
		System.out.println("---------ConnectionListener连接异常断开-------"+arg0.toString());
		if(!ifeiluPreference.getIsLogout()){
			Intent intent = new Intent();
			intent.setAction("Connection");
			intent.putExtra("Connection", "Closed");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void reconnectingIn(int arg0) {
		System.out.println("---------ConnectionListener重新倒计时------"+arg0);
	}

	@Override
	public void reconnectionFailed(Exception arg0) {
		System.out.println("---------ConnectionListener重新连接失败----"+arg0.toString());
	}

	@Override
	public void reconnectionSuccessful() {
		System.out.println("---------ConnectionListener重新连接成功-------");
		// Unlike close events, success is broadcast without checking the logout flag.
		Intent intent = new Intent();
		intent.setAction("Connection");
		intent.putExtra("Connection", "Successful");
		context.sendBroadcast(intent);
	}
	
}
