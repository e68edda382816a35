/*
 * Lets the user switch the blacklist and hide settings for the target named by the cid, phone and
 * key intent extras, using the stored session id. getState fetches both flags on a worker thread
 * into isBlack and isHide. The handler then writes them to the two switches in inverted form, so a
 * switch is on when its flag is off. Each switch change sends the matching add or cancel request
 * on its own thread and then posts 20002, which reruns getState so the switches are reset from a
 * fresh fetch. Codes 20000 and 20001 open and close one shared progress dialog around each
 * request.
 */
package com.bravozo.ifeilu.ifeilu.activity.colleague;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.CheckSwitchButton;

import org.json.JSONObject;

public class ColleageCompetenceActivity extends FragmentActivity implements View.OnClickListener {

	private CheckSwitchButton activity_colleague_competence_blacklist_bt,activity_colleague_competence_shield_bt;
	private Button activity_colleague_competence_back_bt;
	private String cid, sid, key,phone;
	private HttpDataManager httpDataManager;
	/**
	 * Written by worker threads in getState and the switch listeners, and read by the handler on
	 * the main thread when it sets the switches.
	 */
	private Boolean isBlack = false;
	private Boolean isHide = false;
	/**
	 * Non-null while the progress dialog is showing; 20000 creates a dialog only when this is
	 * null, so overlapping requests share one dialog.
	 */
	private ProgressDialog proDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues_competence);

		httpDataManager = HttpDataManager.getInstance(this);

		key = getIntent().getStringExtra("key");
		cid = getIntent().getStringExtra("cid");
		phone = getIntent().getStringExtra("phone");
		sid = IfeiluPreference.getInstance(this).getSessionId();
		
		// Started before the views are looked up, which is fine because the result reaches the
		// switches only through message 20001, and the main thread handles that only after
		// onCreate has returned.
		getState();

		activity_colleague_competence_blacklist_bt = (CheckSwitchButton) findViewById(R.id.activity_colleague_competence_blacklist_bt);
		activity_colleague_competence_shield_bt = (CheckSwitchButton) findViewById(R.id.activity_colleague_competence_shield_bt);
		activity_colleague_competence_back_bt = (Button) findViewById(R.id.activity_colleague_competence_back_bt);
		
		activity_colleague_competence_back_bt.setOnClickListener(this);
		
		activity_colleague_competence_blacklist_bt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				System.out.println(!isChecked);
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(20000);
						try {
							String result = "";
							// The switch is shown inverted, so unchecking it means "blacklist":
							// unchecking calls addBlack and checking calls cancelBlack.
							if (!isChecked) {
								result = httpDataManager.addBlack(sid, cid,phone, key);
							} else {
								result = httpDataManager.cancelBlack(sid, cid,phone, key);
							}
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getBoolean("success")) {
								// Only a success response updates the local flag; a failure posts
								// the server's fail_code for the handler to toast, and exceptions
								// are only printed.
								isBlack = !isChecked;
							} else {
								int fail_code = jsonObject.getInt("fail_code");
								handler.sendEmptyMessage(fail_code);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent on every path, exceptions included, so getState re-reads the state
						// and its 20001 closes the dialog that 20000 opened above.
						handler.sendEmptyMessage(20002);
					}
				}).start();
			}
		});
		
		activity_colleague_competence_shield_bt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				System.out.println(!isChecked);
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(20000);
						try {
							String result = "";
							// Same inverted scheme as the blacklist switch: unchecking calls
							// addHide and checking calls cancelHide.
							if (!isChecked) {
								result = httpDataManager.addHide(sid, cid,phone, key);
							} else {
								result = httpDataManager.cancelHide(sid, cid,phone, key);
							}
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getBoolean("success")) {
								isHide = !isChecked;
							} else {
								int fail_code = jsonObject.getInt("fail_code");
								handler.sendEmptyMessage(fail_code);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(20002);
					}
				}).start();
			}
		});
	}
	
	private void getState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(20000);
				try {
					String result = httpDataManager
							.getColleagueAccessByUser(sid, cid,phone, key);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						String data = jsonObject.getString("data");
						// A data value of the string "null" resets both flags to false.
						if (data != null && !"null".equals(data)) {
							JSONObject dataJsonObject = new JSONObject(data);
							isBlack = dataJsonObject.getBoolean("isBlack");
							isHide = dataJsonObject.getBoolean("isHide");
						} else {
							isBlack = false;
							isHide = false;
						}

					} else {
						int fail_code = jsonObject.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted after the try block, so the dialog closes and the switches are rewritten
				// even when the request or parsing failed; they then show the previous flag
				// values.
				handler.sendEmptyMessage(20001);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_colleague_competence_back_bt:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;

		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Case order does not matter in a Java switch: default handles every code not listed,
			// including unknown fail_codes.
			switch (msg.what) {
			default:
				Toast.makeText(ColleageCompetenceActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(ColleageCompetenceActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 784:
				Toast.makeText(ColleageCompetenceActivity.this, "企业未找到",
						Toast.LENGTH_SHORT).show();
				break;
			// Trace of one toggle: the listener thread posts 20000 and the dialog opens. After its
			// request it posts 20002, and getState posts 20000 again, which adds no dialog because
			// proDialog is set. Then 20001 dismisses the dialog.
			case 20000:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(
							ColleageCompetenceActivity.this, null, "设置中...", true,
							false);
				}
				break;
			case 20001:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				
				activity_colleague_competence_blacklist_bt.setCheck(!isBlack);
				activity_colleague_competence_shield_bt.setCheck(!isHide?true:false);
				
				break;
			case 20002:
				getState();
				break;
			}
		};
	};

}
