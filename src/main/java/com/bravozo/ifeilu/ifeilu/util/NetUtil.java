/*
 * Reports whether the device currently has an active, connected network.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断。
 */
public class NetUtil {

	/** 有可用且已连接的网络时返回 true */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when info is null. isConnected is false while a network is
		// still connecting.
		return info != null && info.isConnected();
	}
}
