/*
 * Drives a RoomClient group chat end to end against the test server: the room is opened as ME, the
 * peer connection joins the same multi-user chat, and a collector keeps the groupchat messages
 * sent under ME's nickname. Text, a photo and a voice note are sent from the screen, and each
 * message's packet ID and JSON body are checked. The peer then sends three messages of its own,
 * and the test checks the left-hand bubbles, the voice file saved to external storage, and a
 * notification raised while a FriendClient screen is open. The kind of each message travels in its
 * packet ID ("Plain", "Image", "Voice") and its content in a JSON body.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

/** Group chat in RoomClient: text, picture and voice, sent and received by every member. */
public class RoomClientTest extends ChatTestCase {

	/**
	 * Runs with Recorder as a shadow class so the voice step can record without a device.
	 */
	@Test
	@Config(shadows = Recorder.class)
	public void textPictureAndVoiceReachEveryMember() throws Exception {
		String room = newRoomName();
		RoomClient chat = room(session(PEER, "abc456"), room, ME);
		// The peer joins under the same conference JID the client uses, room +
		// "@conference.localhost", so it receives the room's messages.
		MultiUserChat muc = new MultiUserChat(peer, room + "@conference.localhost");
		muc.join(PEER);
		// Only groupchat messages whose sender contains "/" + ME are collected, so next(got) sees
		// ME's messages and none of the peer's own.
		PacketCollector got = peer.createPacketCollector(
				new AndFilter(new MessageTypeFilter(Message.Type.groupchat), new FromContainsFilter("/" + ME)));

		type(chat, R.id.formclient_text, "大家好[表情3]");
		chat.findViewById(R.id.formclient_btsend).performClick();
		// The sender is the room JID with ME as its resource, and the packet ID names the kind.
		Message text = next(got);
		assertEquals(room + "@conference.localhost/" + ME, text.getFrom());
		assertEquals("Plain", text.getPacketID());
		assertEquals("大家好[表情3]", new JSONObject(text.getBody()).getString("Plain"));

		sendPhoto(chat);
		Message image = next(got);
		assertEquals("Image", image.getPacketID());
		// The image message points at the small copy of the uploaded picture, a path ending in
		// _small.png.
		assertTrue(new JSONObject(image.getBody()).getString("imgPath").endsWith("_small.png"));

		sendVoice(chat);
		assertEquals("Voice", next(got).getPacketID());
		// Own messages become bubbles too: text, image and voice make three.
		waitFor("three own bubbles", () -> bubbles(chat).getCount() == 3);

		// The files the peer's messages point to are put on the server first, so the client can
		// fetch them when the messages arrive: a picture, its small copy and the voice bytes.
		server.putFile("/upload/g1.png", png(600));
		server.putFile("/upload/g1_small.png", png(300));
		server.putFile("/upload/g1.amr", Recorder.VOICE);
		// A message without a time (as other clients send) is taken as it comes.
		muc.sendMessage(groupMessage(muc, "Plain", new JSONObject().put("Plain", "收到").toString()));
		muc.sendMessage(groupMessage(muc, "Image", body("imgPath", "upload/g1_small.png")));
		muc.sendMessage(groupMessage(muc, "Voice", body("voicePath", "upload/g1.amr")));
		// Positions 3 to 5 are the peer's messages, after ME's three.
		waitFor("the peer's three bubbles", () -> bubbles(chat).getCount() == 6);
		View answer = bubbles(chat).getView(3, null, null);
		assertEquals("收到", ((TextView) answer.findViewById(R.id.formclient_row_msg_l)).getText().toString());
		assertEquals(View.VISIBLE, bubbles(chat).getView(4, null, null).findViewById(R.id.formclient_row_msg_l_img).getVisibility());
		assertEquals(View.VISIBLE, bubbles(chat).getView(5, null, null).findViewById(R.id.formclient_row_msg_l_voice).getVisibility());
		// After the received voice message, the voice directory holds exactly one file.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Ifeilu/voice").list().length);

		// A group message while a one-to-one chat is open is notified.
		Robolectric.buildActivity(FriendClient.class, new Intent().putExtra("USERID", ME).putExtra("user", PEER + DOMAIN)
				.putExtra("name", PEER)).setup();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The one-to-one screen is in front and earlier notifications are cancelled, so only this
		// group message can raise notification 20001.
		muc.sendMessage(groupMessage(muc, "Plain", body("Plain", "开会")));
		waitFor("the notification", () -> notified(20001));
	}

	/**
	 * Builds a message addressed to the room, with the kind as its packet ID and the given body,
	 * following the same convention the sent messages are checked against above.
	 */
	private static Message groupMessage(MultiUserChat muc, String kind, String body) {
		Message message = muc.createMessage();
		message.setPacketID(kind);
		message.setBody(body);
		return message;
	}
}
