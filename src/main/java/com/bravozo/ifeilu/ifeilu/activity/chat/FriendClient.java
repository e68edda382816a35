/*
 * Runs a one-to-one chat screen between the current user and one peer. It loads their stored
 * conversation through a cursor loader, and lets the user send text with inline emoji,
 * hold-to-record voice clips, and gallery or camera photos. Each outgoing message is saved through
 * the database manager before it goes out, and the loader is restarted so the list re-queries and
 * shows the new row. Text is sent at once as an XMPP message with a JSON body. Images and voice
 * are first uploaded over HTTP, and only become XMPP messages in onUploadDone after the server
 * reports success. A main-thread Handler with numeric codes carries UI changes from worker threads
 * and broadcasts, and the static isShow and showName fields expose which chat is in the
 * foreground.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.bravozo.ifeilu.ifeilu.util.backVcf.FileUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the chat Activity, as the loader callback for the conversation cursor, as the click
 * listener for the toolbar buttons, and as the upload listener for image and voice files.
 */
@SuppressLint("SimpleDateFormat")
public class FriendClient extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, UploadUtil.OnUploadProcessListener {

    /**
     * Shared database manager instance used to save, count and delete chats and to back the list
     * loader.
     */
    private DataBaseDataManager dataBaseDataManager;
    /**
     * Id of the signed-in user, taken from the "USERID" extra; used as the sender, as the owner of
     * saved rows and as the prefix of recorded and captured file names.
     */
    private String pUSERID;
    /**
     * Peer address from the "user" extra; the XMPP chat is created with it and every saved row
     * uses it as the recipient.
     */
    private String user;
    /**
     * Display name from the "name" extra; shown as the title and restored there when the
     * connection comes back.
     */
    private String name;
    private Button formclient_back_tv;
    private Button formclient_btsmile;
    private RelativeLayout formclient_emp;
    private ImageView volume;
    /**
     * Request codes passed to startActivityForResult and checked again in onActivityResult to tell
     * a gallery pick (1) from a camera shot (2).
     */
    private int RESULT_LOAD_IMAGE = 1;
    private int RESULT_CAMERA_IMAGE = 2;
    /**
     * Progress dialog created by handler code 10005; it stays null until the first image is sent,
     * hence the null checks before dismiss.
     */
    private ProgressDialog proDialog;
    /**
     * Path of the clip being recorded; set on finger down and read on finger up, so one press
     * always pairs with one file.
     */
    private String voicepath = "";
    private ChatManager cm;
    private Chat newchat;
    /**
     * Static flags: true and the peer's name while this screen is resumed, false and "" after
     * onPause.
     */
    public static Boolean isShow = false;
    public static String showName = "";
    private TextView formclient_more_tv;
    private LinearLayout formclient_main;
    /**
     * Height in pixels that the main layout is pinned to while the emoji panel is open; starts at
     * 55% of the screen and is re-measured by code 19999.
     */
    private int mHeight;

    /**
     * Main-thread handler so worker threads and the receiver can change views. 10001 hides the
     * emoji panel, 10003 reloads and uploads a saved image, 10005 shows the sending dialog, 19999
     * measures the layout, 20000 pins the layout height, 20001 releases it, 40000 refreshes the
     * title from the connection flag, 40001 reports a send failure and 40002 reports an unusable
     * SD card.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    formclient_viewpager_rl.setVisibility(View.GONE);
                    break;
                case 10003:
                    //更新界面
                    String bpath = msg.getData().getString("bpath");
                    // The list is reloaded before the upload starts, so the image row, already
                    // saved by the worker thread, appears without waiting for the network.
                    getSupportLoaderManager().restartLoader(0, null, FriendClient.this);
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    update(bpath);
                    break;
                case 10005:
                    // Built here rather than on the image thread, because a dialog must be created
                    // on the main thread.
                    proDialog = ProgressDialog.show(FriendClient.this, null, "图片发送中...请稍候...", true, false);
                    break;
                case 19999:
                    Rect frame = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    int statusBarHeight = frame.top;
                    Rect r1 = new Rect();
                    formclient_main.getGlobalVisibleRect(r1);
                    // Main layout's visible bottom minus the status bar top; for example a bottom
                    // edge at 1200 px with the status bar ending at 50 px gives mHeight = 1150.
                    // Code 19999 is posted 500 ms after the text field is touched.
                    mHeight = (r1.bottom) - statusBarHeight;
                    break;
                case 20000:
                    // Fixes the main layout to mHeight pixels, leaving the rest of the window for
                    // the emoji panel.
                    RelativeLayout.LayoutParams Scrollparams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, mHeight);
                    formclient_main.setLayoutParams(Scrollparams);
                    break;
                case 20001:
                    // Lets the main layout fill its parent again, undoing code 20000.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    formclient_main.setLayoutParams(params);
                    break;
                case 40000://连接状态变化
                    // Both the "Closed" and the "Successful" broadcast post this same code, so the
                    // title is chosen by reading the live XmppService.isConnection flag at
                    // handling time.
                    if (XmppService.isConnection) {
                        formclient_Title_tv.setText(name);
                    } else {
                        formclient_Title_tv.setText("连接断开");
                    }
                    break;
                case 40001:
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    Toast.makeText(FriendClient.this, "发送失败", Toast.LENGTH_SHORT).show();
                    break;
                case 40002:
                    Toast.makeText(FriendClient.this, "SD卡不可用!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    private XListView listview;
    private ChatAdapter adapter;
    private Button btsend;
    private Button btattach;
    private EditText msgText;
    private TextView formclient_Title_tv;
    private Button formclient_voice;
    private Button formclient_voice_btn;
    private ViewPager formclient_viewpager;
    private GridView gridView1;
    private GridView gridView2;
    private GridView gridView3;
    private GridView gridView4;
    private GridView gridView5;
    private GridView gridView6;
    private ArrayList<View> pageViews;
    private ImageView[] tips;
    private InputMethodManager imm;
    private RelativeLayout formclient_viewpager_rl;
    private SoundMeter meter = null;
    private ArrayList<HashMap<String, Object>> emoji1 = new ArrayList<HashMap<String, Object>>();

    private ArrayList<HashMap<String, Object>> emoji2 = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> emoji3 = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> emoji4 = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> emoji5 = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> emoji6 = new ArrayList<HashMap<String, Object>>();
    private MyBroadcastReciver broadcastReciver = null;

    /**
     * Reads the three intent extras, marks this peer's messages and notification as seen,
     * subscribes to new-chat and connection broadcasts, and then builds the views. The receiver
     * registered here is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formclient);
        dataBaseDataManager = DataBaseDataManager.getInstance(this);
        pUSERID = this.getIntent().getStringExtra("USERID");
        user = this.getIntent().getStringExtra("user");
        name = this.getIntent().getStringExtra("name");
        formclient_Title_tv = (TextView) findViewById(R.id.formclient_Title_tv);
        formclient_Title_tv.setText(name);

        // The same pair of calls runs again in onPause, so the message count for this peer under
        // the current user is reset both on entry and on leaving, and notification id 20000 is
        // cleared both times.
        dataBaseDataManager.setMSGNUM(user, IfeiluPreference.getInstance(this).getCurrentUser());
        NotificationUtil.cancelMSG(this, 20000);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NewChat");
        intentFilter.addAction("Connection");

        broadcastReciver = new MyBroadcastReciver();
        this.registerReceiver(broadcastReciver, intentFilter);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Default panel height before any measurement: a 1920 px tall display gives (int)(1920 ×
        // 0.55) = 1056.
        mHeight = (int) (dm.heightPixels * 0.55);
        init();
    }

    /**
     * Clears the foreground flags so code elsewhere no longer treats this chat as open, and closes
     * the analytics page opened in onResume.
     */
    @Override
    protected void onPause() {
        dataBaseDataManager.setMSGNUM(user, IfeiluPreference.getInstance(this).getCurrentUser());
        NotificationUtil.cancelMSG(this, 20000);
        super.onPause();
        isShow = false;
        showName = "";
        MobclickAgent.onPageEnd("单聊");
        MobclickAgent.onPause(this);
    }

    /**
     * Each return to this screen starts with the emoji panel hidden and the layout at full height.
     */
    @Override
    protected void onResume() {
        formclient_viewpager_rl.setVisibility(View.GONE);
        handler.sendEmptyMessage(20001);
        super.onResume();
        isShow = true;
        showName = name;
        MobclickAgent.onPageStart("单聊");
        MobclickAgent.onResume(this);
        IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
        String phone = mPreference.getCurrentUser();
        // If a session and a stored password exist for the current user and the lock flag is set,
        // the lock screen opens once and the flag is cleared. Without a session or password the
        // flag is cleared anyway, so a stale lock cannot fire later.
        if (mPreference.containSession() && mPreference.containsPassword(phone)) {
            if (mPreference.getIsLock()) {
                Intent lockerIntent = new Intent(this, LockerActivity.class);
                startActivity(lockerIntent);
                mPreference.putIsLock(false);
            }
        } else {
            mPreference.putIsLock(false);
        }
    }

    @Override
    public void onDestroy() {
        // Guarded because the receiver field is null only if onCreate never reached registration.
        if (broadcastReciver != null) {
            unregisterReceiver(broadcastReciver);
        }
        super.onDestroy();
    }

    /**
     * Wires all the views. initEmoji must run before the voice button handler can fire, because it
     * looks up formclient_emp and volume, which that handler uses. The XMPP chat is created from
     * XmppTool's current connection, so a connection object must already exist when this screen
     * opens.
     */
    private void init() {
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        formclient_back_tv = (Button) findViewById(R.id.formclient_back_tv);
        formclient_back_tv.setOnClickListener(this);

        formclient_more_tv = (Button) findViewById(R.id.formclient_more_tv);
        formclient_more_tv.setOnClickListener(this);
        initEmoji();
        formclient_main = (LinearLayout) findViewById(R.id.formclient_main);
        formclient_viewpager_rl = (RelativeLayout) findViewById(R.id.formclient_viewpager_rl);

        listview = (XListView) findViewById(R.id.formclient_listview);
        listview.setPullLoadEnable(false);// 关闭上拉刷新
        listview.setPullRefreshEnable(false);// 关闭下拉刷新
        // Always-scroll transcript mode keeps the newest row in view each time the loader swaps in
        // a new cursor.
        listview.setTranscriptMode(XListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listview.setScrollingCacheEnabled(false);// 关闭快速滑动时半透明
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll gesture closes the emoji panel, restores full height and hides the
                // keyboard, so the list gets the whole screen back.
                if (formclient_viewpager_rl.isShown()) {
                    formclient_viewpager_rl.setAnimation(AnimationUtils.loadAnimation(FriendClient.this, R.anim.dialer_hide));
                    formclient_viewpager_rl.setVisibility(View.GONE);
                }
                handler.sendEmptyMessage(20001);
                imm.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Both pull actions are disabled above; onRefresh stops at once in case it fires, and
        // onLoadMore does nothing.
        listview.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                listview.stopRefresh();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // The adapter starts with no cursor; onLoadFinished supplies one after the first query.
        adapter = new ChatAdapter(this, null);
        listview.setAdapter(adapter);

        // Loader id 0 is the same id that every restartLoader call in this class reuses, so each
        // call re-runs this one query.
        getSupportLoaderManager().initLoader(0, null, this);
        msgText = (EditText) findViewById(R.id.formclient_text);
        // On touch the emoji panel is hidden at once. A worker thread then waits 500 ms so the
        // keyboard can settle, and posts 19999 followed by 20001; the handler runs them in that
        // order, so the height is measured before the layout is released.
        msgText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handler.sendEmptyMessage(10001);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(19999);
                        handler.sendEmptyMessage(20001);
                    }
                }).start();
                // Returning false lets the EditText still handle the touch itself, so it takes
                // focus and places the cursor.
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
                // The send button is shown only while the field has text and is hidden again once
                // it empties.
                if (s != null && !"".equals(s.toString())) {
                    btsend.setVisibility(View.VISIBLE);
                } else {
                    btsend.setVisibility(View.GONE);
                }
            }
        });
        cm = XmppTool.getConnection().getChatManager();
        // No message listener is passed; new incoming rows reach this screen through the "NewChat"
        // broadcast, which restarts the loader.
        newchat = cm.createChat(user, null);
        btattach = (Button) findViewById(R.id.formclient_btattach);
        formclient_btsmile = (Button) findViewById(R.id.formclient_btsmile);
        btsend = (Button) findViewById(R.id.formclient_btsend);
        formclient_voice = (Button) findViewById(R.id.formclient_voice);

        formclient_voice_btn = (Button) findViewById(R.id.formclient_voice_btn);
        formclient_voice.setOnClickListener(this);
        formclient_btsmile.setOnClickListener(this);
        btattach.setOnClickListener(this);
        btsend.setOnClickListener(this);
        meter = new SoundMeter();
        // Hold-to-talk handling. Finger down starts recording to a new file, finger up stops it,
        // and any other event, such as a move, switches the indicator. Dragging more than 200 px
        // above the button cancels the clip. Returning true consumes the whole gesture, so the
        // matching ACTION_UP is delivered here.
        formclient_voice_btn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (XmppService.isConnection) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            System.out.println("start");
                            // File name is the user id plus a millisecond timestamp; for user "u1"
                            // at 12345 ms this is <storage>/.Ifeilu/voice/u1_12345.amr.
                            voicepath = Environment.getExternalStorageDirectory() + "/.Ifeilu/voice/" + pUSERID
                                    + "_" + System.currentTimeMillis() + ".amr";
                            meter.start(voicepath);
                            formclient_emp.setVisibility(View.VISIBLE);
                            updateMicStatus();
                            Toast.makeText(FriendClient.this, "开始录音", Toast.LENGTH_SHORT).show();
                            break;
                        case MotionEvent.ACTION_UP:
                            System.out.println("stop");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            meter.stop();
                            formclient_emp.setVisibility(View.GONE);
                            // Event y is relative to the button's top edge, so −250 means the
                            // finger was released 250 px above the button, which drops the clip;
                            // −150 still sends it.
                            if (event.getY() < -200) {
                                Toast.makeText(FriendClient.this, "取消发送", Toast.LENGTH_SHORT).show();
                            } else {
                                // Body and info both hold the local file path; the server path is
                                // only sent out later, from onUploadDone.
                                ChatMSG chatMSG = new ChatMSG();
                                chatMSG.from=pUSERID;
                                chatMSG.to=user;
                                chatMSG.body=voicepath;
                                chatMSG.info=voicepath;
                                chatMSG.type="chat";
                                chatMSG.msgtype="Voice";
                                chatMSG.user=pUSERID;
                                chatMSG.time=System.currentTimeMillis();
                                dataBaseDataManager.saveChats(chatMSG, true, IfeiluPreference.getInstance(FriendClient.this).getCompany(pUSERID),pUSERID);
                                // Starts the HTTP upload; the XMPP voice message is sent only when
                                // onUploadDone gets a success reply.
                                update(voicepath);
                                voicepath = "";
                            }
                            // The field is cleared and the list reloaded whether the clip was sent
                            // or cancelled.
                            msgText.setText("");
                            getSupportLoaderManager().restartLoader(0, null, FriendClient.this);
                            break;
                        default:
                            // While dragging, the volume level image is hidden and the background
                            // switches to the cancel look beyond the −200 threshold; back inside
                            // it, the level image and normal background return.
                            System.out.println(event.getX() + " ; " + event.getY());
                            if (event.getY() < -200) {
                                volume.setVisibility(View.GONE);
                                formclient_emp.setBackgroundResource(R.drawable.bg_im_sound10);
                            } else {
                                volume.setVisibility(View.VISIBLE);
                                formclient_emp.setBackgroundResource(R.drawable.bg_im_sound9);
                            }
                            break;
                    }
                } else {
                    // While disconnected, every event shows the disconnected toast; a recording
                    // still showing when the finger lifts is stopped and its overlay closed.
                    if (event.getAction() == MotionEvent.ACTION_UP && formclient_emp.isShown()) {
                        meter.stop();
                        formclient_emp.setVisibility(View.GONE);
                    }
                    Toast.makeText(FriendClient.this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    /**
     * Handles a returned photo only when the result is RESULT_OK. A worker thread finds the source
     * file, writes a 600 px and a 300 px wide PNG, saves the chat row, and posts 10003 with the
     * large file's path for reload and upload.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both names share the user id prefix and a millisecond timestamp; the small
                    // one ends in "_small.png". They come from two separate clock reads, so their
                    // numbers may differ by a millisecond.
                    String spath = Environment.getExternalStorageDirectory() + "/.Ifeilu/photo/" + pUSERID
                            + "_" + System.currentTimeMillis() + "_small.png";
                    String bpath = Environment.getExternalStorageDirectory() + "/.Ifeilu/photo/" + pUSERID
                            + "_" + System.currentTimeMillis() + ".png";
                    String picturePath = null;
                    if (requestCode == RESULT_LOAD_IMAGE && null != data) {
                        Uri selectedImage = data.getData();
                        // A gallery result carries a content URI; its MediaStore DATA column gives
                        // the file path on disk to decode.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver()
                                .query(selectedImage, filePathColumn, null,
                                        null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();

                    } else if (requestCode == RESULT_CAMERA_IMAGE) {
                        // The camera was told to write to this fixed file through EXTRA_OUTPUT, so
                        // each capture overwrites the previous one.
                        picturePath = Environment.getExternalStorageDirectory() + "/.Ifeilu/c.png";
                    }
                    if (picturePath != null) {
                        // Shows the sending dialog through the handler, since this code runs off
                        // the main thread.
                        handler.sendEmptyMessage(10005);
                        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        // An undecodable file posts 40001, which closes the dialog and shows the
                        // failure toast; no row is saved.
                        if (bitmap == null) {
                            handler.sendEmptyMessage(40001);
                            return;
                        }
                        // comp only shrinks: a 1200×900 photo gives a 600×450 large copy and a
                        // 300×225 small copy, while a 500 px wide photo keeps its size for the
                        // large copy and is scaled to 300×225 for the small one.
                        Bitmap bbitmap = comp(bitmap, 600);
                        Bitmap sbitmap = comp(bitmap, 300);
                        BufferedOutputStream sbos = null;
                        BufferedOutputStream bbos = null;
                        try {
                            // The .Ifeilu and photo folders are created before the streams are
                            // opened, since FileOutputStream does not create missing parent
                            // directories.
                            File f = new File(Environment.getExternalStorageDirectory() + "/.Ifeilu");
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            File f1 = new File(Environment.getExternalStorageDirectory() + "/.Ifeilu/photo");
                            if (!f1.exists()) {
                                f1.mkdirs();
                            }
                            File smallCaptureFile = new File(spath);
                            File bigCaptureFile = new File(bpath);
                            sbos = new BufferedOutputStream(
                                    new FileOutputStream(smallCaptureFile));
                            bbos = new BufferedOutputStream(
                                    new FileOutputStream(bigCaptureFile));
                            // PNG is lossless, so the quality arguments 80 and 60 do not change
                            // either file.
                            sbitmap.compress(Bitmap.CompressFormat.PNG, 80, sbos);
                            bbitmap.compress(Bitmap.CompressFormat.PNG, 60, bbos);
                            sbos.flush();
                            sbos.close();
                            bbos.flush();
                            bbos.close();
                            sbitmap.recycle();
                            bbitmap.recycle();
                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(40001);
                            return;
                        } finally {
                            // Runs on both paths; after a normal close these calls find the
                            // streams already closed.
                            FileUtil.closeQuietly(sbos);
                            FileUtil.closeQuietly(bbos);
                        }
                        // The row keeps the small image path in body, used for the list, and the
                        // large path in info.
                        ChatMSG chatMSG = new ChatMSG();
                        chatMSG.from=pUSERID;
                        chatMSG.to=user;
                        chatMSG.body=spath;
                        chatMSG.info=bpath;
                        chatMSG.type="chat";
                        chatMSG.msgtype="Image";
                        chatMSG.user=pUSERID;
                        chatMSG.time=System.currentTimeMillis();
                        dataBaseDataManager.saveChats(chatMSG, true, IfeiluPreference.getInstance(FriendClient.this).getCompany(pUSERID),pUSERID);
                        // Code 10003 reloads the list, dismisses the dialog and uploads bpath on
                        // the main thread.
                        Message msg = new Message();
                        msg.what = 10003;
                        Bundle bundle = new Bundle();
                        bundle.putString("bpath", bpath);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                }
            }).start();
        }

    }

    /**
     * Uploads any local file, whether an image or a voice clip despite the parameter name, to the
     * IM image endpoint with the session id. UploadUtil is a shared instance, so this activity is
     * set as its listener again before every upload.
     */
    private void update(String bpath) {
        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", IfeiluPreference.getInstance(this).getSessionId());
        uploadUtil.uploadFile(bpath, HttpDataManager.getInstance(this).getDomainServerAddr() + "/ifeilu-api/commInterface/saveIMImage", params);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader queries the rows between pUSERID and the peer; see MyListLoader.
        return new MyListLoader(this, pUSERID, user);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // swapCursor returns the replaced cursor without closing it, so it is closed here unless
        // the loader handed back the same object.
        Cursor old = adapter.swapCursor(c);
        if (old != null && old != c) {
            old.close();
        }
        // Re-attaching the adapter makes the list rebuild from the new cursor.
        listview.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the cursor the loader is about to close, so the adapter never reads a closed
        // cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.formclient_more_tv://更多
                // The "more" menu has two entries: clear the history, which asks for confirmation,
                // and a second button with no action.
                MyDialog.Builder mbuilder = new MyDialog.Builder(this);
                // These sizes are static on MyDialog, so setting them here affects every dialog
                // built afterwards.
                MyDialog.buttonMinWidth = 300;
                MyDialog.buttonMinHeight = 50;
                mbuilder.addButton("清空聊天记录", 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FriendClient.this);
                        builder.setTitle("清空聊天记录")
                                .setMessage("确定清空聊天记录吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes every stored chat with this peer for the current
                                        // user, then reloads the now empty list.
                                        DataBaseDataManager.getInstance(FriendClient.this).delHistoryChatByJID(user, IfeiluPreference.getInstance(FriendClient.this).getCurrentUser());
                                        getSupportLoaderManager().restartLoader(0, null, FriendClient.this);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        // The menu closes as soon as the confirmation appears; the confirmation
                        // dialog does not depend on it.
                        mbuilder.dismiss();
                    }
                }).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
                        .setDialogGravity(Gravity.BOTTOM, true, false).show();
                break;
            case R.id.formclient_back_tv:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            // Switches between typing and hold-to-talk. Going to voice hides the keyboard and the
            // emoji panel; either way the layout returns to full height.
            case R.id.formclient_voice:
                if (formclient_voice_btn.isShown()) {
                    formclient_voice.setBackgroundResource(R.drawable.voice_btn);
                    formclient_voice_btn.setVisibility(View.GONE);
                    msgText.setVisibility(View.VISIBLE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
                    formclient_voice.setBackgroundResource(R.drawable.keyboard_btn);
                    formclient_voice_btn.setVisibility(View.VISIBLE);
                    msgText.setVisibility(View.GONE);
                    if (formclient_viewpager_rl.isShown()) {
                        formclient_viewpager_rl.setAnimation(AnimationUtils.loadAnimation(FriendClient.this, R.anim.dialer_hide));
                        formclient_viewpager_rl.setVisibility(View.GONE);
                    }
                }
                handler.sendEmptyMessage(20001);
                break;
            // Switches the emoji panel. Closing it refocuses the field, asks for the keyboard,
            // waits 500 ms on the calling thread and then queues 20001. Opening it first pins the
            // height with 20000 and hides the keyboard. If the voice button was showing, text mode
            // is restored and the height is pinned again.
            case R.id.formclient_btsmile:

                if (formclient_viewpager_rl.isShown()) {
                    formclient_viewpager_rl.setAnimation(AnimationUtils.loadAnimation(FriendClient.this, R.anim.dialer_hide));
                    formclient_viewpager_rl.setVisibility(View.GONE);
                    msgText.requestFocus();
                    imm.showSoftInput(msgText, 0);
                    try {
                        Thread.sleep(500);
                        handler.sendEmptyMessage(20001);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler.sendEmptyMessage(20000);
                    imm.hideSoftInputFromWindow(msgText.getWindowToken(), 0);
                    formclient_viewpager_rl.setAnimation(AnimationUtils.loadAnimation(FriendClient.this, R.anim.dialer_show));
                    formclient_viewpager_rl.setVisibility(View.VISIBLE);
                }
                if (formclient_voice_btn.isShown()) {
                    formclient_voice.setBackgroundResource(R.drawable.voice_btn);
                    formclient_voice_btn.setVisibility(View.GONE);
                    msgText.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessage(20000);
                }
                break;
            // Attachment menu with gallery and camera entries; each checks the connection before
            // launching and closes the menu either way.
            case R.id.formclient_btattach:
                MyDialog.Builder mybuilder = new MyDialog.Builder(this);

                MyDialog.buttonMinWidth = 300;
                MyDialog.buttonMinHeight = 50;
                mybuilder.addButton("从相册选取", 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (XmppService.isConnection) {
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        } else {
                            Toast.makeText(FriendClient.this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        }
                        mybuilder.dismiss();
                    }
                }).addButton("相机", 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (XmppService.isConnection) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uri = null;
                            try {
                                // Camera output goes to the same fixed file that onActivityResult
                                // reads back for RESULT_CAMERA_IMAGE.
                                uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/.Ifeilu/c.png"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(intent, RESULT_CAMERA_IMAGE);
                        } else {
                            Toast.makeText(FriendClient.this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        }
                        mybuilder.dismiss();
                    }
                }).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
                        .setDialogGravity(Gravity.BOTTOM, true, false).show();
                break;
            // Sends typed text. Nothing is saved or sent while disconnected, and an empty field
            // only shows a prompt.
            case R.id.formclient_btsend:
                if (XmppService.isConnection) {
                    String msg = msgText.getText().toString();
                    if(msg.length()>0){
                        ChatMSG chatMSG = new ChatMSG();
                        chatMSG.from=pUSERID;
                        chatMSG.to=user;
                        chatMSG.body=msg;
                        chatMSG.type="chat";
                        chatMSG.msgtype="Plain";
                        chatMSG.user=pUSERID;
                        chatMSG.time=System.currentTimeMillis();
                        // The message is stored locally before sending. If sending throws an
                        // XMPPException, a send-failure toast is shown and the local row remains.
                        dataBaseDataManager.saveChats(chatMSG, true, IfeiluPreference.getInstance(FriendClient.this).getCompany(pUSERID),pUSERID);
                        try {
                            Date date = new Date();
                            SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                            String time = simple.format(date);
                            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                            // 采用拼接JSON格式字符串方式传送信息
                            message.setBody("{\"Plain\":" + JSONObject.quote(msg) + ",\"time\":\"" + time + "\"}");
                            // 采用标记方式标定消息类型
                            message.setPacketID("Plain");
                            newchat.sendMessage(message);
                        } catch (XMPPException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(40001);
                        }
                    }else{
                        Toast.makeText(FriendClient.this, "请输入信息", Toast.LENGTH_SHORT).show();
                    }
                    // Runs whether or not sending succeeded, so the field empties and the list
                    // shows the row that was saved.
                    msgText.setText("");
                    getSupportLoaderManager().restartLoader(0, null, this);

                } else {
                    Toast.makeText(FriendClient.this, "连接断开，请检查网络连接！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scales down by one factor on both axes to keep the aspect ratio: a 1000×800 image with width
     * 300 uses factor 0.3 and becomes 300×240. An image not wider than the target is returned as
     * the same instance.
     */
    private Bitmap comp(Bitmap image, float width) {
        if (image.getWidth() > width) {
            Matrix matrix = new Matrix();
            float scaleWidth = width / image.getWidth();
            matrix.postScale(scaleWidth, scaleWidth);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                    image.getHeight(), matrix, true);
        }

        return image;
    }

    /**
     * Background loader for the conversation. It holds only the two ids and the database manager,
     * and returns the cursor of "chat" rows between them.
     */
    public static class MyListLoader extends AsyncTaskLoader<Cursor> {

        private String pUSERID;
        private String user;

        private DataBaseDataManager dataBaseDataManager;

        public MyListLoader(Context context, String pUSERID, String user) {
            super(context);
            dataBaseDataManager = DataBaseDataManager.getInstance(context);
            this.pUSERID = pUSERID;
            this.user = user;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a fresh query each time loading starts; no result is cached, so every start
            // or restart runs the query again.
            forceLoad();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = dataBaseDataManager.getAllChatsByOneToOne(pUSERID, user, "chat");
            return cursor;
        }


    }


    /**
     * Separate handler that drives the microphone level timer: BASE divides the raw amplitude, and
     * SPACE is the poll interval in milliseconds.
     */
    private final Handler mHandler = new Handler();
    private int BASE = 600;
    private int SPACE = 200;

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };

    /**
     * Converts the amplitude to a rough decibel step and picks one of seven level images.
     * Amplitude 6000 gives ratio 10, 20 dB and step 4, so amp4 is shown; 30000 gives ratio 50, 33
     * dB and step 6, so amp6; anything under 1200 gives ratio 1 or 0, 0 dB and amp1. It re-posts
     * itself every 200 ms and stops once the recording overlay is hidden.
     */
    private void updateMicStatus() {
        if (formclient_emp.isShown()) {
            // The cast applies to the amplitude before the division, so this is integer division:
            // amplitude 1199 gives ratio 1, which leaves db at 0.
            int ratio = (int) meter.getAmplitude() / BASE;
            int db = 0;// 分贝
            if (ratio > 1) {
                db = (int) (20 * Math.log10(ratio));
            }
            switch (db / 5) {
                case 0:
                case 1:
                    volume.setImageResource(R.drawable.amp1);
                    break;
                case 2:
                    volume.setImageResource(R.drawable.amp2);
                    break;
                case 3:
                    volume.setImageResource(R.drawable.amp3);
                    break;
                case 4:
                    volume.setImageResource(R.drawable.amp4);
                    break;
                case 5:
                    volume.setImageResource(R.drawable.amp5);
                    break;
                case 6:
                    volume.setImageResource(R.drawable.amp6);
                    break;
                default:
                    volume.setImageResource(R.drawable.amp7);
                    break;
            }
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }


    }

    /**
     * Receives the server reply for an image or voice upload. On "success" it reads the remote
     * path from "data" and sends it to the peer as an Image or Voice message. A false flag, a
     * malformed reply or an XMPP send error all post 40001.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            System.out.println(jsonObject);
            if (jsonObject.getBoolean("success")) {
                org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();

                Date date = new Date();
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                String time = simple.format(date);
                String requespath = jsonObject.getString("data");
                System.out.println(requespath);
                // The type is taken from the text between the first and second dot of the path:
                // "img/a.png" gives "png" and an Image message, while "v/a.amr" gives "amr" and a
                // Voice message carrying timeLen 6.
                if ("png".equals(requespath.split("\\.")[1])) {
                    msg.setPacketID("Image");
                    msg.setBody("{\"imgPath\":\"" + requespath + "\",\"time\":\"" + time + "\"}");
                } else {
                    msg.setBody("{\"voicePath\":\"" + requespath + "\",\"timeLen\":\"6"
                            + "\",\"time\":\"" + time + "\"}");
                    msg.setPacketID("Voice");
                }
                newchat.sendMessage(msg);
                System.out.println("发送成功");
            } else {
                handler.sendEmptyMessage(40001);
                System.out.println("发送失败");
            }
        } catch (JSONException e) {
            handler.sendEmptyMessage(40001);
            e.printStackTrace();
        } catch (XMPPException e) {
            handler.sendEmptyMessage(40001);
            e.printStackTrace();
        }

    }

    /**
     * Left empty; only the final reply in onUploadDone affects this screen.
     */
    @Override
    public void onUploadProcess(int curLen) {

    }

    /**
     * Left empty, like onUploadProcess; the file size is not used.
     */
    @Override
    public void initUpload(int fileSize) {

    }

    /**
     * Builds six emoji pages of 20 icons each from RoomClient's icon array and name list; cell i
     * of page p uses index p × 20 + i, so page 3, cell 5 uses index 45. Both RoomClient tables
     * must hold at least 120 entries. It also looks up the page dots, the recording overlay and
     * the volume image.
     */
    @SuppressLint("InflateParams")
    private void initEmoji() {
        int plusemji = 20;
        for (int i = 0; i < plusemji; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i));
            emoji1.add(map);
            map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i + plusemji]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i + plusemji));
            emoji2.add(map);
            map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i + plusemji * 2]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i + plusemji * 2));
            emoji3.add(map);
            map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i + plusemji * 3]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i + plusemji * 3));
            emoji4.add(map);
            map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i + plusemji * 4]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i + plusemji * 4));
            emoji5.add(map);
            map = new HashMap<String, Object>();
            map.put("emoji", RoomClient.emoji1icon[i + plusemji * 5]);
            map.put("emoji_tv", RoomClient.emoji1name.get(i + plusemji * 5));
            emoji6.add(map);
        }
        // One shared map is added as the 21st cell of every page; it is only read by the adapters,
        // so sharing it is harmless. Its label is what the click listener matches to delete a
        // character.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("emoji", R.drawable.del_button_smile);
        map.put("emoji_tv", "删除");
        emoji1.add(map);
        emoji2.add(map);
        emoji3.add(map);
        emoji4.add(map);
        emoji5.add(map);
        emoji6.add(map);

        tips = new ImageView[6];
        tips[0] = (ImageView) findViewById(R.id.formclient_tip1);
        tips[1] = (ImageView) findViewById(R.id.formclient_tip2);
        tips[2] = (ImageView) findViewById(R.id.formclient_tip3);
        tips[3] = (ImageView) findViewById(R.id.formclient_tip4);
        tips[4] = (ImageView) findViewById(R.id.formclient_tip5);
        tips[5] = (ImageView) findViewById(R.id.formclient_tip6);

        // Marks the first dot to match the starting page set below.
        tips[0].setBackgroundResource(R.drawable.dot_white);
        formclient_viewpager = (ViewPager) findViewById(R.id.formclient_viewpager);
        formclient_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Paints the selected page's dot white and all others black; the six dots match the
            // six pages.
            @Override
            public void onPageSelected(int selectItems) {
                for (int i = 0; i < tips.length; i++) {
                    if (i == selectItems) {
                        tips[i].setBackgroundResource(R.drawable.dot_white);
                    } else {
                        tips[i].setBackgroundResource(R.drawable.dot_black);
                    }
                }
            }
        });
        // Looked up here rather than in init; the voice handler and updateMicStatus depend on
        // these two views.
        formclient_emp = (RelativeLayout) findViewById(R.id.formclient_emp);
        volume = (ImageView) findViewById(R.id.volume);
        LayoutInflater inflater = getLayoutInflater();
        pageViews = new ArrayList<View>();
        View page01 = inflater.inflate(R.layout.page_1, null);
        gridView1 = (GridView) page01.findViewById(R.id.phiz_1);
        gridView1.setAdapter(new SimpleAdapter(this, emoji1, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView1.setOnItemClickListener(clickListener);
        pageViews.add(page01);
        View page02 = inflater.inflate(R.layout.page_2, null);
        gridView2 = (GridView) page02.findViewById(R.id.phiz_2);
        gridView2.setAdapter(new SimpleAdapter(this, emoji2, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView2.setOnItemClickListener(clickListener);
        pageViews.add(page02);
        View page03 = inflater.inflate(R.layout.page_3, null);
        gridView3 = (GridView) page03.findViewById(R.id.phiz_3);
        gridView3.setAdapter(new SimpleAdapter(this, emoji3, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView3.setOnItemClickListener(clickListener);
        pageViews.add(page03);
        View page04 = inflater.inflate(R.layout.page_4, null);
        gridView4 = (GridView) page04.findViewById(R.id.phiz_4);
        gridView4.setAdapter(new SimpleAdapter(this, emoji4, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView4.setOnItemClickListener(clickListener);
        pageViews.add(page04);
        View page05 = inflater.inflate(R.layout.page_5, null);
        gridView5 = (GridView) page05.findViewById(R.id.phiz_5);
        gridView5.setAdapter(new SimpleAdapter(this, emoji5, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView5.setOnItemClickListener(clickListener);
        pageViews.add(page05);
        View page06 = inflater.inflate(R.layout.page_6, null);
        gridView6 = (GridView) page06.findViewById(R.id.phiz_6);
        gridView6.setAdapter(new SimpleAdapter(this, emoji6, R.layout.emoji_item, new String[]{"emoji", "emoji_tv"},
                new int[]{R.id.emoji, R.id.emoji_tv}));
        gridView6.setOnItemClickListener(clickListener);
        pageViews.add(page06);

        formclient_viewpager.setAdapter(new MyPagerAdapter(pageViews));
        formclient_viewpager.setCurrentItem(0);

    }

    /**
     * Pager over a fixed list of prebuilt page views; each page's view is itself the key returned
     * to the ViewPager.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public ArrayList<View> mListViews;

        public MyPagerAdapter(ArrayList<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        @Override
        public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡
            ((ViewPager) container).addView(mListViews.get(position), 0);// 添加页卡
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { // 这个方法用来判断是否要生成界面
            return view == object;
        }

    }

    /**
     * Emoji grid taps: the cell's label text decides the action, not its position in the grid.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String emoji_tv = ((TextView) view.findViewById(R.id.emoji_tv)).getText().toString();
            if ("删除".equals(emoji_tv)) {
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                // The delete cell sends a backspace key to the field, removing one character or
                // one emoji span.
                msgText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
            } else {
                if (RoomClient.emoji1name.contains(emoji_tv)) {
                    int i = RoomClient.emoji1name.indexOf(emoji_tv);
                    // The label text is inserted with an ImageSpan over it, so the field shows the
                    // icon while the message text keeps the label; a cell labelled "[smile]" adds
                    // those seven characters drawn as one picture.
                    ImageSpan imgSpan = new ImageSpan(FriendClient.this, RoomClient.emoji1icon[i]);
                    SpannableString spannableString = new SpannableString(emoji_tv);
                    spannableString.setSpan(imgSpan, 0, emoji_tv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    msgText.append(spannableString);
                }

            }
        }
    };

    /**
     * Registered in onCreate for two actions: "NewChat" reloads the list only when ChatType is
     * "SingleChat", and "Connection" posts 40000 for "Closed" or "Successful"; any other value is
     * ignored.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("NewChat")) {
                String type = intent.getStringExtra("ChatType");
                if ("SingleChat".equals(type)) {
                    System.out.println("FriendClient--收到单聊消息");
                    // Re-runs the conversation query so an incoming message that is already stored
                    // appears in the list.
                    getSupportLoaderManager().restartLoader(0, null, FriendClient.this);
                }
            } else if (action.equals("Connection")) {
                String type = intent.getStringExtra("Connection");
                if ("Closed".equals(type)) {
                    System.out.println("连接断开");
                    handler.sendEmptyMessage(40000);
                } else if ("Successful".equals(type)) {
                    System.out.println("重新连接成功");
                    handler.sendEmptyMessage(40000);
                }
            }
        }

    }

}
