/*
 * Group chat screen for the single room named by the roomJID extra. Each message the user sends is
 * first written to the local database by saveMsg, then sent over XMPP as a groupchat packet whose
 * body is JSON. Images and voice are uploaded over HTTP first, and onUploadDone sends only the
 * server path it gets back. The list is a cursor from RoomListLoader; it is restarted after each
 * local save and on "NewChat" broadcasts of type MultiChat. Background threads report back through
 * the handler with codes 10003, 10005, 40000 and 40001, so dialogs, toasts and the title change on
 * the main thread.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ChatAdapter;
import com.bravozo.ifeilu.ifeilu.bean.ChatMSG;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NotificationUtil;
import com.bravozo.ifeilu.ifeilu.util.SoundMeter;
import com.bravozo.ifeilu.ifeilu.util.UploadUtil;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群聊界面：与 FriendClient 同一布局，消息发往聊天室 roomJID
 */
@SuppressLint("SimpleDateFormat")
public class RoomClient extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, UploadUtil.OnUploadProcessListener {

	/**
	 * 表情图片与名称，下标一一对应；聊天、同事圈把消息中的名称换成图片
	 */
	public static int[] emoji1icon = {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007,
			R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015,
			R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023,
			R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031,
			R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039,
			R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047,
			R.drawable.f048, R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055,
			R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063,
			R.drawable.f064, R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071,
			R.drawable.f072, R.drawable.f073, R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079,
			R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087,
			R.drawable.f088, R.drawable.f089, R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094, R.drawable.f095,
			R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099, R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103,
			R.drawable.f104, R.drawable.f105, R.drawable.f106, R.drawable.f107, R.drawable.f108, R.drawable.f109, R.drawable.f110, R.drawable.f111,
			R.drawable.f112, R.drawable.f113, R.drawable.f114, R.drawable.f115, R.drawable.f116, R.drawable.f117, R.drawable.f118, R.drawable.f119
	};
	/**
	 * Filled from emoji1icon's length, so name i pairs with icon i and carries the number i+1. For
	 * example, index 0 gets "[表情1]" and f000.
	 */
	public static List<String> emoji1name = new ArrayList<String>();
	static {
		for (int i = 0; i < emoji1icon.length; i++) {
			emoji1name.add("[表情" + (i + 1) + "]");
		}
	}

	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_CAMERA_IMAGE = 2;
	private static final int ROOM_SETTING = 3;
	/**
	 * Holds the two PNG copies made for each picture sent.
	 */
	private static final String PHOTO_DIR = Environment.getExternalStorageDirectory() + "/.Ifeilu/photo/";
	/**
	 * Fixed file the camera writes into; each capture overwrites the one before.
	 */
	private static final String CAMERA_PATH = Environment.getExternalStorageDirectory() + "/.Ifeilu/c.png";

	private DataBaseDataManager dataBaseDataManager;
	private String pUSERID;
	private String roomName;
	private String roomJID;
	private TextView formclient_Title_tv;
	private XListView listview;
	private ChatAdapter adapter;
	private EditText msgText;
	private Button btsend;
	private Button formclient_voice;
	private Button formclient_voice_btn;
	private LinearLayout formclient_main;
	private RelativeLayout formclient_viewpager_rl;
	private RelativeLayout formclient_emp;
	private ImageView volume;
	/**
	 * One page-indicator dot per emoji page, matching the six page layouts in initEmoji.
	 */
	private ImageView[] tips = new ImageView[6];
	private InputMethodManager imm;
	private SoundMeter meter = new SoundMeter();
	/**
	 * Path of the recording in progress: set on press, used on release.
	 */
	private String voicepath = "";
	private ProgressDialog proDialog;
	/**
	 * Height of the main area while the emoji panel is open. Example: a 1920 px tall screen gives
	 * 1056 px.
	 */
	private int mHeight;
	private MyBroadcastReciver broadcastReciver;

	/**
	 * Runs on the main thread. Worker threads and failing sends post codes here instead of
	 * touching views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10003:// 图片已保存：刷新并上传大图
				if (proDialog != null) {
					proDialog.dismiss();
				}
				// The reload comes first so the saved small image appears; then the large file,
				// whose path the worker put in the message bundle, is uploaded.
				getSupportLoaderManager().restartLoader(0, null, RoomClient.this);
				update(msg.getData().getString("bpath"));
				break;
			case 10005:
				// Non-cancelable dialog, dismissed only by code 10003 or 40001.
				proDialog = ProgressDialog.show(RoomClient.this, null, "图片发送中...请稍候...", true, false);
				break;
			case 40000:// 连接状态变化
				// Also sent after room settings return, to show a room name that may have been
				// changed.
				formclient_Title_tv.setText(XmppService.isConnection ? roomName : "连接断开");
				break;
			case 40001:
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Toast.makeText(RoomClient.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formclient);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		pUSERID = getIntent().getStringExtra("USERID");
		roomName = getIntent().getStringExtra("roomName");
		roomJID = getIntent().getStringExtra("roomJID");
		formclient_Title_tv = (TextView) findViewById(R.id.formclient_Title_tv);
		formclient_Title_tv.setText(roomName);
		// setMSGNUM is called for this room and user, and notification 20001 is cancelled, both on
		// entry and again in onPause.
		dataBaseDataManager.setMSGNUM(roomJID, pUSERID);
		NotificationUtil.cancelMSG(this, 20001);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NewChat");
		intentFilter.addAction("Connection");
		broadcastReciver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy, so broadcasts still arrive while the
		// screen is paused.
		registerReceiver(broadcastReciver, intentFilter);

		// 表情面板打开时主界面缩到屏幕高度的 55%
		mHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.55);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		initEmoji();
		// Loader id 0 is the only loader; every later refresh calls restartLoader(0) to read the
		// database again.
		getSupportLoaderManager().initLoader(0, null, this);
		getMembers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen always comes back with the emoji panel closed and the main area at full
		// height.
		showEmoji(false);
		MobclickAgent.onPageStart("群聊");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		// The lock screen opens only when a session exists, a password is stored for the current
		// user, and the lock flag is set. The flag is cleared in every case, so one set flag shows
		// the lock at most once.
		if (mPreference.containSession() && mPreference.containsPassword(mPreference.getCurrentUser())) {
			if (mPreference.getIsLock()) {
				startActivity(new Intent(this, LockerActivity.class));
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		// Repeated on leaving so that messages which arrived while the screen was open are handled
		// the same way.
		dataBaseDataManager.setMSGNUM(roomJID, pUSERID);
		NotificationUtil.cancelMSG(this, 20001);
		super.onPause();
		MobclickAgent.onPageEnd("群聊");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReciver);
		super.onDestroy();
	}

	private void init() {
		findViewById(R.id.formclient_back_tv).setOnClickListener(this);
		findViewById(R.id.formclient_more_tv).setOnClickListener(this);
		findViewById(R.id.formclient_btsmile).setOnClickListener(this);
		findViewById(R.id.formclient_btattach).setOnClickListener(this);
		formclient_main = (LinearLayout) findViewById(R.id.formclient_main);
		formclient_viewpager_rl = (RelativeLayout) findViewById(R.id.formclient_viewpager_rl);
		formclient_emp = (RelativeLayout) findViewById(R.id.formclient_emp);
		volume = (ImageView) findViewById(R.id.volume);
		btsend = (Button) findViewById(R.id.formclient_btsend);
		btsend.setOnClickListener(this);
		formclient_voice = (Button) findViewById(R.id.formclient_voice);
		formclient_voice.setOnClickListener(this);
		formclient_voice_btn = (Button) findViewById(R.id.formclient_voice_btn);
		formclient_voice_btn.setOnTouchListener(voiceTouchListener);

		listview = (XListView) findViewById(R.id.formclient_listview);
		// Paging is off: the list shows every row the loader returns and always scrolls to the
		// newest.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setTranscriptMode(XListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new ChatAdapter(this, null);
		listview.setAdapter(adapter);

		msgText = (EditText) findViewById(R.id.formclient_text);
		msgText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showEmoji(false);
				return false;
			}
		});
		msgText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is visible only while the field holds text.
				btsend.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 显示或隐藏表情面板；显示时主界面缩短让出面板的位置
	 */
	private void showEmoji(boolean show) {
		formclient_viewpager_rl.setVisibility(show ? View.VISIBLE : View.GONE);
		// New layout params resize the main area: full width, and either mHeight or full height.
		formclient_main.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				show ? mHeight : RelativeLayout.LayoutParams.MATCH_PARENT));
		if (show) {
			// Only opening the panel hides the keyboard, so the keyboard cannot cover the panel;
			// closing it leaves the keyboard as it is.
			imm.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
		}
	}

	@SuppressLint("InflateParams")
	private void initEmoji() {
		int[] pages = { R.layout.page_1, R.layout.page_2, R.layout.page_3, R.layout.page_4, R.layout.page_5,
				R.layout.page_6 };
		int[] grids = { R.id.phiz_1, R.id.phiz_2, R.id.phiz_3, R.id.phiz_4, R.id.phiz_5, R.id.phiz_6 };
		int[] tipIds = { R.id.formclient_tip1, R.id.formclient_tip2, R.id.formclient_tip3, R.id.formclient_tip4,
				R.id.formclient_tip5, R.id.formclient_tip6 };
		final ArrayList<View> pageViews = new ArrayList<View>();
		// 每页 20 个表情，最后一格为删除
		for (int k = 0; k < pages.length; k++) {
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			// Page k takes icons and names k*20 to k*20+19; for example k=1 gets 20 to 39. Six
			// pages of 20 use exactly the 120 icons, so another page would need 20 more icons or
			// this index would run past the array.
			for (int i = k * 20; i < k * 20 + 20; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("emoji", emoji1icon[i]);
				map.put("emoji_tv", emoji1name.get(i));
				list.add(map);
			}
			HashMap<String, Object> del = new HashMap<String, Object>();
			del.put("emoji", R.drawable.del_button_smile);
			del.put("emoji_tv", "删除");
			list.add(del);
			View page = getLayoutInflater().inflate(pages[k], null);
			GridView grid = (GridView) page.findViewById(grids[k]);
			grid.setAdapter(new SimpleAdapter(this, list, R.layout.emoji_item, new String[] { "emoji", "emoji_tv" },
					new int[] { R.id.emoji, R.id.emoji_tv }));
			grid.setOnItemClickListener(emojiClickListener);
			pageViews.add(page);
			// The dots are in the activity layout rather than the page, so they are found on the
			// activity. Only the first starts white.
			tips[k] = (ImageView) findViewById(tipIds[k]);
			tips[k].setBackgroundResource(k == 0 ? R.drawable.dot_white : R.drawable.dot_black);
		}
		ViewPager viewpager = (ViewPager) findViewById(R.id.formclient_viewpager);
		viewpager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Page views are built once and reused. instantiateItem only attaches the stored
				// view, and isViewFromObject compares by identity.
				container.addView(pageViews.get(position), 0);
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pageViews.get(position));
			}
		});
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Exactly one dot, the selected page's, is white.
				for (int i = 0; i < tips.length; i++) {
					tips[i].setBackgroundResource(i == position ? R.drawable.dot_white : R.drawable.dot_black);
				}
			}
		});
	}

	private AdapterView.OnItemClickListener emojiClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String emoji_tv = ((TextView) view.findViewById(R.id.emoji_tv)).getText().toString();
			// The delete cell is recognised by its label and sends a DEL key-down to the input
			// field, deleting backwards as the keyboard would.
			if ("删除".equals(emoji_tv)) {
				msgText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			} else if (emoji1name.contains(emoji_tv)) {
				// 表情以名称文字发送，输入框中用图片显示
				SpannableString spannableString = new SpannableString(emoji_tv);
				// The span covers the whole name, so the text that is sent is the plain name while
				// the field shows the icon. indexOf maps the name back to its icon: "[表情3]" is
				// index 2, so f002.
				spannableString.setSpan(new ImageSpan(RoomClient.this, emoji1icon[emoji1name.indexOf(emoji_tv)]), 0,
						emoji_tv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				msgText.append(spannableString);
			}
		}
	};

	private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While disconnected, every touch only shows a warning. A recording already running is
			// stopped on release and is not sent.
			if (!XmppService.isConnection) {
				if (event.getAction() == MotionEvent.ACTION_UP && formclient_emp.isShown()) {
					meter.stop();
					formclient_emp.setVisibility(View.GONE);
				}
				Toast.makeText(RoomClient.this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each press records to a new file named with the user id and the current
				// milliseconds.
				voicepath = Environment.getExternalStorageDirectory() + "/.Ifeilu/voice/" + pUSERID + "_"
						+ System.currentTimeMillis() + ".amr";
				meter.start(voicepath);
				formclient_emp.setVisibility(View.VISIBLE);
				// Starts the 200 ms volume polling loop, which ends by itself once the overlay is
				// hidden.
				updateMicStatus();
				break;
			case MotionEvent.ACTION_UP:
				meter.stop();
				formclient_emp.setVisibility(View.GONE);
				// 松开时在按钮上方 200 像素以外则取消发送
				if (event.getY() < -200) {
					Toast.makeText(RoomClient.this, "取消发送", Toast.LENGTH_SHORT).show();
				} else {
					// Body and info are both the local path. The server path is sent to the room
					// later, in onUploadDone.
					saveMsg("Voice", voicepath, voicepath);
					getSupportLoaderManager().restartLoader(0, null, RoomClient.this);
					update(voicepath);
				}
				break;
			default:
				// Moves and other actions update the overlay: above -200 px it shows the cancel
				// image and hides the volume icon.
				boolean cancel = event.getY() < -200;
				volume.setVisibility(cancel ? View.GONE : View.VISIBLE);
				formclient_emp.setBackgroundResource(cancel ? R.drawable.bg_im_sound10 : R.drawable.bg_im_sound9);
				break;
			}
			// Consuming every event keeps the whole gesture on this button.
			return true;
		}
	};

	private Runnable mUpdateMicStatusTimer = new Runnable() {
		@Override
		public void run() {
			updateMicStatus();
		}
	};

	/**
	 * 录音时每 200 毫秒按音量显示 amp1..amp7
	 */
	private void updateMicStatus() {
		if (formclient_emp.isShown()) {
			int[] amps = { R.drawable.amp1, R.drawable.amp2, R.drawable.amp3, R.drawable.amp4, R.drawable.amp5,
					R.drawable.amp6, R.drawable.amp7 };
			// Worked example: amplitude 6000 gives ratio 10, 20 dB, index 20/5-1=3, so amp4.
			// Amplitude 60000 gives 40 dB and index 7, clamped to 6, so amp7. Anything under 1200
			// gives ratio 1 or less, 0 dB, and amp1.
			int ratio = (int) meter.getAmplitude() / 600;
			int db = ratio > 1 ? (int) (20 * Math.log10(ratio)) : 0;
			volume.setImageResource(amps[Math.min(Math.max(db / 5 - 1, 0), 6)]);
			// Reschedules itself. The loop stops once formclient_emp is hidden on release.
			handler.postDelayed(mUpdateMicStatusTimer, 200);
		}
	}

	/**
	 * 先把自己发的消息存到本地
	 */
	private void saveMsg(String msgtype, String body, String info) {
		ChatMSG chatMSG = new ChatMSG();
		chatMSG.from = pUSERID;
		chatMSG.to = roomJID;
		chatMSG.body = body;
		chatMSG.info = info;
		// Stored as groupchat, the type RoomListLoader filters on, so the message shows up at the
		// next reload.
		chatMSG.type = "groupchat";
		chatMSG.msgtype = msgtype;
		chatMSG.user = pUSERID;
		chatMSG.time = System.currentTimeMillis();
		dataBaseDataManager.saveChats(chatMSG, true, IfeiluPreference.getInstance(this).getCompany(pUSERID), pUSERID);
	}

	/**
	 * 向聊天室发送消息；body 为 JSON，带 MultiChatTools 需要的 time，packetID 标明类型
	 */
	private void sendToRoom(String type, String key, String value, String extra) {
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss").format(new Date());
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(roomJID,
					org.jivesoftware.smack.packet.Message.Type.groupchat);
			// JSONObject.quote escapes the value, and extra must begin with a comma. Example: key
			// Plain, value hi and an empty extra give {"Plain":"hi","time":"..."}.
			message.setBody("{\"" + key + "\":" + JSONObject.quote(value) + extra + ",\"time\":\"" + time + "\"}");
			// The packet ID carries the message type (Plain, Image or Voice) rather than a unique
			// id.
			message.setPacketID(type);
			XmppTool.getConnection().sendPacket(message);
		} catch (Exception e) {
			e.printStackTrace();
			// The failure toast goes through the handler, because this also runs from worker code.
			handler.sendEmptyMessage(40001);
		}
	}

	/**
	 * 上传图片或语音，结果在 onUploadDone
	 */
	private void update(String path) {
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", IfeiluPreference.getInstance(this).getSessionId());
		// Large images and voice files both go to this endpoint, with the session id as the only
		// form field.
		uploadUtil.uploadFile(path, HttpDataManager.getInstance(this).getDomainServerAddr()
				+ "/ifeilu-api/commInterface/saveIMImage", params);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			JSONObject jsonObject = new JSONObject(message);
			if (jsonObject.getBoolean("success")) {
				String requespath = jsonObject.getString("data");
				// The kind is taken from the returned path: a .png path is sent as an image and
				// anything else as voice. The server path therefore has to keep its extension.
				if (requespath.endsWith(".png")) {
					sendToRoom("Image", "imgPath", requespath, "");
				} else {
					// The extra text adds a timeLen field with the fixed value "6".
					sendToRoom("Voice", "voicePath", requespath, ",\"timeLen\":\"6\"");
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on an unsuccessful response, a parse error or a null message; each ends in the
		// failure toast.
		handler.sendEmptyMessage(40001);
	}

	@Override
	public void onUploadProcess(int curLen) {
	}

	@Override
	public void initUpload(int fileSize) {
	}

	/**
	 * 从服务器取成员列表存到本地，聊天室设置据此得到自己的角色和人数
	 */
	private void getMembers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					IfeiluPreference mPreference = IfeiluPreference.getInstance(RoomClient.this);
					String result = HttpDataManager.getInstance(RoomClient.this).getRoomMembers(
							mPreference.getSessionId(), roomJID.split("@")[0],
							Integer.valueOf(mPreference.getCompany(pUSERID)));
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						dataBaseDataManager.setRoomMember(roomJID, json.getString("data"), pUSERID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.formclient_back_tv:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.formclient_more_tv:
			Intent intent = new Intent(this, RoomSettingActivity.class);
			intent.putExtra("roomJID", roomJID);
			// Role and member count are read from the local member data that getMembers stores.
			intent.putExtra("role", dataBaseDataManager.getRoomRole(roomJID));
			intent.putExtra("membersNum", dataBaseDataManager.getRoomMemberNum(roomJID));
			startActivityForResult(intent, ROOM_SETTING);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.formclient_voice:
			// 在文字输入与按住说话之间切换
			boolean toVoice = !formclient_voice_btn.isShown();
			formclient_voice.setBackgroundResource(toVoice ? R.drawable.keyboard_btn : R.drawable.voice_btn);
			formclient_voice_btn.setVisibility(toVoice ? View.VISIBLE : View.GONE);
			msgText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
			imm.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
			showEmoji(false);
			break;
		case R.id.formclient_btsmile:
			if (formclient_voice_btn.isShown()) {
				formclient_voice.setBackgroundResource(R.drawable.voice_btn);
				formclient_voice_btn.setVisibility(View.GONE);
				msgText.setVisibility(View.VISIBLE);
			}
			// Toggles the panel, first switching out of voice mode so the text field is visible.
			showEmoji(!formclient_viewpager_rl.isShown());
			break;
		case R.id.formclient_btattach:
			if (!XmppService.isConnection) {
				Toast.makeText(this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
				break;
			}
			final MyDialog.Builder mybuilder = new MyDialog.Builder(this);
			// These are static fields, so the values stay set for later dialogs as well.
			MyDialog.buttonMinWidth = 300;
			MyDialog.buttonMinHeight = 50;
			mybuilder.addButton("从相册选取", 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
					mybuilder.dismiss();
				}
			}).addButton("相机", 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The camera writes to the fixed CAMERA_PATH, so onActivityResult reads that
					// file instead of the returned intent.
					new File(CAMERA_PATH).getParentFile().mkdirs();
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CAMERA_PATH)));
					startActivityForResult(camera, RESULT_CAMERA_IMAGE);
					mybuilder.dismiss();
				}
			}).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
					.setDialogGravity(Gravity.BOTTOM, true, false).show();
			break;
		case R.id.formclient_btsend:
			if (!XmppService.isConnection) {
				Toast.makeText(this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
				break;
			}
			String msg = msgText.getText().toString();
			if (msg.length() > 0) {
				saveMsg("Plain", msg, null);
				sendToRoom("Plain", "Plain", msg, "");
			} else {
				Toast.makeText(this, "请输入信息", Toast.LENGTH_SHORT).show();
			}
			// The field is cleared and the list reloaded even when nothing was sent.
			msgText.setText("");
			getSupportLoaderManager().restartLoader(0, null, this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ROOM_SETTING) {
			// 聊天室已删除或已退出则关闭；否则主题和记录可能已改，重新读取
			if (data != null && data.getBooleanExtra("isDel", false)) {
				finish();
				return;
			}
			String subject = dataBaseDataManager.getRoomSubject(roomJID);
			if (subject != null && !"".equals(subject)) {
				roomName = subject;
			}
			handler.sendEmptyMessage(40000);
			getSupportLoaderManager().restartLoader(0, null, this);
		} else if (resultCode == RESULT_OK && (requestCode == RESULT_CAMERA_IMAGE || data != null)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(10005);
					// 本地显示 300 像素宽的小图，上传 600 像素宽的大图
					long now = System.currentTimeMillis();
					String spath = PHOTO_DIR + pUSERID + "_" + now + "_small.png";
					String bpath = PHOTO_DIR + pUSERID + "_" + now + ".png";
					try {
						String picturePath = CAMERA_PATH;
						if (requestCode == RESULT_LOAD_IMAGE) {
							Cursor cursor = getContentResolver().query(data.getData(),
									new String[] { MediaStore.Images.Media.DATA }, null, null, null);
							try {
								cursor.moveToFirst();
								picturePath = cursor.getString(0);
							} finally {
								cursor.close();
							}
						}
						new File(PHOTO_DIR).mkdirs();
						// decodeFile returns null for an unreadable file. comp then throws, and
						// the catch reports a failure.
						Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
						FileOutputStream sos = new FileOutputStream(spath);
						try {
							comp(bitmap, 300).compress(Bitmap.CompressFormat.PNG, 100, sos);
						} finally {
							sos.close();
						}
						FileOutputStream bos = new FileOutputStream(bpath);
						try {
							comp(bitmap, 600).compress(Bitmap.CompressFormat.PNG, 100, bos);
						} finally {
							bos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(40001);
						return;
					}
					// Saved only after both files are written. The small file is the body shown in
					// the list; the large one is kept as info and uploaded.
					saveMsg("Image", spath, bpath);
					Message msg = handler.obtainMessage(10003);
					msg.getData().putString("bpath", bpath);
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * 按比例缩到给定宽度，不比它宽的图原样返回
	 */
	private Bitmap comp(Bitmap image, float width) {
		if (image.getWidth() > width) {
			Matrix matrix = new Matrix();
			// Scaling both axes by the same factor keeps the aspect ratio: 1200x900 at width 600
			// scales by 0.5 to 600x450.
			matrix.postScale(width / image.getWidth(), width / image.getWidth());
			image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		}
		return image;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new RoomListLoader(this, pUSERID, roomJID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Cursor old = adapter.swapCursor(c);
		// The old cursor is closed only if it differs from the new one, so a cursor that is
		// delivered again is not closed while still in use.
		if (old != null && old != c) {
			old.close();
		}
		listview.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter releases its cursor when the loader's data is reset.
		adapter.swapCursor(null);
	}

	/**
	 * 读取本聊天室的全部群聊记录
	 */
	public static class RoomListLoader extends AsyncTaskLoader<Cursor> {
		private String pUSERID;
		private String roomJID;

		public RoomListLoader(Context context, String pUSERID, String roomJID) {
			super(context);
			this.pUSERID = pUSERID;
			this.roomJID = roomJID;
		}

		@Override
		protected void onStartLoading() {
			// Nothing is cached: every start, including a return to the screen, runs the query
			// again.
			forceLoad();
		}

		@Override
		public Cursor loadInBackground() {
			// Reuses the one-to-one query with the groupchat type, the type saveMsg stores.
			return DataBaseDataManager.getInstance(getContext()).getAllChatsByOneToOne(pUSERID, roomJID, "groupchat");
		}
	}

	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("NewChat".equals(intent.getAction())) {
				// Only group messages trigger a reload, and a group message from any room reloads
				// this list.
				if ("MultiChat".equals(intent.getStringExtra("ChatType"))) {
					getSupportLoaderManager().restartLoader(0, null, RoomClient.this);
				}
			} else {
				// The only other registered action is "Connection", which refreshes the title.
				handler.sendEmptyMessage(40000);
			}
		}
	}
}
