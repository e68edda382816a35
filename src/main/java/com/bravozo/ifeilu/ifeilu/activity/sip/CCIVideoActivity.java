/*
 * Runs the in-call screen for a SIP audio or video call through the CCISipSdk held by the
 * application. It shows the remote video in llRemoteView and the local camera preview in a small
 * floating window added through WindowManager, and it shows the peer's name and avatar when the
 * call has no video. Call events from the SDK arrive as broadcasts with action
 * "CCISipSDKListener"; they can close the screen, ask the user to accept a switch to video, or
 * flip the UI between video and audio. Mute, loudspeaker, camera choice, video mode and elapsed
 * call time are static, so a recreated instance restores them in onCreate. The floating preview is
 * attached in onResume and removed in onPause, and sending video starts and stops at the same two
 * points.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmenix.sipsdk.CCISipSdk;
import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.Session;
import com.bravozo.ifeilu.ifeilu.view.LocalVedioView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import object.StreamInfo;

public class CCIVideoActivity extends Activity implements View.OnClickListener {
	private MyBroadcastReciver broadcastReciver;
	private Button activity_video_voice,activity_video_speak
			,activity_call_change,activity_video_change;
	private ImageView activity_video_hangout;
	private RelativeLayout llRemoteView,video_rl;
	private LinearLayout video_status_ll;
	private View video_status_voice,video_status_speak,back;
	private Button activity_video_password;
	private SurfaceView remoteSurfaceView = null;
	private SurfaceView localSurfaceView = null;
	/**
	 * Static so the choice survives a recreated screen. The orientation listener reads it to pick
	 * camera id 1 (front) or 0.
	 */
	public static boolean useFrontCamera = true;
	private CCISipSdk cciSipSdk;
	/**
	 * Static mute and loudspeaker states outlive this instance; onCreate pushes them back to the
	 * SDK and to the button icons.
	 */
	private static boolean muteMicrophoneBoolean = false;
	private static boolean loudspeakerStatusBoolean = true;
	private Configuration mConfiguration; //获取设置的配置信息
	private int ori; //获取屏幕方向
	private OrientationEventListener mListener;
	private LocalVedioView mLayout = null;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams param;	
	private Chronometer timer;
	private TextView head_title;
	private ImageView head_view;
	/**
	 * Milliseconds of call time spent in earlier instances of this screen. onDestroy adds to it,
	 * or resets it to 0 when the call has ended.
	 */
	private static long mtime=0;
	/**
	 * Whether the call currently carries video. Only the InviteUpdated broadcast changes it, not
	 * the switch button.
	 */
	public static	boolean	isVideo=true;
	
	/**
	 * Static, and overwritten from the launching intent on every updateVideo call. Every SDK call
	 * that takes a session uses it.
	 */
	private static String sessionId;
	
	private final static Object SYNC_LOCK = new Object();
	
	/**
	 * Wall-clock time at onCreate; onDestroy subtracts it to measure how long this instance ran.
	 */
	private long ontime=0;
	/**
	 * Set only when the call has really ended (hang-up succeeded or InviteClosed arrived), so
	 * onDestroy clears the carried-over time instead of adding to it.
	 */
	private boolean isfinish=false;
	/**
	 * Tracks whether the floating local preview is meant to be up. The password dialog and the
	 * downgrade to audio clear it, and showView sets it.
	 */
	private boolean isLocalShow=true;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private MyApplication		myApplication = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		// When the keyguard is up, the window also asks to show over the lock screen, so an
		// incoming call appears without unlocking; in both cases the screen is turned on and kept
		// on.
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean showingLocked = km.inKeyguardRestrictedInputMode();
		if (showingLocked) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mConfiguration = this.getResources().getConfiguration();
		// Captured once, so showView sizes the floating preview by the orientation at creation
		// time, not the current one.
		ori = mConfiguration.orientation;
		
		myApplication = ((MyApplication) getApplicationContext());
        cciSipSdk = 	myApplication.getCCISIPSDK();
        
        // Every state (loading, empty URI, failure) shows the same person icon, and the loaded
        // avatar is drawn with 60 dp rounded corners.
        options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.person_icon)
		.showImageForEmptyUri(R.drawable.person_icon)
		.showImageOnFail(R.drawable.person_icon)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(this, 60)))
		.build();
        
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		// Avatar URL is the server domain plus a fixed path and the peer number held statically by
		// InComingVideoActivity, with a .png suffix.
		String url=HttpDataManager.getInstance(this).getDomainServerAddr()+"/ifeilu/image/appUserImg/"+InComingVideoActivity.num+".png";
		
		head_view=(ImageView)findViewById(R.id.head_view);
		head_title=(TextView)findViewById(R.id.head_title);
		head_title.setText(InComingVideoActivity.name);
		
		imageLoader.displayImage(url, head_view, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {}
				});
		
		
		// The receiver is registered here and unregistered in onDestroy, so call events reach this
		// screen for its whole lifetime, paused or not.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CCISipSDKListener");
		broadcastReciver = new MyBroadcastReciver();
		registerReceiver(broadcastReciver, intentFilter);

		llRemoteView =  (RelativeLayout) findViewById(R.id.llRemoteView);
		/**
		 * 1.静音
		 */
		 activity_video_voice = (Button) findViewById(R.id.activity_video_voice);
		 activity_video_voice.setOnClickListener(this);
		/**
		 * 2.免提
		 */
		activity_video_speak = (Button) findViewById(R.id.activity_video_speak);
		activity_video_speak.setOnClickListener(this);
		
		/**
		 * 7.切换摄像头
		 */
		activity_video_change = (Button) findViewById(R.id.activity_video_change);
		activity_video_change.setOnClickListener(this);

		
		/**
		 * 3.挂断
		 */
		activity_video_hangout = (ImageView) findViewById(R.id.activity_video_hangout);
		activity_video_hangout.setOnClickListener(this);
		
		
		/**
		 * 4.密码
		 */
		activity_video_password = (Button) findViewById(R.id.activity_video_password);
		activity_video_password.setOnClickListener(this);
		/**
		 * 5.layout 最底层
		 */
		video_rl=(RelativeLayout) findViewById(R.id.video_rl);
		video_status_ll=(LinearLayout)findViewById(R.id.video_status_ll);
		
		/**
		 * 6.声音icon&免提
		 */
		video_status_voice=findViewById(R.id.video_status_voice);
		video_status_speak=findViewById(R.id.video_status_speak);
		
		// Tapping the background toggles between the full control panel and the compact status
		// strip; exactly one of the two is visible after each tap.
		back=findViewById(R.id.ontouchview);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (video_rl.getVisibility() == View.VISIBLE) {
					video_rl.setAnimation(AnimationUtils.loadAnimation(CCIVideoActivity.this, R.anim.dialer_hide));
					video_rl.setVisibility(View.GONE);
					video_status_ll.setVisibility(View.VISIBLE);
				} else {
					video_rl.setAnimation(AnimationUtils.loadAnimation(CCIVideoActivity.this, R.anim.dialer_show));
					video_rl.setVisibility(View.VISIBLE);
					video_status_ll.setVisibility(View.GONE);
				}
			}
		});
		
		timer = (Chronometer) findViewById(R.id.timer);
		
		
		ontime=System.currentTimeMillis();
		
		// continue counting from the time already spent in this call
		timer.setBase(SystemClock.elapsedRealtime()-mtime);
		timer.start();

		mListener = new OrientationEventListener(CCIVideoActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
                try {
                        // Only readings within 15 degrees of 0, 90, 180 or 270 pass, so the video
                        // rotation does not jitter near the diagonals. ORIENTATION_UNKNOWN (-1)
                        // also passes this test, which is why the inner check follows.
                        if (((orientation > 345) || (orientation < 15)) ||
                                        ((orientation > 75) && (orientation < 105)) ||
                                        ((orientation > 165) && (orientation < 195)) ||
                                        ((orientation > 255) && (orientation < 285))) {

                                int deviceId = useFrontCamera ? 1 : 0;
                                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                                        Camera.CameraInfo info = new Camera.CameraInfo();
                                        Camera.getCameraInfo(deviceId, info);
                                        // Rounds to the nearest quarter turn: 350 becomes
                                        // (395/90)*90 = 360 and 80 becomes 90.
                                        orientation = (orientation + 45) / 90 * 90;
                                        int rotation = 0;
                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                                // Front cameras are mirrored, so the device angle is
                                                // subtracted. With a sensor orientation of 270 and a
                                                // rounded device angle of 90, this gives
                                                // (270-90+360)%360 = 180; a back camera with sensor
                                                // orientation 90 at the same angle gives (90+90)%360
                                                // = 180.
                                                rotation = (info.orientation - orientation + 360) % 360;
                                        } else {
                                                rotation = (info.orientation + orientation) % 360;
                                        }
                                        cciSipSdk.setVideoOrientation(rotation);
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
		};
		
		
		// The local renderer must exist before onResume calls showView, which adds it to the
		// floating window.
		createlocalVideoRenderer();
		updateVideo();
		
		// updateVideo may already have put the new renderer in a container. A view that still has
		// a parent cannot be added again, so the container is cleared first.
		if (remoteSurfaceView.getParent() != null){
			llRemoteView.removeAllViews();
		}
		System.out.println("");
		llRemoteView.addView(remoteSurfaceView);

		
		// Starting rotation for each camera: 270 for the front and 90 for the back, the same
		// values the camera-switch button uses.
		if (useFrontCamera) {
			cciSipSdk.setVideoOrientation(270);
			cciSipSdk.setVideoQuality(0);
		} else {
			cciSipSdk.setVideoOrientation(90);
			cciSipSdk.setVideoQuality(0);
		}
		/**
		 * 设置默认状态
		 */
		cciSipSdk.muteMicrophone(muteMicrophoneBoolean);
		/**
		 * 4.扬声器模式.
		 */
		cciSipSdk.setLoudspeakerStatus(loudspeakerStatusBoolean);
		 if (muteMicrophoneBoolean) {
			 activity_video_voice.setBackgroundResource(R.drawable.mute_on);
			 video_status_voice.setVisibility(View.VISIBLE);
		 }else {
			 activity_video_voice.setBackgroundResource(R.drawable.mute_off);
			 video_status_voice.setVisibility(View.GONE);
		 }
		 if (loudspeakerStatusBoolean) {
			 activity_video_speak.setBackgroundResource(R.drawable.speak_on);
			 video_status_speak.setVisibility(View.GONE);
		 }else {
			 activity_video_speak.setBackgroundResource(R.drawable.speak_off);
			 video_status_speak.setVisibility(View.VISIBLE);
		 }
		activity_call_change = (Button) findViewById(R.id.activity_call_change);
		activity_call_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the peer to flip between audio and video. The UI changes only when the
				// resulting InviteUpdated broadcast reports the new state.
				cciSipSdk.updateCall(sessionId, true, !isVideo);
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		// Detaches the remote renderer so the next instance can attach its own.
		llRemoteView.removeAllViews();
		if(remoteSurfaceView.getParent()!=null){
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			llRemoteView.removeView(remoteSurfaceView);
		}
		// A screen destroyed while the call continues banks its running time in the static mtime
		// for the next instance.
		if (isfinish) {
			mtime=0;
		}else{
			mtime+=System.currentTimeMillis()-ontime;
		}
		unregisterReceiver(broadcastReciver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (isVideo) {
			activity_call_change.setBackgroundResource(R.drawable.video_on);
			// Any earlier floating preview is detached first, because showView adds the same
			// localSurfaceView to a new window and a view can have only one parent.
			if (mLayout != null && mLayout.getParent() != null) {
				mLayout.removeView(localSurfaceView);
				mWindowManager.removeView(mLayout);
			}
			showView();
			head_view.setVisibility(View.GONE);
			head_title.setVisibility(View.GONE);
		}else {
			activity_call_change.setBackgroundResource(R.drawable.video_off);
			head_view.setVisibility(View.VISIBLE);
			head_title.setVisibility(View.VISIBLE);
		}
		// Each resume builds a fresh remote renderer and restarts sending video, which onPause
		// stopped.
		updateVideo();
		if ((mListener != null) && mListener.canDetectOrientation()) {
                mListener.enable();
        }
		// Only logs encoder and decoder sizes when the SDK reports media info.
		StreamInfo si = cciSipSdk.getMediaInfo();
		if (si != null) {
			System.out.println(String.format("Local Video Size: %s ; Remote Video Size: %s", si.getVideoStreamInfo().getEncoderSize(),
					si.getVideoStreamInfo().getDecoderSize()));
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if ((mListener != null) && mListener.canDetectOrientation()) {
            mListener.disable();
        }

		
		
		// Floating windows added through WindowManager stay on screen after the activity leaves,
		// so the preview is removed here and added again in onResume.
		if (mLayout != null&&localSurfaceView!=null) {
			if (mLayout.getParent()!=null&&localSurfaceView.getParent() != null) {
			mLayout.removeView(localSurfaceView);
			mWindowManager.removeView(mLayout);
			}
		}
		// Stops sending video while the screen is not in the foreground; updateVideo turns it back
		// on.
		if (isVideo) {
			cciSipSdk.sendVideo(sessionId, false);
		}
		
		super.onPause();
	}

	/**
	 * Reads the session the screen was started with into the static sessionId, builds a new remote
	 * renderer of the matching kind and starts sending video. Each call replaces remoteSurfaceView.
	 */
	public void updateVideo() {
		Session cur = myApplication.getCurrentSession();
		sessionId = getIntent().getStringExtra("sessionId");
		System.out.println("sessionId "+sessionId);
		if (cur.isDataVideo()) {
			createDataVideoRenderer();
		} else {
			createRemoteVideoRenderer();
		}
		cciSipSdk.sendVideo(sessionId, true);
	}

	/**
	 * Replaces remoteSurfaceView with a normal video renderer and lets the SDK place it in
	 * llRemoteView.
	 */
	public void createRemoteVideoRenderer() {
		System.out.println("createRemoteVideoRenderer");
		
		remoteSurfaceView = cciSipSdk.createRenderer(CCIVideoActivity.this);
		cciSipSdk.addRendererToContainer(remoteSurfaceView, llRemoteView);
	}

	
	
	/**
	 * Same as createRemoteVideoRenderer but uses the SDK's data-video renderer, chosen when the
	 * current session is a data video.
	 */
	public void createDataVideoRenderer() {
		System.out.println("createDataVideoRenderer");
		remoteSurfaceView = cciSipSdk.createDataVideoRenderer(CCIVideoActivity.this);
		cciSipSdk.addRendererToContainer(remoteSurfaceView, llRemoteView);
	}

	public void createlocalVideoRenderer() {
		// The lock is static, so renderer creation is serialised across every instance of this
		// screen.
		synchronized (SYNC_LOCK) {
			localSurfaceView = cciSipSdk.createLocalRenderer(CCIVideoActivity.this);
		}
	}

	/**
	 * Dispatches on the "state" extra. Most states are only logged; InviteClosed,
	 * InviteUpdateRequest and InviteUpdated change the call or the UI.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("MyBroadcastReciver "+action);
			if (action.equals("CCISipSDKListener")) {
				if ("InviteRinging".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteRinging");
				} else if ("InviteFailure".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteFailure");
				} else if ("InviteConnected".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteConnected");
				} else if ("InviteClosed".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteClosed");
					// Marked before finishing so onDestroy resets the carried-over call time.
					isfinish=true;
					CCIVideoActivity.this.finish();
				} else if ("InviteAnswered".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteAnswered");
				} else if ("InviteUpdateRequest".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteUpdateRequest");
					System.out.println("requestVideo "+intent.getBooleanExtra("requestVideo", false));
					if (intent.getBooleanExtra("requestVideo", false)) {// 对方请求视频
						// The dialog cannot be dismissed by back or by tapping outside, so the
						// peer's request always gets one of the two answers.
						new AlertDialog.Builder(CCIVideoActivity.this).setTitle("视频请求").setMessage("对方请求切换为视频通话，是否同意？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										cciSipSdk.answerUpdateToVideoCall(0);// 是
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										cciSipSdk.answerUpdateToVideoCall(1);// 取消
									}
								})
								.setCancelable(false).show();
					}
				} else if ("InviteUpdated".equals(intent.getStringExtra("state"))) {
					System.out.println("CCISipSDKListener - InviteUpdated");
					System.out.println("existsVideo "+intent.getBooleanExtra("existsVideo", false));
					// Upgrade to video: the local renderer is built before showView, which
					// attaches it, and then updateVideo rebuilds the remote view. Camera,
					// loudspeaker and mute are then reset to front, on and off in both the SDK and
					// the UI.
					if (intent.getBooleanExtra("existsVideo", false)&&!isVideo) {
						
						createlocalVideoRenderer();
						showView();
						updateVideo();
						
						useFrontCamera=true;
						cciSipSdk.setVideoOrientation(270);
						cciSipSdk.setVideoQuality(0);
						
						activity_video_speak.setBackgroundResource(R.drawable.speak_on);
						loudspeakerStatusBoolean=true;
						video_status_speak.setVisibility(View.GONE);
						activity_video_voice.setBackgroundResource(R.drawable.mute_off);
						muteMicrophoneBoolean=false;
						video_status_voice.setVisibility(View.GONE);
						cciSipSdk.setLoudspeakerStatus(true);
						cciSipSdk.muteMicrophone(false);
						head_view.setVisibility(View.GONE);
	    				head_title.setVisibility(View.GONE);
	    				
	    				isVideo=true;
	    				
						activity_call_change.setBackgroundResource(R.drawable.video_on);
					}else if (!intent.getBooleanExtra("existsVideo", false)&&isVideo) {
						isVideo=false;
	    				head_view.setVisibility(View.VISIBLE);
	    				head_title.setVisibility(View.VISIBLE);
	    				activity_call_change.setBackgroundResource(R.drawable.video_off);
	    				
	    				activity_video_speak.setBackgroundResource(R.drawable.speak_on);
						loudspeakerStatusBoolean=true;
						video_status_speak.setVisibility(View.GONE);
						activity_video_voice.setBackgroundResource(R.drawable.mute_off);
						muteMicrophoneBoolean=false;
						video_status_voice.setVisibility(View.GONE);
						
						cciSipSdk.setLoudspeakerStatus(true);
						cciSipSdk.muteMicrophone(false);
						if (mLayout.getParent()!=null&&localSurfaceView.getParent() != null) {
							isLocalShow=false;
							mLayout.removeView(localSurfaceView);
							mWindowManager.removeView(mLayout);
							}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 1.音频开关.
		 */
		case R.id.activity_video_voice:
			// The assignment flips the flag and tests its new value: false becomes true, so the
			// microphone is muted and the status icon appears.
			if (muteMicrophoneBoolean=!muteMicrophoneBoolean) {
				activity_video_voice.setBackgroundResource(R.drawable.mute_on);
				// 静音
				cciSipSdk.muteMicrophone(true);
				video_status_voice.setVisibility(View.VISIBLE);
			} else {
				activity_video_voice.setBackgroundResource(R.drawable.mute_off);
				// 取消静音
				cciSipSdk.muteMicrophone(false);
				video_status_voice.setVisibility(View.GONE);
			}
			break;

		/**
		 * 5.免提.
		 */
		case R.id.activity_video_speak:
			// Same toggle pattern: when the flag turns false, audio goes to the earpiece and the
			// status icon shows that loudspeaker is off.
			if (loudspeakerStatusBoolean = !loudspeakerStatusBoolean) {
				activity_video_speak.setBackgroundResource(R.drawable.speak_on);
				// 开启扬声器
				cciSipSdk.setLoudspeakerStatus(true);
				video_status_speak.setVisibility(View.GONE);
			} else {
				activity_video_speak.setBackgroundResource(R.drawable.speak_off);
				// 切换为听筒
				cciSipSdk.setLoudspeakerStatus(false);
				video_status_speak.setVisibility(View.VISIBLE);
			}
			break;

		/**
		 * 6.密码
		 */
		case R.id.activity_video_password:
			// The floating preview is its own window above the activity, so it is removed while
			// the password dialog is open; both dialog buttons restore it if the call is still
			// video.
			if (isLocalShow && mLayout != null && mLayout.getParent() != null) {
				isLocalShow=false;
				mLayout.removeView(localSurfaceView);
				mWindowManager.removeView(mLayout);
			}
			LayoutInflater factory = LayoutInflater.from(CCIVideoActivity.this);
			final View textEntryView = factory.inflate(R.layout.video_password_item, null);
			final EditText Password_et = (EditText) textEntryView.findViewById(R.id.dialog_cen_name);
			AlertDialog.Builder tDialog_n = new AlertDialog.Builder(CCIVideoActivity.this).setTitle("请输入密码").setView(textEntryView)
					.setPositiveButton(R.string.myacc_set_pwd_dialog_button1_str, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String password = Password_et.getText().toString();
							// Lower-casing lets 'A' to 'D' send the same tones as 'a' to 'd'.
							password = password.toLowerCase();
							// send the password as DTMF tones, one per character
							for (int index = 0; index < password.length(); index++) {
								char chV = password.charAt(index);
								// Digits 1 to 9 send their own value, '*' sends 10, '#' sends 11,
								// 'a' to 'd' send 12 to 15, and any other character, including
								// '0', sends 0. Example: "12#" sends 1, 2, 11.
								switch (chV) {
								case '1':
									cciSipSdk.sendDtmf(sessionId, 1);
									break;
								case '2':
									cciSipSdk.sendDtmf(sessionId, 2);
									break;
								case '3':
									cciSipSdk.sendDtmf(sessionId, 3);
									break;
								case '4':
									cciSipSdk.sendDtmf(sessionId, 4);
									break;
								case '5':
									cciSipSdk.sendDtmf(sessionId, 5);
									break;
								case '6':
									cciSipSdk.sendDtmf(sessionId, 6);
									break;
								case '7':
									cciSipSdk.sendDtmf(sessionId, 7);
									break;
								case '8':
									cciSipSdk.sendDtmf(sessionId, 8);
									break;
								case '9':
									cciSipSdk.sendDtmf(sessionId, 9);
									break;
								case '*':
									cciSipSdk.sendDtmf(sessionId, 10);
									break;
								case '#':
									cciSipSdk.sendDtmf(sessionId, 11);
									break;
								case 'a':
									cciSipSdk.sendDtmf(sessionId, 12);
									break;
								case 'b':
									cciSipSdk.sendDtmf(sessionId, 13);
									break;
								case 'c':
									cciSipSdk.sendDtmf(sessionId, 14);
									break;
								case 'd':
									cciSipSdk.sendDtmf(sessionId, 15);
									break;
								default:
									cciSipSdk.sendDtmf(sessionId, 0);
									break;
								}
							}
							
							
							if (!isLocalShow&&isVideo) {
								showView();
							}
						}
					}).setNegativeButton(R.string.myacc_set_pwd_dialog_button2_str, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!isLocalShow&&isVideo) {
								showView();
							}
						}
					}).setCancelable(false);
			tDialog_n.show();
			break;

		/**
		 * 2.挂断
		 */
		case R.id.activity_video_hangout:
			// A result of 0 counts as success and closes the screen; any other value leaves the
			// call screen open with a short failure toast.
			int hangup = cciSipSdk.hangUp(sessionId);
			System.out.println("activity_video_hangout "+hangup);
			if (hangup == 0) {
				isfinish=true;
				CCIVideoActivity.this.finish();
			} else {
				Toast.makeText(CCIVideoActivity.this, "挂断失败", Toast.LENGTH_SHORT).show();
			}
			break;

		

		case R.id.activity_video_change:// 切换摄像头
			// Flips the camera flag and tests the new value. The SDK switches camera either way,
			// and the rotation is set to 270 for front or 90 for back.
			if (useFrontCamera = !useFrontCamera) {
				cciSipSdk.switchCamera();
				cciSipSdk.setVideoOrientation(270);
			} else {
				cciSipSdk.switchCamera();
				cciSipSdk.setVideoOrientation(90);
			}
			break;
		}
	}

	/**
	 * Builds a new floating window each call and attaches localSurfaceView to it, so that view
	 * must be detached from any earlier window first.
	 */
	private void showView(){
		isLocalShow=true;
		// 创建悬浮窗口（显示悬浮图片）
		mLayout = new LocalVedioView(getApplicationContext());
		mWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		param = mLayout.wmParams;
		mLayout.addView(localSurfaceView);
		// The white background with 2 dp padding on all sides forms a thin border around the
		// preview.
		mLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		mLayout.setPadding(DensityUtil.dip2px(CCIVideoActivity.this, 2), DensityUtil.dip2px(CCIVideoActivity.this, 2), DensityUtil.dip2px(CCIVideoActivity.this, 2), DensityUtil.dip2px(CCIVideoActivity.this, 2));

		// A phone-type window sits above ordinary app windows. Being non-focusable lets keys and
		// touches outside it reach the call screen.
		param.type = WindowManager.LayoutParams.TYPE_PHONE;
		
		param.format = PixelFormat.RGBA_8888;

		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		param.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		// 设置可以显示在状态栏上
		param.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		param.alpha = 1.0f;

		// Pinned to the top-right corner: 100x140 dp in portrait, or 140x100 dp if the screen was
		// in landscape at onCreate.
		param.gravity = Gravity.RIGHT | Gravity.TOP;
		param.x = 0;
		param.y = 0;
		// 设置悬浮窗口长宽数据
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			param.width = DensityUtil.dip2px(CCIVideoActivity.this, 140);
			param.height = DensityUtil.dip2px(CCIVideoActivity.this, 100);
		} else {
			// 竖屏
			param.width = DensityUtil.dip2px(CCIVideoActivity.this, 100);
			param.height = DensityUtil.dip2px(CCIVideoActivity.this, 140);
		}

		// 显示悬浮窗口
		mWindowManager.addView(mLayout, param);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled, so it never leaves the call screen; every other key returns
		// false without calling the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
