// Stand-in for the Baidu push SDK's receiver base (com.baidu.android.pushservice.PushMessageReceiver).
// A push arrives as a broadcast to the app's receiver; onReceive hands its extras on:
//   action ACTION_MESSAGE: "message", "custom_content"                         -> onMessage
//   action ACTION_NOTIFICATION_CLICK: "title", "description", "custom_content" -> onNotificationClicked
//   action ACTION_RECEIVE, "method" = METHOD_*, int "error_code", "request_id", and by method:
//     bind: "app_id", "user_id", "channel_id"                         -> onBind
//     unbind                                                          -> onUnbind
//     notification_arrived: "title", "description", "custom_content"  -> onNotificationArrived
// (the tag callbacks are never called: the app sets no tags)
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
	public static final String METHOD_BIND = "bind", METHOD_UNBIND = "unbind", METHOD_NOTIFICATION_ARRIVED = "notification_arrived";
	public static final String EXTRA_METHOD = "method", EXTRA_ERROR_CODE = "error_code", EXTRA_REQUEST_ID = "request_id",
			EXTRA_APP_ID = "app_id", EXTRA_USER_ID = "user_id", EXTRA_CHANNEL_ID = "channel_id",
			EXTRA_MESSAGE = "message", EXTRA_CUSTOM_CONTENT = "custom_content", EXTRA_TITLE = "title",
			EXTRA_DESCRIPTION = "description";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), custom);
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_DESCRIPTION), custom);
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(EXTRA_METHOD);
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
			if (METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
						intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
			} else if (METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if (METHOD_NOTIFICATION_ARRIVED.equals(method)) {
				onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_DESCRIPTION), custom);
			}
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
