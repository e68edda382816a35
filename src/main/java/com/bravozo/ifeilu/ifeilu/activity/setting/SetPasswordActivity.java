/*
 * Lets a user set a new password, entered twice, for the phone number and session id passed in the
 * launching intent, then logs them in and opens the main screen. attemptPassword checks both
 * fields and the network, then starts the Password background task, which sends the password to
 * the server, saves a logged-in user row and preferences, starts push and sends device details.
 * The `password` field is shared between them as an in-flight guard. It is set when a task starts,
 * cleared on failure or cancel, and kept after success. onResume and onPause report page start and
 * end to analytics.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.SplashActivity;
import com.bravozo.ifeilu.ifeilu.bean.TUser;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class SetPasswordActivity extends Activity {
	
	private TextView setpwdTitle_tv,setpwdCancel_btn,setpwdNext_btn,phoneNum_tv;
	private EditText setpwdPwd1_et,setpwdPwd2_et;
	
	/**
	 * Non-null while a submission is running or after it succeeded; attemptPassword returns at
	 * once when set, so repeated taps on Next send only one request.
	 */
	private Password password;
	private String sessionId, phone;
	IfeiluPreference mPreference;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setpwdCancel_btn:
				SetPasswordActivity.this.finish();
				break;
			case R.id.setpwdNext_btn:
				attemptPassword();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		
		setpwdTitle_tv = (TextView) findViewById(R.id.setpwdTitle_tv);
		setpwdCancel_btn = (TextView) findViewById(R.id.setpwdCancel_btn);
		setpwdNext_btn = (TextView) findViewById(R.id.setpwdNext_btn);
		phoneNum_tv = (TextView) findViewById(R.id.phoneNum_tv);				
		setpwdPwd1_et = (EditText) findViewById(R.id.setpwdPwd1_et);
		setpwdPwd2_et = (EditText) findViewById(R.id.setpwdPwd2_et);
		
		mPreference = IfeiluPreference.getInstance(this);
		
		Intent intent = getIntent();
		sessionId = intent.getStringExtra("sessionId");
		// Only flag 1 picks the alternate title; a missing extra defaults to 0 and shows the
		// regular setup title.
		int flag = intent.getIntExtra("flag", 0);
		phone = intent.getStringExtra("phone");
		phoneNum_tv.setText(phone);
		if (flag == 1) {
			setpwdTitle_tv.setText(getResources().getString(R.string.myacc_set_password_str));
		} else {
			setpwdTitle_tv.setText(getResources().getString(R.string.setpwd_title_str));
		}
        int color = getResources().getColor(R.color.text_color);
		setpwdPwd1_et.setTextColor(color);
		setpwdPwd2_et.setTextColor(color);
		
		setpwdCancel_btn.setOnClickListener(onClickListener);
		setpwdNext_btn.setOnClickListener(onClickListener);
	}
	
	//send pwd
	public void attemptPassword() {
		if (password != null) {
			return;
		}
		String ps1 = setpwdPwd1_et.getText().toString();
		String ps2 = setpwdPwd2_et.getText().toString();
		
		boolean cancle = false;
		
		// Checks run in order and the first failure wins, clearing only the offending field. For
		// example "abc12" (5 chars) fails the 6–20 length rule and clears the first field. Length
		// is tested on ps1 alone, but the final equality check makes ps2 obey it too. "\w+"
		// accepts only letters, digits and underscore, so "pass word" fails.
		if (TextUtils.isEmpty(ps1) || TextUtils.isEmpty(ps2)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			cancle = true;
		} else if (ps1.length() < 6 || ps1.length() > 20) {
			Toast.makeText(this, R.string.setpwd_tip1_str, Toast.LENGTH_SHORT).show();
			setpwdPwd1_et.setText("");
			cancle = true;
		} else if (!ps1.matches("^\\w+$")) {
			Toast.makeText(this, R.string.setpwd_tip3_str, Toast.LENGTH_SHORT).show();
			setpwdPwd1_et.setText("");
			cancle = true;
		} else if (!ps2.matches("^\\w+$")) {
			Toast.makeText(this, R.string.setpwd_tip3_str, Toast.LENGTH_SHORT).show();
			setpwdPwd2_et.setText("");
			cancle = true;
		} else if (!TextUtils.equals(ps1, ps2)) {
			Toast.makeText(this, R.string.setpwd_tip2_str, Toast.LENGTH_SHORT).show();
			setpwdPwd2_et.setText("");
			cancle = true;
		}
		
		if (!cancle) {
			// Without a network the guard stays null, so the user can return from wireless
			// settings and tap Next again.
			boolean isNet = NetUtil.isNetworkConnected(SetPasswordActivity.this);
			if (isNet) {
				password = new Password();
				password.execute();
			} else {
				Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}
		}
	}
	
	public class Password extends AsyncTask<Void, Void, Boolean>{
		HttpDataManager httpData = HttpDataManager.getInstance(SetPasswordActivity.this);
		DataBaseDataManager dataBaseDataManager = DataBaseDataManager.getInstance(SetPasswordActivity.this);
		String errorMsg = "请求超时";
		
		@Override
		protected Boolean doInBackground(Void... para) {
			
			// Read again on the worker thread; validation already made it equal to the second
			// field.
			String ps1 = setpwdPwd1_et.getText().toString();
		
			try {
				// The server call comes first, so any exception skips every local write below and
				// leaves the user logged out locally.
				httpData.setPassword(sessionId,ps1);
				
				TUser user = new TUser();
				user.setPhone(phone);
				user.setSid(sessionId);
				// Stored as epoch milliseconds in string form.
				user.setLastLoginTime(String.valueOf(new Date().getTime()));
				user.setState("1");
				ContentValues values = user.toFixedContentValues4ifeilu();
				dataBaseDataManager.saveOrUpdateUser(values);
				
				mPreference.putSessionId(sessionId);
				mPreference.putCurrentUser(phone);
				mPreference.putCPassword(ps1);
				mPreference.putIsLogout(false);
				
				// 启动百度云推送
				PushManager.startWork(getApplicationContext(), 0, SplashActivity.baiduKey);
				
				
			} catch (IfeiluInterfaceException e) {
				// Interface errors show the server's comment; protocol and IO failures keep the
				// default timeout message.
				errorMsg = e.getError().getComment();
				return false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			// Sending device details is best effort: its errors are only printed, and the task
			// still returns true.
			try {
				String phoneinfo = "IMEI:"+PhoneUtil.getIMEI(SetPasswordActivity.this)+";macAddress:"+PhoneUtil.getLocalMacAddress(SetPasswordActivity.this)+";phoneModel:"+PhoneUtil.getphonemodel().trim()+";systemVersion:"+PhoneUtil.getsysversion();
				// Every space becomes an underscore, e.g. a model "Pixel 5" is sent as "Pixel_5".
				phoneinfo = phoneinfo.replace(' ', '_');
				HttpDataManager.getInstance(SetPasswordActivity.this).commitPhoneInfo(phone, mPreference.getCurrentVersionName(), phoneinfo);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// On success the guard is left set, so taps after the main screen has been launched do
			// nothing.
			if (success) {
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				//启动Main
				Intent intent = new Intent(SetPasswordActivity.this,MainActivity.class);
				//清空任务栈中的activity
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				// Clearing the guard on failure lets the user correct input and resubmit.
				password = null;
				Toast.makeText(SetPasswordActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task also releases the guard so a new attempt is possible.
			password = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause for the page to be
		// paired.
		MobclickAgent.onPageStart("设置密码");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("设置密码");
		MobclickAgent.onPause(this);
	}
}
