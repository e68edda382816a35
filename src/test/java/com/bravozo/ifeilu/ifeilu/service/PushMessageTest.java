/*
 * Tests the app's push handling by sending the same broadcasts the push stub's receiver
 * dispatches. One test logs in and waits until the channel id the PushManager stub stored under
 * "pushservice" is committed to IfeiluPreference. The other sends one message per pushType and
 * checks the notification, company column, broadcast or logout state that each one leaves.
 */
package com.bravozo.ifeilu.ifeilu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

/** Push messages, delivered as the push service does: a broadcast to MyPushMessageReceiver. */
public class PushMessageTest extends AppTestCase {
	private static final String PHONE = "13800000001";

	@Test
	public void bindingAfterLoginCommitsTheClientId() throws Exception {
		startServer();
		login(PHONE, "abc123");
		final IfeiluPreference pref = IfeiluPreference.getInstance(app);
		// Binding reports back through a broadcast after login, so the flag is polled until it
		// clears.
		waitFor("client id committed", () -> !pref.getIsFirstUpdate());
		// Must equal the id the stub generated once and saved in the "pushservice" preferences.
		assertEquals(app.getSharedPreferences("pushservice", Context.MODE_PRIVATE).getString("channel_id", null),
				pref.getChannelID());
	}

	private void push(int type, String value) throws Exception {
		JSONObject message = new JSONObject().put("pushTitle", "通知").put("pushType", type).put("pushValue", value)
				.put("cid", 12).put("routeKey", "ab01");
		// setPackage limits delivery to this app's receiver, and the JSON travels as a string in
		// EXTRA_MESSAGE, which reaches onMessage.
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message.toString()));
		// Runs the receiver before the caller asserts on its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String company(String column) {
		Cursor c = DataBaseDataManager.getInstance(app).getAllCompany(PHONE);
		// Reads the first company row of PHONE only; the cursor is closed before the value is
		// returned.
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	private boolean broadcast(String action) {
		// The shadow keeps every broadcast sent since the test began, so a match may come from any
		// earlier push.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (action.equals(sent.getAction()))
				return true;
		return false;
	}

	@Test
	public void eachMessageTypeIsHandled() throws Exception {
		startServer();
		login(PHONE, "abc123");
		joinCompany(PHONE);
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		push(1, "周五下午停电");
		assertNotNull(notices.getNotification(10000));
		push(5, "企业已停用");
		assertEquals("4", company("cState"));
		assertTrue(broadcast("reflash"));
		push(7, "");
		assertEquals("1", company("cHasNew"));
		push(13, "新消息");
		assertNotNull(notices.getNotification(20000));

		// Raises the installed versionCode in the shadow package manager before type 9 is pushed;
		// its notice appears asynchronously, so it is polled.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 6;
		push(9, "");
		waitFor("new version notice", () -> notices.getNotification(11000) != null);

		// Type 8 is sent last because it removes the session that login set up.
		push(8, "");
		IfeiluPreference pref = IfeiluPreference.getInstance(app);
		assertFalse(pref.containSession());
		assertTrue(pref.getIsLogout());
		assertTrue(broadcast("dologout"));
	}
}
