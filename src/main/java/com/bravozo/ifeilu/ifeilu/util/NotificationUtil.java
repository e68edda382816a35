/*
 * Posts a status-bar notification, cancels one notification by id, or cancels them all through the
 * system NotificationManager. sendMSG builds a notification that opens MainActivity with a "tab"
 * extra. It uses id both as the PendingIntent request code and as the notification id, so a second
 * call with the same id replaces the earlier notification and its extras.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;

/**
 * 通知工具类
 */
public class NotificationUtil {

	/**
	 * 发送消息通知
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param id
	 * @param whichTab
	 */
	public static void sendMSG(Context context, String title, String content,
			int id, int whichTab) {

		// 获取手机设备的通知管理器对象
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 新建Notification对象(可处理通知效果)
		Notification n = new Notification();
		// 设置图标
		n.icon = R.drawable.ic_launcher;
		// 设置通知时间
		n.when = System.currentTimeMillis();
		// 创建一个跳转的意图
		Intent i = new Intent(context, MainActivity.class);
		// whichTab is carried to MainActivity as the integer extra "tab".
		i.putExtra("tab", whichTab);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK

				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// 待开启的activity已经存在，则不再创建Activity实例，而是把Task栈中的位于该Activity之上的其它Activity销毁
		// 已运行在前台的Activity仍然会得到一次新实例
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With FLAG_UPDATE_CURRENT, a pending intent that already exists for this request code
		// keeps its identity but receives the new extras, so an older notification with the same
		// id opens with the latest tab value.
		PendingIntent pIntent = PendingIntent.getActivity(context, id,

		i, PendingIntent.FLAG_UPDATE_CURRENT);

		n.setLatestEventInfo(context.getApplicationContext(), title, content,
				pIntent);
		n.contentIntent = pIntent;
		// The notification disappears when tapped, and DEFAULT_ALL applies the system's default
		// sound, vibration and lights.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_ALL;
		nm.notify(id, n);
	}

	/**
	 * 取消一条消息通知
	 * 
	 * @param context
	 * @param id
	 */
	public static void cancelMSG(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification posted with this same id by sendMSG is removed.
		nm.cancel(id);
	}

	/**
	 * 取消所有消息通知
	 * 
	 * @param context
	 */
	public static void cancelAllMSG(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
