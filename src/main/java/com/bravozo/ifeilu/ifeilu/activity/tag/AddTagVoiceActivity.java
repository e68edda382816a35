/*
 * Records a voice note while the button is held, uploads the .amr file, then attaches the server's
 * returned file reference as a "Voice" tag to the contact passed in the "markedphone" and
 * "markedName" extras. Touch events drive the flow: press starts SoundMeter and amplitude polling,
 * and release stops it, then either cancels or calls update. The upload result arrives in
 * onUploadDone, which calls sendMsg on a worker thread. Every UI change from the worker thread is
 * posted as a numeric code to handler, and code 88888 returns RESULT_OK with a "time" extra and
 * finishes.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.SoundMeter;
import com.bravozo.ifeilu.ifeilu.util.UploadUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTagVoiceActivity extends Activity implements
		UploadUtil.OnUploadProcessListener {

	/**
	 * Holds the local .amr path while recording, then is overwritten in onUploadDone with the
	 * server's "data" value, which sendMsg sends as voicePath.
	 */
	private String voicepath = "";
	private TextView activity_add_tag_voice_bt;
	private RelativeLayout formclient_emp;
	private ImageView volume;
	private Button activity_add_tag_voice_back;
	private SoundMeter meter = null;
	private String markedphone;
	private String markedName;
	private IfeiluPreference mPreference;

	private ProgressDialog proDialog = null;// 发送中...
	private ProgressDialog imgDialog = null;// 上传中...
	/**
	 * BASE scales the raw amplitude before the decibel estimate in updateMicStatus, and SPACE is
	 * the polling period in milliseconds.
	 */
	private int BASE = 600;
	private int SPACE = 200;// 间隔取样时间
	private final Handler mHandler = new Handler();

	/**
	 * updateMicStatus reschedules this runnable itself, so polling continues until the recording
	 * panel is no longer shown.
	 */
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		@Override
		public void run() {
			AddTagVoiceActivity.this.updateMicStatus();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(AddTagVoiceActivity.this,
							null, "发送中...", true, false);
				}
				break;
			case 10001:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				break;
			case 10002:
				if (imgDialog == null) {
					imgDialog = ProgressDialog.show(AddTagVoiceActivity.this,
							null, "上传中...", true, false);
				}
				break;
			case 10003:
				if (imgDialog != null) {
					imgDialog.dismiss();
					imgDialog = null;
				}
				break;
			// A server fail_code reaches here unchanged as msg.what, so only 1 and 0 have their
			// own texts.
			case 1:
				Toast.makeText(AddTagVoiceActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(AddTagVoiceActivity.this, "未知错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				Toast.makeText(AddTagVoiceActivity.this, "发送成功",
						Toast.LENGTH_SHORT).show();
				Intent mIntent = new Intent(AddTagVoiceActivity.this,
						TagActivity.class);
				// The incoming "time" extra is passed back as is; if it is missing or empty, the
				// current time in milliseconds is used.
				String time = getIntent().getStringExtra("time");
				if (time == null || "".equals(time)) {
					time = System.currentTimeMillis() + "";
				}
				System.out.println("++++" + time);
				mIntent.putExtra("time", time);
				AddTagVoiceActivity.this.setResult(RESULT_OK, mIntent);
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
			default:
				Toast.makeText(AddTagVoiceActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tag_voice);
		activity_add_tag_voice_bt = (TextView) findViewById(R.id.activity_add_tag_voice_bt);
		formclient_emp = (RelativeLayout) findViewById(R.id.formclient_emp);
		volume = (ImageView) findViewById(R.id.volume);
		activity_add_tag_voice_back = (Button) findViewById(R.id.activity_add_tag_voice_back);
		meter = new SoundMeter();
		mPreference = IfeiluPreference.getInstance(this);
		markedphone = getIntent().getStringExtra("markedphone");
		markedName = getIntent().getStringExtra("markedName");
		activity_add_tag_voice_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			}
		});

		activity_add_tag_voice_bt.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are handled while online, or while the panel is already showing, so a
				// recording that has started can still be stopped after the network drops.
				if (NetUtil.isNetworkConnected(AddTagVoiceActivity.this)
						|| formclient_emp.getVisibility() == View.VISIBLE) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						System.out.println("start");
						// The file name joins the current user and the press time, e.g.
						// "<user>_<millis>.amr", under Ifeilu/voice on external storage.
						voicepath = Environment.getExternalStorageDirectory()
								+ "/Ifeilu/voice/"
								+ mPreference.getCurrentUser() + "_"
								+ System.currentTimeMillis() + ".amr";
						meter.start(voicepath);
						formclient_emp.setVisibility(View.VISIBLE);
						activity_add_tag_voice_bt
								.setBackgroundResource(R.drawable.voice_round_on);
						// Starts the polling loop; it only continues while formclient_emp is
						// shown, which the line above makes true.
						updateMicStatus();
						Toast.makeText(AddTagVoiceActivity.this, "开始录音",
								Toast.LENGTH_SHORT).show();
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
						activity_add_tag_voice_bt
								.setBackgroundResource(R.drawable.voice_round);

						// getY is relative to the button, so releasing more than 200 pixels above
						// its top edge discards the recording instead of uploading it.
						if (event.getY() < -200) {
							Toast.makeText(AddTagVoiceActivity.this, "取消发送",
									Toast.LENGTH_SHORT).show();
						} else {
							// 上传录音文件，并且发送消息
							update(voicepath);

						}
						break;
					case MotionEvent.ACTION_CANCEL:
						meter.stop();
						formclient_emp.setVisibility(View.GONE);
						activity_add_tag_voice_bt
								.setBackgroundResource(R.drawable.voice_round);
						break;
					default:
						// Move events use the same -200 threshold to switch the panel between its
						// recording look and its cancel look.
						System.out.println(event.getX() + " ; " + event.getY());
						if (event.getY() < -200) {
							volume.setVisibility(View.GONE);
							formclient_emp
									.setBackgroundResource(R.drawable.bg_im_sound10);

						} else {
							volume.setVisibility(View.VISIBLE);
							formclient_emp
									.setBackgroundResource(R.drawable.bg_im_sound9);
						}
						break;
					}
				} else {
					Toast.makeText(AddTagVoiceActivity.this, "请先链接网络",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

	}

	/**
	 * 发送消息
	 */
	private void sendMsg() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 10001 first clears any leftover sending dialog so that 10000 shows a fresh one.
				handler.sendEmptyMessage(10001);
				handler.sendEmptyMessage(10000);

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("voicePath", voicepath);
					jsonObject.put("type", "Voice");
					jsonObject.put("textValue", "");
					String result = HttpDataManager.getInstance(
							AddTagVoiceActivity.this).addOtherTag(
							mPreference.getSessionId(), markedphone,
							jsonObject.toString(), markedName);
					System.out.println(result);
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						handler.sendEmptyMessage(88888);
					} else {
						// A reply without fail_code throws here and ends in the catch, which sends
						// 90000.
						int fail_code = json.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(90000);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(90000);
				}

				// Reached whatever the outcome, so the sending dialog is dismissed after both
				// success and failure.
				handler.sendEmptyMessage(10001);

			}
		}).start();
	}

	/**
	 * The upload posts the file with the sessionId to the addTagFile endpoint, and this activity
	 * receives the result in onUploadDone.
	 */
	private void update(String bpath) {
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态

		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId",
				IfeiluPreference.getInstance(AddTagVoiceActivity.this)
						.getSessionId());
		uploadUtil.uploadFile(
				bpath,
				HttpDataManager.getInstance(AddTagVoiceActivity.this)
						.getDomainServerAddr() + "/ifeilu-api/commInterface/addTagFile",
				params);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// A non-200 response sends 90000, which shows the network error toast. A body that fails
		// to parse as JSON, or has no "data" key, also gets the network error toast, and no tag is sent.
		if (responseCode == 200) {
			JSONObject reply;
			try {
				reply = new JSONObject(message);
				// sendMsg reads voicepath, so the server's value must be stored before sendMsg is
				// called.
				voicepath = reply.get("data") + "";

				handler.sendEmptyMessage(10003);

				// 上传完成后进行发送消息
				sendMsg();
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(90000);
			}

		} else {

			handler.sendEmptyMessage(90000);

		}
	}

	@Override
	public void initUpload(int fileSize) {

	}

	@Override
	public void onUploadProcess(int uploadSize) {

	}

	private void updateMicStatus() {
		if (formclient_emp.isShown()) {
			// The cast binds before the division, so the integer amplitude is divided by 600. For
			// example, 6000 gives ratio 10, which gives 20 dB. A ratio of 1 or less keeps 0 dB.
			int ratio = (int) meter.getAmplitude() / BASE;
			int db = 0;// 分贝
			if (ratio > 1)
				db = (int) (20 * Math.log10(ratio));
			// Each 5 dB band selects the next image. For example, 20 dB gives 20 / 5 = 4, so amp4
			// is shown, while anything under 10 dB shows amp1 and 35 dB or more shows amp7.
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

}
