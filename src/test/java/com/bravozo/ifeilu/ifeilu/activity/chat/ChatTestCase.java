package com.bravozo.ifeilu.ifeilu.activity.chat;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.MyConnextionListener;

/**
 * Base of the chat tests. The chat server (prosody with stubs/prosody/prosody.cfg.lua) runs, started here as the
 * README starts it when it isn't; the backend replacement runs and has made the users' chat accounts. The app is
 * logged in as ME on its main screen, with the XmppService it binds created as the system would and connected.
 * PEER is the other phone: a plain XMPP client that sends and reads what the app's chat sends.
 */
public abstract class ChatTestCase extends AppTestCase {
	protected static final String ME = "13800000001", PEER = "13800000002", DOMAIN = "@localhost";
	protected MainActivity main;
	protected ServiceController<XmppService> service;
	protected XMPPConnection peer;

	/** The phone's recorder: what it recorded is in the output file once it stops. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		static final byte[] VOICE = "#!AMR\n recorded".getBytes();

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			try {
				Files.write(new File(getOutputPath()).toPath(), VOICE);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The phone's media store, which takes in the file a camera is asked to write. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable("out", Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void connectChat() throws Exception {
		chatServer();
		startServer();
		main = Robolectric.buildActivity(MainActivity.class, login(ME, "abc123")).setup().get();
		service = Robolectric.buildService(XmppService.class).create();
		waitFor("the chat login", () -> XmppService.isConnection);
		peer = connect(PEER, "peer");
	}

	@After
	public void disconnectChat() throws Exception {
		if (peer != null)
			peer.disconnect();
		// As the app logs out: the closed connection then asks for no reconnection.
		IfeiluPreference.getInstance(app).putIsLogout(true);
		service.destroy();
		FriendClient.isShow = false;
		Field listener = MyConnextionListener.class.getDeclaredField("connectionListener");
		listener.setAccessible(true);
		listener.set(null, null);
	}

	/** Starts the chat server as the README does, unless it runs already. */
	private static void chatServer() throws Exception {
		if (listening())
			return;
		new File("/tmp/ifeilu-prosody").mkdirs();
		new ProcessBuilder("prosody", "--config", "stubs/prosody/prosody.cfg.lua", "-F").redirectErrorStream(true)
				.redirectOutput(new File("/tmp/ifeilu-prosody/prosody.log")).start();
		for (int i = 0; i < 100 && !listening(); i++)
			Thread.sleep(100);
	}

	private static boolean listening() {
		try (Socket socket = new Socket("localhost", 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A chat client of the phone's, logged in as the app logs in. */
	protected static XMPPConnection connect(String phone, String resource) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(phone, "123456", resource);
		return connection;
	}

	/** A message body as the app writes it: the content under its key, and the time. */
	protected static String body(String key, String value) throws Exception {
		return new JSONObject().put(key, value).put("time", new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss").format(new Date()))
				.toString();
	}

	/** A session of another phone's on the backend, as that phone's app holds it. */
	protected String session(String phone, String password) throws Exception {
		return new JSONObject(HttpDataManager.getInstance(app).appuserLogin(phone, password)).getString("data");
	}

	/** A new room's name. */
	protected static String newRoomName() {
		return "room" + Long.toString(System.currentTimeMillis(), 36);
	}

	/**
	 * The room the creator makes with the members (phones, comma separated), as it reaches the app: its invitation
	 * lists it, and opening it from the list joins it and shows RoomClient.
	 */
	protected RoomClient room(String creatorSession, String name, String members) throws Exception {
		HttpDataManager.getInstance(app).createRoom(creatorSession, name, members, "dev");
		waitFor("the room's row", () -> conversations() == 1);
		open(0);
		return Robolectric.buildActivity(RoomClient.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The peer sends the app a chat message of this kind ("Plain", "Image" or "Voice"), as the app's chat does. */
	protected void peerSends(String kind, String body) {
		Message message = new Message(ME + DOMAIN, Message.Type.chat);
		message.setPacketID(kind);
		message.setBody(body);
		peer.sendPacket(message);
	}

	/** The next message the collector gets, while the app's main looper runs. */
	protected static Message next(PacketCollector collector) throws InterruptedException {
		Message[] got = new Message[1];
		waitFor("a message", () -> (got[0] = (Message) collector.pollResult()) != null);
		return got[0];
	}

	/** The conversation list's row (the list's header comes first), as the list shows it. */
	protected View conversation(int row) {
		ListView list = (ListView) main.findViewById(R.id.history_list);
		return list.getAdapter().getView(row + 1, null, list);
	}

	protected int conversations() {
		return ((ListView) main.findViewById(R.id.history_list)).getAdapter().getCount() - 1;
	}

	/** Taps the conversation row, as the user does. */
	protected void open(int row) {
		ListView list = (ListView) main.findViewById(R.id.history_list);
		list.performItemClick(conversation(row), row + 1, row + 1);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The chat screen's bubbles, as its list shows them. */
	protected static ListAdapter bubbles(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Taps the button with this text in the dialog shown last. */
	protected static void tap(String text) {
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (((TextView) view).getText().toString().equals(text))
				view.performClick();
	}

	protected boolean notified(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
	}

	/** Takes a picture with the camera from the chat screen's attach button and sends it, as the user does. */
	protected static void sendPhoto(Activity chat) throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		chat.findViewById(R.id.formclient_btattach).performClick();
		tap("相机");
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		File shot = new File(Environment.getExternalStorageDirectory(), ".Ifeilu/c.png");
		shot.getParentFile().mkdirs();
		Files.write(shot.toPath(), png(1200));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Switches the chat screen to voice, then holds and releases its talk button, as the user does. */
	protected static void sendVoice(Activity chat) {
		chat.findViewById(R.id.formclient_voice).performClick();
		View talk = chat.findViewById(R.id.formclient_voice_btn);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A picture of this width, as a camera or an upload holds it. */
	protected static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
