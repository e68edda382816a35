/*
 * Builds on ChatTestCase, which logs in as ME, creates XmppService and waits for it to connect.
 * The test checks that the main screen has bound a service and that the chat tab title turns to
 * "消息" once logged in. A dropped connection then shows on an open chat, sending is refused, and a
 * new authenticated connection follows.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.chat.ChatTestCase;
import com.bravozo.ifeilu.ifeilu.activity.chat.FriendClient;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;

/** Connect: the main screen binds XmppService, which logs in and shows it in the chat tab's title, and reconnects. */
public class XmppConnectTest extends ChatTestCase {

	@Test
	public void logsInShowsItAndReconnectsAfterADrop() throws Exception {
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
		TextView title = (TextView) main.findViewById(R.id.dial_Title_tv);
		waitFor("the title 消息", () -> "消息".equals(title.getText().toString()));
		XMPPConnection first = XmppTool.getConnection();
		// The app logs in with resource "Smack", so its full address is the phone, the domain and
		// /Smack.
		assertEquals(ME + DOMAIN + "/Smack", first.getUser());

		Intent open = new Intent(app, FriendClient.class).putExtra("USERID", ME).putExtra("user", PEER + DOMAIN)
				.putExtra("name", PEER);
		FriendClient chat = Robolectric.buildActivity(FriendClient.class, open).setup().get();
		// A second login with the app's resource throws the app's session out, as a dropped line does.
		connect(ME, "Smack").disconnect();
		TextView chatTitle = (TextView) chat.findViewById(R.id.formclient_Title_tv);
		// Waits until both the service's flag and the chat's title report the drop.
		waitFor("the drop", () -> !XmppService.isConnection && "连接断开".equals(chatTitle.getText().toString()));
		type(chat, R.id.formclient_text, "在吗");
		chat.findViewById(R.id.formclient_btsend).performClick();
		assertEquals("连接断开，请检查网络连接！", ShadowToast.getTextOfLatestToast());
		// A message sent while disconnected is refused with a toast and never stored in the chat
		// table.
		assertFalse(DataBaseDataManager.getInstance(app).getAllChatsByOneToOne(ME, PEER + DOMAIN, "chat").moveToFirst());

		waitFor("the reconnection", () -> XmppService.isConnection && "消息".equals(title.getText().toString()));
		// The reconnection makes a new connection object instead of reusing the dropped one.
		assertNotSame(first, XmppTool.getConnection());
		assertTrue(XmppTool.getConnection().isAuthenticated());
	}
}
