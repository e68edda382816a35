/*
 * Shows a full-screen SIP call screen for one Linphone call, whether it is ringing in or dialing
 * out, and drives its ringtone, vibration, timer, mute and speaker controls. onCreate builds the
 * views, the avatar image options and a call-state listener. onResume takes the core from
 * SipManager, picks the first incoming or outgoing-in-progress call, registers the listener and
 * wires the answer and hangup buttons. The listener switches to in-call controls on Connected, and
 * on the end states it writes call logs and calls toEndCall, which plays a short tone and finishes
 * after about one second. mMediaPlayer is shared by the ringtone, ringback and end tone, so each
 * stop path releases it and sets it null.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.BlurUtil;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;

/**
 * Implements the proximity sensor callback used during a connected call, and the audio focus
 * callback for the focus requested in onCreate.
 */
public class InComingPhoneActivity extends Activity implements
		SensorEventListener, OnAudioFocusChangeListener {
	private TextView title;// 标题
	private TextView company;// 公司
	private ImageView head_view;// 头像
	private ImageView backgroud;// 毛玻璃
	private ImageView answer, hangup;// 接通，挂断
	private Button mute, Speaker;// 静音，扬声器
	private Chronometer timer;
	private LinphoneCore mCore = null;
	/**
	 * Null until onResume finds a matching call; once it is set, onResume skips its whole setup.
	 */
	private LinphoneCall mCall = null;
	/**
	 * Shared by the ringtone, ringback and end tone; stopMedia and stopAlarm release it and set it
	 * null, so the next start creates a fresh player.
	 */
	private MediaPlayer mMediaPlayer = null;
	private Vibrator vibrator = null;
	/**
	 * Starts true and is cleared when the user answers or when the call is outgoing; while it is
	 * true, the end states log the call with type "3".
	 */
	private Boolean isMiss = true;
	private PowerManager localPowerManager = null;
	/**
	 * Acquired when the proximity sensor reads zero, and released when it reads anything else or
	 * when the activity is destroyed.
	 */
	private android.os.PowerManager.WakeLock localWakeLock = null;
	private DataBaseDataManager dataBaseDataManager;
	private LinearLayout mute_ll, answer_ll, Speaker_ll;
	private LinphoneCoreListenerBase mListener;// 电话监听
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private SensorManager mSensorManager;
	private AudioManager mAudioManager;
	/**
	 * Blurred avatar written by a worker thread and read by the handler on the UI thread; recycled
	 * in onDestroy.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取锁屏管理器
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// 判断是否锁屏
		boolean b = km.inKeyguardRestrictedInputMode();
		// When the keyguard is up, the window also asks to be shown over it; both branches turn
		// the screen on and keep it on.
		if (b) {
			// 点亮屏幕并让应用显示在锁屏界面之上
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_incoming_phone);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested on the music stream for the life of the screen and abandoned in
		// onDestroy.
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		localPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		// Created here but only acquired from onSensorChanged, which starts receiving events after
		// the Connected state registers the sensor.
		localWakeLock = this.localPowerManager.newWakeLock(32, "MyPower");
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		// The person icon is shown while loading, for an empty URI and on failure; the displayer
		// rounds the corners by 60 dp converted to pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.person_icon)
				.showImageForEmptyUri(R.drawable.person_icon)
				.showImageOnFail(R.drawable.person_icon).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Config.ARGB_8888)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(this, 60)))
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		answer = (ImageView) findViewById(R.id.answer);
		hangup = (ImageView) findViewById(R.id.hangup);
		title = (TextView) findViewById(R.id.title);
		company = (TextView) findViewById(R.id.company);
		timer = (Chronometer) findViewById(R.id.timer);
		Speaker = (Button) findViewById(R.id.Speaker);
		head_view = (ImageView) findViewById(R.id.head_view);
		backgroud = (ImageView) findViewById(R.id.backgroud);
		mute = (Button) findViewById(R.id.mute);
		mute_ll = (LinearLayout) findViewById(R.id.mute_ll);
		answer_ll = (LinearLayout) findViewById(R.id.answer_ll);
		Speaker_ll = (LinearLayout) findViewById(R.id.Speaker_ll);
		if (Build.VERSION.SDK_INT >= 14) {
			// 头像使用软件绘制，关闭硬件加速
			head_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Each branch sets the icon for the state it is about to switch to and then flips the
		// core's speaker flag; mCore is assigned in onResume.
		Speaker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCore.isSpeakerEnabled()) {
					Speaker.setBackgroundResource(R.drawable.voip_speak_off);
					mCore.enableSpeaker(!mCore.isSpeakerEnabled());
				} else {
					Speaker.setBackgroundResource(R.drawable.voip_speak_on);
					mCore.enableSpeaker(!mCore.isSpeakerEnabled());
				}
			}
		});
		mute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle pattern as the speaker: the icon is set for the new state, then the
				// mic mute flag is flipped.
				if (mCore.isMicMuted()) {
					mute.setBackgroundResource(R.drawable.voip_mute_off);
					mCore.muteMic(!mCore.isMicMuted());
				} else {
					mute.setBackgroundResource(R.drawable.voip_mute_on);
					mCore.muteMic(!mCore.isMicMuted());
				}
			}
		});
		// Built here but registered only in onResume, so no call-state events arrive before the
		// activity resumes; each terminal branch removes it again before calling toEndCall.
		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, final LinphoneCall call,
					LinphoneCall.State cstate, String message) {
				super.callState(lc, call, cstate, message);
				System.out.println("==============InComingPhoneActivity "
						+ cstate);
				// CallEnd and CallReleased do the same work: while isMiss is true they log the
				// remote address with type "3", then copyLastCallLogs, stop ringing and vibration,
				// detach the listener and close the screen.
				if (cstate.equals(LinphoneCall.State.CallEnd)) {
					title.setText("通话结束");
					if (isMiss) {
						dataBaseDataManager.saveSipCallLog(
								InComingPhoneActivity.this, mCall
										.getRemoteAddress().toString(), System
										.currentTimeMillis() + "", "3");
					}
					DataBaseDataManager
							.getInstance(InComingPhoneActivity.this)
							.copyLastCallLogs(InComingPhoneActivity.this);
					stopAlarm();
					mCore.removeListener(mListener);
					toEndCall();
					System.out.println("4444444444444444444444444444444444");
				} else if (cstate.equals(LinphoneCall.State.OutgoingEarlyMedia)) {
					stopAlarm();
					stopMedia();
				} else if (cstate.equals(LinphoneCall.State.Connected)) {
					answer_ll.setVisibility(View.GONE);
					Speaker_ll.setVisibility(View.VISIBLE);
					mute_ll.setVisibility(View.VISIBLE);
					mSensorManager.registerListener(
							InComingPhoneActivity.this,
							mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
							SensorManager.SENSOR_DELAY_NORMAL);
					stopAlarm();
					stopMedia();
					startPlay();
					timer.setVisibility(View.VISIBLE);
					timer.setBase(SystemClock.elapsedRealtime());//计时器清零
					timer.start();// 开始计时
					System.out.println("555555555555555555555555555555555555");
				} else if (cstate.equals(LinphoneCall.State.Error)) {
					System.out.println("message " + message);
					title.setText("拨号失败");
					startPlay();
					mCore.removeListener(mListener);
					toEndCall();
					System.out.println("66666666666666666666666666666666");
				} else if (cstate.equals(LinphoneCall.State.CallReleased)) {
					if (isMiss) {
						dataBaseDataManager.saveSipCallLog(
								InComingPhoneActivity.this, mCall
										.getRemoteAddress().toString(), System
										.currentTimeMillis() + "", "3");
					}
					DataBaseDataManager
							.getInstance(InComingPhoneActivity.this)
							.copyLastCallLogs(InComingPhoneActivity.this);
					stopAlarm();
					mCore.removeListener(mListener);
					toEndCall();
					System.out.println("777777777777777777777777777777777");
				}
			}
		};
	}

	/**
	 * Releases any ringing player, plays ge.mp3 from the app files directory once on the
	 * voice-call stream, then a background task sleeps 1000 ms. Its onPostExecute, on the UI
	 * thread, stops and releases that player and calls finish. An IllegalStateException or
	 * IOException from the player is printed, and the delayed finish still runs.
	 */
	private void toEndCall() {
		stopMedia();
		// This branch only shows a warning; the tone and the finish still follow.
		if (mCall == null) {
			Toast.makeText(this, "VoIP通话异常", Toast.LENGTH_SHORT).show();
		}
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getFilesDir().getAbsolutePath() + "/ge.mp3");
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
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
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					mMediaPlayer.release();
				}
				finish();
			}
		}.execute("");
	}

	/**
	 * Message 20000 is sent by the blur worker in onResume once mBitmap is ready, so the
	 * background image view is set on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20000:
				backgroud.setImageBitmap(mBitmap);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Setup runs only while no call has been picked, so a later resume with mCall set changes
		// nothing.
		if (mCall == null) {
			// If SipManager has no core, the else branch closes the screen at once.
			if (SipManager.getInstance().mLc != null) {
				mCore = SipManager.getInstance().mLc;
				mCore.addListener(mListener);
				LinphoneCall[] linphoneCalls = mCore.getCalls();
				// Calls are scanned in the order the core returns them. The first one in
				// IncomingReceived, OutgoingProgress or OutgoingRinging becomes mCall and ends the
				// loop; calls in other states still load their avatar and company into the views.
				for (final LinphoneCall call : linphoneCalls) {// 遍历所有电话
					String phoneNum = call.getRemoteAddress().toString();
					String company = "";
					// Reduces the remote address to a number. "\"1001\" <sip:1001@host>" splits on
					// quotes and index 1 gives 1001. "<sip:1002@host>" takes the text between
					// <sip: and @, giving 1002, and "sip:1003@host" gives 1003 the same way. Any
					// other form is used whole.
					if (phoneNum.contains("\"")) {
						phoneNum = phoneNum.split("\"")[1];
					} else if (phoneNum.contains("<sip:")) {
						phoneNum = phoneNum.substring(phoneNum.indexOf("<sip:") + 5, phoneNum.indexOf("@"));
					} else if (phoneNum.contains("sip:")) {
						phoneNum = phoneNum.substring(phoneNum.indexOf("sip:") + 4, phoneNum.indexOf("@"));
					}
					// Number 1001 gives the domain server address followed by
					// /ifeilu/image/appUserImg/1001.png.
					String ImgurlStr = HttpDataManager.getInstance(
							InComingPhoneActivity.this).getDomainServerAddr()
							+ "/ifeilu/image/appUserImg/"
							+ phoneNum
							+ ".png";
					final String signCardIcon = ImgurlStr;
					imageLoader.displayImage(signCardIcon, head_view, options,
							new SimpleImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, final Bitmap loadedImage) {
									// Blurring runs on a new thread so the loader callback returns
									// at once; the handler then applies the result to the
									// background.
									new Thread(new Runnable() {

										@Override
										public void run() {
											mBitmap = new BlurUtil().blurBitmap(
													InComingPhoneActivity.this, loadedImage);
											handler.sendEmptyMessage(20000);
										}
									}).start();
								}
							}, new ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
								}
							});
					// A matching card replaces the number in the title with its name and supplies
					// the company line; the avatar URL above still uses the number.
					Cursor c = dataBaseDataManager
							.getCardByphoneNum(phoneNum);
					if (c.moveToFirst()) {
						phoneNum = c.getString(c.getColumnIndex("name"));
						company = c.getString(c.getColumnIndex("post"));
					}
					c.close();
					// The company view keeps its layout visibility unless the card gave a
					// non-empty post.
					if (company != null && !"".equals(company)) {
						this.company.setVisibility(View.VISIBLE);
						this.company.setText(company);
					}
					// An incoming call rings and vibrates until it is answered or ended.
					if (LinphoneCall.State.IncomingReceived == call.getState()) {
						mCall = call;
						title.setText(phoneNum);
						startAlarm();
						break;
					} else if (LinphoneCall.State.OutgoingProgress == call
							.getState()
							|| LinphoneCall.State.OutgoingRinging == call
									.getState()) {
						// An outgoing call hides the answer row and logs type "2" at once. It
						// clears isMiss so its end adds no type "3" entry, and it loops the
						// ringback file.
						mCall = call;
						answer_ll.setVisibility(View.GONE);
						title.setText(phoneNum);
						dataBaseDataManager.saveSipCallLog(InComingPhoneActivity.this, call.getRemoteAddress().toString(), System.currentTimeMillis() + "", "2");
						isMiss = false;
						startRingBack();
						Speaker_ll.setVisibility(View.VISIBLE);
						mute_ll.setVisibility(View.VISIBLE);
						break;
					}
				}
				// With no usable call, the listener is detached and the screen closes.
				if (mCall == null) {
					Log.e("Couldn't find incoming call");
					mCore.removeListener(mListener);
					toEndCall();
				} else {
					// Type "1" is logged and isMiss is cleared only if acceptCall returns without
					// throwing.
					answer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								System.out.println("|||||||||||||||||||||||||||||||||"
									+ String.valueOf(mCall));
								mCore.acceptCall(mCall);
								dataBaseDataManager.saveSipCallLog(
										InComingPhoneActivity.this, mCall
												.getRemoteAddress().toString(),
										System.currentTimeMillis() + "", "1");
								isMiss = false;
							} catch (LinphoneCoreException e) {
								e.printStackTrace();
							}
						}
					});
					// Stops and hides the timer and terminates every call on the core; the screen
					// then closes through the end states in mListener.
					hangup.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							timer.stop();
							timer.setVisibility(View.GONE);
							mCore.terminateAllCalls();
						}
					});
					// The icons start from the core's current mute and speaker state, so the
					// toggles begin in step with it.
					if (mCore.isMicMuted()) {
						mute.setBackgroundResource(R.drawable.voip_mute_on);
					} else {
						mute.setBackgroundResource(R.drawable.voip_mute_off);
					}
					if (mCore.isSpeakerEnabled()) {
						Speaker.setBackgroundResource(R.drawable.voip_speak_on);
					} else {
						Speaker.setBackgroundResource(R.drawable.voip_speak_off);
					}
				}
				System.out.println("222222222222222222222222222222222222222222222");
			} else {
				toEndCall();
				System.out.println("3333333333333333333333333333333333333333333333");
			}
		}
	}

	// 来电铃声和手机震动
	private void startAlarm() {
		// Uses the default ringtone on the ring stream, looping; with no default ringtone the
		// player is created but never started.
		try {
			mMediaPlayer = new MediaPlayer();
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
							InComingPhoneActivity.this, RingtoneManager.TYPE_RINGTONE);
			if (ringtoneUri != null) {
				mMediaPlayer.setDataSource(ringtoneUri.toString());
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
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
		// Waits 500 ms, vibrates 500, pauses 500 and vibrates 500; repeat index 2 loops from the
		// pause onward.
		long[] pattern = {500, 500, 500, 500 };
		vibrator.vibrate(pattern, 2);
	}

	// 手机通话震动
	private void startPlay() {
		// Waits 100 ms, then vibrates 300 ms once, since repeat -1 turns looping off.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		long[] pattern = {100, 300 };
		vibrator.vibrate(pattern, -1);
	}
	
	//呼叫方等待音
	private void startRingBack() {
		// Loops voip_ring.mp3 from the app files directory on the voice-call stream while the
		// outgoing call waits to connect.
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getFilesDir().getAbsolutePath()
					+ "/voip_ring.mp3");
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the shared player and sets it null, so a second call does nothing.
	 */
	private void stopMedia() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// 停止报警音
	private void stopAlarm() {
		// Same player release as stopMedia, plus cancelling any vibration.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
		// Also turns the core's speaker off on leaving, so the core from SipManager does not keep
		// this call's speaker mode.
		mAudioManager.abandonAudioFocus(this);
		if (mCore != null) {
			mCore.enableSpeaker(false);
		}
		if (null != mBitmap) {
			mBitmap.recycle();
		}
		if (mSensorManager != null) {
			// The wake lock is released if held before the sensor listener is removed.
			if (localWakeLock.isHeld()) {
				localWakeLock.release();
			}
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the call screen can't be left with it; all other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键禁用
        	return true;
        }
		return false;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] its = event.values;
		// A reading of 0 counts as near, per the comment: near takes the wake lock if it is not
		// held, and any other value releases it. setReferenceCounted(false) makes that one release
		// clear the lock.
		if ((its != null) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
			System.out.println(its[0]);
			if (its[0] == 0.0D) { // 贴近手机
				if (!localWakeLock.isHeld()) {
					localWakeLock.acquire(); // 申请设备电源锁
				}
			} else {
				if (localWakeLock.isHeld()) {
					localWakeLock.setReferenceCounted(false);
					localWakeLock.release(); // 释放设备电源锁
				}
			}
		}
	}

	/**
	 * Accuracy changes do not affect the near/far test.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Focus changes are ignored; focus is only requested in onCreate and abandoned in onDestroy.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		
	}
}
