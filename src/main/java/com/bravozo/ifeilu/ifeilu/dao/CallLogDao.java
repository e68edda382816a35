/*
 * Lazily created singleton with one helper that formats a call time for display.
 */
package com.bravozo.ifeilu.ifeilu.dao;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * 通话记录显示用的工具
 */
public class CallLogDao {
	private static CallLogDao instance;

	public static synchronized CallLogDao getInstance() {
		if (instance == null) {
			instance = new CallLogDao();
		}
		return instance;
	}

	/** 通话时间(毫秒字符串)：今天的显示时间，其他的显示日期，格式按手机设置 */
	public String formatDate(Context context, String date) {
		// The input is epoch milliseconds as text, and a non-numeric string throws
		// NumberFormatException. Times from today use the phone's time format, and all others use
		// its date format.
		long time = Long.parseLong(date);
		java.text.DateFormat format = DateUtils.isToday(time) ? DateFormat.getTimeFormat(context)
				: DateFormat.getDateFormat(context);
		return format.format(new Date(time));
	}
}
