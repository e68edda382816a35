/*
 * Lets the user write and post a project update. onCreate reads the ids, phone and optional
 * prefilled text from the intent. The OK button posts them through HttpDataManager.publishDynamic
 * on a new thread. The JSON reply becomes a message code for the handler, which shows a toast on
 * the main thread and closes the screen on success. onResume and onPause do the same Umeng
 * tracking and one-time lock check as ShowTagPicActivity.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class AddDynamicActivity extends Activity implements View.OnClickListener {

	private EditText editText;
	/**
	 * All are intent extras. cid, parentId and pid stay strings until they are parsed at send
	 * time.
	 */
	private String text,sid,cid,pid,parentId,phone;
	private Button add_dynamic_ok,add_dynamic_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dynamic);
		editText = (EditText) findViewById(R.id.add_dynamic_et);
		
		add_dynamic_ok = (Button) findViewById(R.id.add_dynamic_ok);
		add_dynamic_ok.setOnClickListener(this);
		add_dynamic_back = (Button) findViewById(R.id.add_dynamic_back);
		add_dynamic_back.setOnClickListener(this);
		
		sid = getIntent().getStringExtra("sid");
		cid = getIntent().getStringExtra("cid");
		pid = getIntent().getStringExtra("pid");
		parentId = getIntent().getStringExtra("parentId");
		phone = getIntent().getStringExtra("phone");
		text = getIntent().getStringExtra("text");
		// Prefilled text is wrapped in a blue font tag, and the cursor is placed after it so
		// typing continues at the end.
		if(text!=null){
			editText.setText(Html.fromHtml("<font color='blue'>" + text + "</font>"));
			editText.setSelection(editText.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_dynamic_back:
			finish();
			// Back closes with the push_down exit animation and sends nothing.
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		case R.id.add_dynamic_ok:
			// The network call runs off the main thread, and results reach the UI only through the
			// handler, because toasts and finish must run on the main thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						String mText = editText.getText().toString();
						// cid, parentId and pid must be numeric. A missing or non-numeric value
						// throws before the request and is reported to the user through the
						// handler.
						String result = HttpDataManager.getInstance(AddDynamicActivity.this).publishDynamic(sid, Integer.parseInt(cid), phone, mText, Integer.parseInt(parentId), Integer.parseInt(pid));
						JSONObject json = new JSONObject(result);
						// A success of true maps to code 88888. Otherwise the server's fail_code
						// is sent as the message code.
						if (json.getBoolean("success")) {
							handler.sendEmptyMessage(88888);
						} else {
							int fail_code = json.getInt("fail_code");
							handler.sendEmptyMessage(fail_code);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}}).start();
			
			break;
		default:
			break;
	}
		
	}
	
	/**
	 * The handler is created with the activity on the main thread, so its messages are handled
	 * there. A fail_code of 0 or 1 shows the same toast as those local errors, and any other code
	 * except 88888 matches no case and shows nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On success a toast is shown, then the screen closes with the same exit animation as
			// back.
			case 88888:
				Toast.makeText(AddDynamicActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
			case 1:
				Toast.makeText(AddDynamicActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(AddDynamicActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;	
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 友盟
		 */
		MobclickAgent.onPageStart("发表项目动态");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		// This local phone is the stored current user, not the intent extra held in the field.
		String phone = mPreference.getCurrentUser();
		// The lock opens only with a session, a stored password and the flag set. The flag is
		// cleared in both branches.
		if (mPreference.containSession()&&mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {// 开启锁
				Intent lockerIntent = new Intent(this,LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}else{
			mPreference.putIsLock(false);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 友盟
		 */
		MobclickAgent.onPageEnd("发表项目动态");
		MobclickAgent.onPause(this);	
	}
}
