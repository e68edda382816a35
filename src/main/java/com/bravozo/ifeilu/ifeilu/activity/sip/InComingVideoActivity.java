/*
 * Runs a full-screen SIP video call screen for both a call coming in and a call this device
 * placed; the isIncomingPhone extra picks which. onCreate wakes the screen and works out the
 * caller name from the callerDisplayName extra and the local card database. It then loads a round
 * avatar with a blurred copy as the background, and starts ringing only for an incoming call. The
 * answer and hang-up buttons act on the SIP SDK through sessionId. A receiver for the
 * CCISipSDKListener broadcast follows the call state: it opens CCIVideoActivity when the call
 * connects, or plays an end tone and closes when the call fails or ends.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmenix.sipsdk.CCISipSdk;
import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.BlurUtil;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;

public class InComingVideoActivity extends Activity implements AudioManager.OnAudioFocusChangeListener{
	private ImageView answer;//接听
	private ImageView hangup;//挂断
	private LinearLayout answer_ll;
	private TextView title,company;
	/**
	 * Read from the intent, defaulting to false; true shows the answer button and rings, false
	 * hides it and logs the call at once.
	 */
	private Boolean isIncomingPhone;
	/**
	 * Public static, so the last caller shown stays readable after this screen closes; onCreate
	 * overwrites both values.
	 */
	public static String name = "" ;
	public static String num = "" ;
	private CCISipSdk cciSipSdk;
	/**
	 * Comes from the intent first; an InviteRinging broadcast replaces it with the SDK's value.
	 */
	private String sessionId;
	/**
	 * One player is shared by the ringtone, the ring-back loop and the end tone; each of those
	 * paths stops or replaces whatever is playing.
	 */
	private MediaPlayer mMediaPlayer = null;
	private Vibrator vibrator = null;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private MyBroadcastReciver broadcastReciver;
	private String callerDisplayName = "";
	private MyApplication myApplication = null;
	private AudioManager mAudioManager;
	
	private DataBaseDataManager dataBaseDataManager;
	
	/**
	 * Written by the blur worker thread, shown by the handler on the main thread, and recycled in
	 * onDestroy.
	 */
	private Bitmap mBitmap;
	private ImageView head_view,backgroud;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The blur thread posts this code; the bitmap is set here because views may only be
			// touched on the main thread.
			case 20000:
				backgroud.setImageBitmap(mBitmap);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 锁屏解锁
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean showingLocked = km.inKeyguardRestrictedInputMode();
		// On a lock screen, FLAG_SHOW_WHEN_LOCKED lets the call appear above the keyguard; without
		// a lock, only turning the screen on and keeping it on are needed.
		if (showingLocked) {
			// 有锁屏时
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// 未锁屏
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
		//全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_incoming_phone);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		//获取音频焦点
		mAudioManager.requestAudioFocus(this,
		AudioManager.STREAM_MUSIC,
		AudioManager.AUDIOFOCUS_GAIN);
		
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		answer = (ImageView) findViewById(R.id.answer);
		hangup = (ImageView) findViewById(R.id.hangup);
		title = (TextView) findViewById(R.id.title);
		head_view = (ImageView) findViewById(R.id.head_view);
		backgroud = (ImageView) findViewById(R.id.backgroud);
		company = (TextView) findViewById(R.id.company);
		answer_ll = (LinearLayout) findViewById(R.id.answer_ll);
		myApplication = (MyApplication) getApplicationContext();
		cciSipSdk = myApplication.getCCISIPSDK();
		isIncomingPhone = getIntent().getBooleanExtra("isIncomingPhone", false);
		sessionId = getIntent().getStringExtra("sessionId");
		
		callerDisplayName = getIntent().getStringExtra("callerDisplayName");
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.person_icon)
				// 设置图片
				.showImageForEmptyUri(R.drawable.person_icon) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.person_icon) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(
						new RoundedBitmapDisplayer(DensityUtil.dip2px(this,60))) // 是否设置为圆角，弧度为多少//
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		if (Build.VERSION.SDK_INT >= 14)
			head_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// An outgoing call has no answer step, so its log row (type "2") is saved immediately.
		if(!isIncomingPhone){
			answer_ll.setVisibility(View.GONE);
			//保存记录
			dataBaseDataManager.saveCCISipCallLog(this, callerDisplayName,
					System.currentTimeMillis() + "", "2");
		}else{
			startAlarm();
		}
		// Strips a "sip:" prefix and the domain suffix, then keeps the last dot-separated part.
		// For example "sip:x.1234" plus the suffix becomes "x.1234", splits into ["x","1234"], and
		// name and num become "1234".
		if(callerDisplayName.contains("sip:")){
			callerDisplayName = callerDisplayName.substring(callerDisplayName.indexOf("sip:")+4);
		}
		if(callerDisplayName.contains("@onecc.me")){
			callerDisplayName = callerDisplayName.substring(0,callerDisplayName.indexOf("@onecc.me"));
		}
		String[] temp=callerDisplayName.split("\\.");
		name = callerDisplayName;
		String post = "";
		if(temp.length>0){
			name = temp[temp.length-1];
			num = temp[temp.length-1];

			// If a card matches the number, its name and post replace the raw number; the cursor
			// is closed whether or not a row was found.
			Cursor 	cursor = DataBaseDataManager.getInstance(this).getCardByphoneNum(temp[temp.length-1]);
			if(cursor.moveToFirst()){
				name = cursor.getString(cursor.getColumnIndex("name"));
				post = cursor.getString(cursor.getColumnIndex("post"));
			}
			cursor.close();
		}

		// The avatar URL is keyed by num. If loading fails, the person_icon placeholder stays and
		// the background is left unset.
		String url = HttpDataManager.getInstance(InComingVideoActivity.this).getDomainServerAddr()+"/ifeilu/image/appUserImg/"+num+".png";
		imageLoader.displayImage(url, head_view,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  final Bitmap loadedImage) {
						// Blurring runs off the main thread; the result reaches the UI only
						// through the handler message.
						new Thread(new Runnable() {
							@Override
							public void run() {
								BlurUtil mBlurUtil  = new BlurUtil();
								mBitmap  = mBlurUtil.blurBitmap(InComingVideoActivity.this, loadedImage);
								handler.sendEmptyMessage(20000);
							}
						}).start();
					}
				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view,
												 int current, int total) {
					}
				});


		// The post line is shown only when the card gave a non-empty value.
		if(post!=null&&!"".equals(post)){
			company.setVisibility(View.VISIBLE);
			company.setText(post);
		}
		title.setText(name);
		answer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the ringtone and vibration before answering. The screen stays open until
				// the InviteConnected broadcast moves on to the video screen.
				stopAlarm();
				cciSipSdk.answerCall(sessionId, true);
				
				dataBaseDataManager.saveCCISipCallLog(InComingVideoActivity.this,
						callerDisplayName, System.currentTimeMillis() + "", "1");
			}
		});
		hangup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cciSipSdk != null){
					// An incoming call is rejected and logged with type "3"; an outgoing call is
					// hung up without a new log row. Both then play the end tone and close.
					if(isIncomingPhone){
						cciSipSdk.rejectCall(sessionId);
						toEndCall();
						dataBaseDataManager.saveCCISipCallLog(InComingVideoActivity.this,
								callerDisplayName, System.currentTimeMillis() + "", "3");
					}else{
						cciSipSdk.hangUp(sessionId);
						toEndCall();
					}
				}
			}
		});
		// The receiver is registered last, after the views and sessionId it uses are ready, and is
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("CCISipSDKListener");
        broadcastReciver = new MyBroadcastReciver();
        registerReceiver(broadcastReciver , intentFilter);
        
	}
	
	private void startAlarm() {
		try {
			mMediaPlayer = new MediaPlayer();
			// If no default ringtone is set, nothing plays, but the phone still vibrates.
			Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			if (ringUri != null) {
				mMediaPlayer.setDataSource(ringUri.toString());
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				// 如果需要响铃循环播放，就setLooping(true);，不用的话这句话就省略
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The pattern alternates 500 ms off and 500 ms on; repeat index 2 loops from the third
		// entry, so it keeps buzzing until stopAlarm cancels it.
		vibrator.vibrate(new long[]{ 500 , 500 , 500 , 500}, 2);
	}

	private void stopAlarm() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				// An IllegalStateException during release is swallowed, but vibration is still
				// cancelled below.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (IllegalStateException e) {
			}
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
	
	private void startPlay(){
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Waits 100 ms, then vibrates once for 300 ms; -1 means no repeat.
		long[] pattern = {100,300};
		vibrator.vibrate(pattern, -1);
	}
	
	private void startRingBack(){
		try { 
			mMediaPlayer = new MediaPlayer();
			// Loops the ring-back file from app storage on the voice-call stream. If the file is
			// missing, the IOException is printed and nothing plays.
			mMediaPlayer.setDataSource(getFilesDir().getAbsolutePath()
					+ "/voip_ring.mp3");
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			// 如果需要响铃循环播放，就setLooping(true);，不用的话这句话就省略
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void stopMedia(){
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void toEndCall(){
		// Clears any ring-back, ringtone or vibration first, so the one-shot end tone is the only
		// sound.
		stopMedia();
		stopAlarm();
		try { 
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getFilesDir().getAbsolutePath()
					+ "/ge.mp3");
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Waits one second off the main thread so the end tone can be heard, then finishes on the
		// main thread. This also happens if the tone failed to load.
		new AsyncTask<String, String, String>() {
		
			@Override
			protected String doInBackground(String... params) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				finish();
			}
		}.execute("");
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what onCreate took: the audio focus, the receiver, the blurred bitmap and any
		// player still held. copyLastCallLogs also runs here on every exit.
		mAudioManager.abandonAudioFocus(this);
		unregisterReceiver(broadcastReciver);
		dataBaseDataManager.copyLastCallLogs(this);
		if(mBitmap!=null){
			mBitmap.recycle();
		}
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the call screen can only close through the buttons or the
		// call-state broadcasts; other keys return false.
		return keyCode==KeyEvent.KEYCODE_BACK;
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			System.out.println("MyBroadcastReciver" + action);
			if (action.equals("CCISipSDKListener")) {
				// The state extra picks the step: ringing starts ring-back, failure and close end
				// the screen, connected hands over to video, and answered only prints.
				if ("InviteRinging".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteRinging");
					sessionId = intent.getStringExtra("sessionId");
					startRingBack();
				} else if ("InviteFailure".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteFailure");
					String type = intent.getStringExtra("type");
					System.out.println(type);
					// A type of 603 sets the title to a hang-up message; any other type sets a
					// dial-failure message. A short vibration follows before the screen closes.
					if("603".equals(type)){
						title.setText("对方挂断");
					}else{
						title.setText("拨号失败");
					}
					startPlay();
					toEndCall();
				} else if ("InviteConnected".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteConnected");
					// Passes sessionId to the video screen, which is started in a new task. The
					// static camera and video flags are set right after, then media is stopped and
					// this screen finishes without the end tone.
					Intent mIntent = new Intent(InComingVideoActivity.this, CCIVideoActivity.class);
					System.out.println("sessionId "+sessionId);
					mIntent.putExtra("sessionId", sessionId);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
					CCIVideoActivity.useFrontCamera = true;
					CCIVideoActivity.isVideo = true;
					startPlay();
					stopMedia();
					finish();
				} else if ("InviteClosed".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteClosed");
					toEndCall();
				} else if ("InviteAnswered".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteAnswered");
				} 
			}
		}
		
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		
	}
}
