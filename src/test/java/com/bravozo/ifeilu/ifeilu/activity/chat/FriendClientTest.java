/*
 * Exercises one-to-one chat between the app, logged in as ME, and the plain XMPP client PEER, both
 * set up by ChatTestCase. PEER sends each message with its kind as the packet id and a JSON body.
 * An incoming message appears as a conversation row with an unread count and a notification, and
 * opening the row builds FriendClient from the intent the main screen started. Outgoing messages
 * are read back through a PacketCollector on PEER, and pictures and voices travel as files kept on
 * the local server.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;

/** One-to-one chat with the peer: text with emoji, pictures and voices, both ways. */
public class FriendClientTest extends ChatTestCase {

	@Test
	public void textWithEmojiArrivesCountedAndIsAnswered() throws Exception {
		// "[表情1]" is an emoji code. The bubble keeps the text as is but shows the code as one
		// ImageSpan.
		peerSends("Plain", body("Plain", "你好[表情1]"));
		// The row and its unread count "1" arrive asynchronously, hence the wait.
		waitFor("the conversation", () -> conversations() == 1 && "1".equals(text(conversation(0), R.id.history_magnum)));
		assertEquals(PEER + DOMAIN, text(conversation(0), R.id.history_JID));
		// Notification 20000 is posted for the unread message and is gone once the chat is opened.
		assertTrue(notified(20000));

		FriendClient chat = openChat();
		assertFalse(notified(20000));
		// Opening the chat resets the first history row's friend_msg to "0".
		assertEquals("0", DataBaseDataManager.getInstance(app).getAllHistory(ME).get(0).get("friend_msg"));
		waitFor("the bubble", () -> bubbles(chat).getCount() == 1);
		TextView bubble = (TextView) bubbles(chat).getView(0, null, null).findViewById(R.id.formclient_row_msg_l);
		assertEquals("你好[表情1]", bubble.getText().toString());
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

		// The collector is made before sending, so the reply cannot arrive unseen.
		PacketCollector got = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		type(chat, R.id.formclient_text, "好的");
		chat.findViewById(R.id.formclient_btsmile).performClick();
		// Idling runs the work posted by the smile button before the emoji grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView emoji = (GridView) chat.findViewById(R.id.phiz_1);
		// Item 1 of the first emoji grid appends "[表情2]" to the typed text.
		emoji.performItemClick(emoji.getAdapter().getView(1, null, emoji), 1, 1);
		chat.findViewById(R.id.formclient_btsend).performClick();
		Message reply = next(got);
		assertEquals("Plain", reply.getPacketID());
		// The text travels in the JSON body under the key "Plain", matching the packet id.
		assertEquals("好的[表情2]", new JSONObject(reply.getBody()).getString("Plain"));
		waitFor("both bubbles", () -> bubbles(chat).getCount() == 2);
	}

	@Test
	@Config(shadows = Recorder.class)
	public void picturesAndVoicesGoBothWays() throws Exception {
		// The server holds the full picture, 600 wide, and its small copy, 300 wide. The peer
		// sends only the small path.
		server.putFile("/upload/p1.png", png(600));
		server.putFile("/upload/p1_small.png", png(300));
		server.putFile("/upload/v1.amr", Recorder.VOICE);
		peerSends("Image", body("imgPath", "upload/p1_small.png"));
		peerSends("Voice", body("voicePath", "upload/v1.amr"));
		// Two unread messages give the count "2".
		waitFor("the conversation", () -> conversations() == 1 && "2".equals(text(conversation(0), R.id.history_magnum)));
		FriendClient chat = openChat();
		waitFor("two bubbles", () -> bubbles(chat).getCount() == 2);

		bubbles(chat).getView(0, null, null).findViewById(R.id.formclient_row_msg_l_ll).performClick();
		Intent picture = shadowOf(chat).getNextStartedActivity();
		// Tapping the picture bubble passes the small path to ShowPicActivity, whose image view
		// becomes visible once the full picture is loaded.
		assertEquals("upload/p1_small.png", picture.getStringExtra("picPath"));
		ShowPicActivity show = Robolectric.buildActivity(ShowPicActivity.class, picture).setup().get();
		waitFor("the full picture", () -> show.findViewById(R.id.show_pic_img).getVisibility() == View.VISIBLE);

		// The voice is the last chat row for this pair. Its chat_info is the local file the app
		// downloaded, which must match what the server served.
		Cursor voice = DataBaseDataManager.getInstance(app).getAllChatsByOneToOne(ME, PEER + DOMAIN, "chat");
		voice.moveToLast();
		String voicePath = voice.getString(voice.getColumnIndex("chat_info"));
		assertArrayEquals(Recorder.VOICE, Files.readAllBytes(new File(voicePath).toPath()));
		// The shadow player needs media info for this path before it can play it: a 6000 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voicePath), new ShadowMediaPlayer.MediaInfo(6000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener collects every player the app builds, so the first one can be
		// checked after the tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		bubbles(chat).getView(1, null, null).findViewById(R.id.formclient_row_msg_l_ll).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		PacketCollector got = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		sendPhoto(chat);
		Message image = next(got);
		assertEquals("Image", image.getPacketID());
		String small = new JSONObject(image.getBody()).getString("imgPath");
		// From the 1200-wide shot, the uploaded small picture is 300 wide and the full one, named
		// without "_small", is 600.
		assertTrue(small, small.endsWith("_small.png"));
		assertEquals(300, ImageIO.read(new URL(serverAddress() + small)).getWidth());
		assertEquals(600, ImageIO.read(new URL(serverAddress() + small.replace("_small", ""))).getWidth());

		sendVoice(chat);
		Message sent = next(got);
		assertEquals("Voice", sent.getPacketID());
		// Recorder writes VOICE into the output file when recording stops, so the uploaded voice
		// must be exactly those bytes.
		try (InputStream in = new URL(serverAddress() + new JSONObject(sent.getBody()).getString("voicePath")).openStream()) {
			assertArrayEquals(Recorder.VOICE, in.readAllBytes());
		}
	}

	@Test
	public void aPictureThatCantBeReadFailsAndIsNotSaved() throws Exception {
		peerSends("Plain", body("Plain", "你好"));
		waitFor("the conversation", () -> conversations() == 1);
		FriendClient chat = openChat();
		chat.findViewById(R.id.formclient_btattach).performClick();
		tap("相机");
		// the camera comes back without having written its picture, which decodes to nothing as on a phone
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor("the failure", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the last dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only the peer's one incoming message is stored; the failed picture left no row.
		assertEquals(1, DataBaseDataManager.getInstance(app).getAllChatsByOneToOne(ME, PEER + DOMAIN, "chat").getCount());
	}

	/** Opens the conversation with the peer from the list, as the user does. */
	private FriendClient openChat() {
		// Row 0 is the only conversation, the one with the peer.
		open(0);
		return Robolectric.buildActivity(FriendClient.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String serverAddress() {
		// Base URL of the local server; the paths in message bodies are relative to it.
		return "http://localhost:" + server.port() + "/";
	}
}
