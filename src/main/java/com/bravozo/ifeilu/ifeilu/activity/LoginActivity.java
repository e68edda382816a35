/*
 * Handles sign-in with a phone number and password. attemptLogin checks the form on the UI thread,
 * copies the input into the phone and password fields and starts UserLoginTask. That task calls
 * the login service, stores the session in preferences and the database, restarts push and reports
 * device details. onPostExecute then opens MainActivity or shows the error on a field. The
 * mAuthTask and proDialog fields are shared between the activity and the task, and each is cleared
 * when the task posts its result. A long press on the header opens settings, and returning from
 * there shows the current server address.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.SettingsActivity;
import com.bravozo.ifeilu.ifeilu.bean.TUser;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.NotificationUtil;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Request code for the settings screen; onActivityResult matches it and shows the server
	 * address whatever resultCode the settings screen returns.
	 */
	private static final int SETTING_REQUEST = 1;
	/**
	 * Non-null while a login is running, so attemptLogin returns early and a second tap or Done
	 * key press starts no second task; onPostExecute and onCancelled reset it.
	 */
	private UserLoginTask mAuthTask = null;
	private ProgressDialog proDialog = null;

	// UI references.
	private EditText loginPhone_et, loginPassword_et;
	private Button loginEnsure_btn;
	private TextView forgotPwd,newUser;
	private IfeiluPreference mPreference ;

	/**
	 * Written by attemptLogin on the UI thread and read by doInBackground, so the task sends the
	 * values from the moment of the attempt.
	 */
	private String phone,password;

	private DataBaseDataManager dataBaseDataManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SETTING_REQUEST == requestCode){
            Toast.makeText(LoginActivity.this,HttpDataManager.getInstance(this).getDomainServerAddr(),Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        //取消百度推送消息
        NotificationUtil.cancelAllMSG(this);
        // Push stays stopped on this screen and is started again only after a successful login in
        // UserLoginTask.
        PushManager.stopWork(this);
		
		findViewById(R.id.login_top).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, SettingsActivity.class),SETTING_REQUEST);

				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		
		// Set up the login form.

		loginPhone_et = (EditText) findViewById(R.id.loginPhone_et);

		loginPassword_et = (EditText) findViewById(R.id.loginPassword_et);
		loginEnsure_btn = (Button) findViewById(R.id.loginEnsure_btn);
		forgotPwd = (TextView)findViewById(R.id.forgotPwd_tv);
		newUser = (TextView)findViewById(R.id.newUser_tv);

		mPreference = IfeiluPreference.getInstance(LoginActivity.this);

		
		loginEnsure_btn.setOnClickListener(onClickListener);
		newUser.setOnClickListener(onClickListener);
		forgotPwd.setOnClickListener(onClickListener);

		//设置loginPassword_et 键盘回车键动作
		loginPassword_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						boolean isredo=false;
						// Only the Done action submits; any other action returns false and keeps
						// its default handling.
						if (id == EditorInfo.IME_ACTION_DONE) {
							attemptLogin();
							isredo=true;
						}

						return isredo;
					}
				});

		//填入上次登录的手机号
		if (mPreference.getCurrentUser()!=null){
			loginPhone_et.setText(mPreference.getCurrentUser());
		}

	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid password, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */

	public void attemptLogin() {
				if (mAuthTask != null){
					return;
				}
			

				// Reset errors.
				loginPassword_et.setError(null);
				loginPhone_et.setError(null);

				password = loginPassword_et.getText().toString();
				phone = loginPhone_et.getText().toString();

				boolean cancel = false;
				View focusView = null;


				// 對passwork进行检测
				if (TextUtils.isEmpty(password)) {
					loginPassword_et.setError(getString(R.string.error_field_required));
					focusView = loginPassword_et;
					cancel = true;
				}else  if (password.length() < 6) {
					loginPassword_et.setError(getString(R.string.error_password_required));
					focusView = loginPassword_et;
					loginPassword_et.setText("");
					cancel = true;
				} else if (!password.matches("^\\w+$")) {
					loginPassword_et.setError(getString(R.string.error_password));
					focusView = loginPassword_et;
					loginPassword_et.setText("");
					cancel = true;
				}

				// The phone is checked after the password, so when both fields fail, focusView
				// ends on the phone field; only emptiness is checked, not the format.
				if(TextUtils.isEmpty(phone)){
					loginPhone_et.setError(getString(R.string.error_field_required));
					focusView = loginPhone_et;
					cancel = true;
				}

				if (cancel) {
					// There was an error; don't attempt login and focus the first
					// form field with an error.
					focusView.requestFocus();
				} else {
					// Show a progress spinner, and kick off a background task to
					// perform the user login attempt.
					if(null==proDialog){
						proDialog = ProgressDialog
								.show(LoginActivity.this, null, "登录中...", true, false);
					}
					
					mAuthTask = new UserLoginTask();
					mAuthTask.execute((Void) null);
				}
	 

	}

	public void regestUser() {
		Intent regIntent = new Intent(LoginActivity.this, RegisterActivity.class);
		LoginActivity.this.startActivity(regIntent);
		return;
	}



	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends
			AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Default message, kept when the request fails by an exception that does not set errMsg
		 * (network, JSON or runtime errors).
		 */
		private String errMsg="登录超时";

		@Override
		protected Boolean doInBackground(Void... params) {

			HttpDataManager httpDataManager = HttpDataManager.getInstance(LoginActivity.this);
			dataBaseDataManager = DataBaseDataManager.getInstance(getBaseContext());
			// Login time in epoch milliseconds, taken before the request and saved on the TUser
			// record.
			String lastTime = String.valueOf(new Date().getTime());

			try {
				String result = httpDataManager.appuserLogin(phone, password);

				JSONObject jsonObject = new JSONObject(result);
				// A success response carries the session id in "data"; a failure response carries
				// a message in "msg", which onPostExecute uses to pick a field.
				if (jsonObject.optBoolean("success")) {
					String sessionId = jsonObject.optString("data");

					// optString returns an empty string when "cyAccs" is absent, so saveCCI is
					// skipped instead of a JSONException being thrown.
					if(!"".equals(jsonObject.optString("cyAccs"))){
						JSONArray jsonArray = new JSONArray(jsonObject.optString("cyAccs"));
						dataBaseDataManager.saveCCI(jsonArray, phone);
					}

					TUser user = new TUser();
					user.setPhone(phone);
					user.setSid(sessionId);
					user.setLastLoginTime(lastTime);

					ContentValues values = user.toFixedContentValues4ifeilu();

					dataBaseDataManager.saveOrUpdateUser(values);

					mPreference.putSessionId(sessionId);
					mPreference.putCurrentUser(phone);
					mPreference.putCPassword(password);
					mPreference.putIsLogout(false);
					mPreference.putIsFirstUpdate(true);
					//清除多余数据
                    dataBaseDataManager.delAllCardWithoutUser(phone);
                    dataBaseDataManager.delAllCompanyWithoutUser(phone);

					//開啟push service
					PushManager.startWork(getApplicationContext(),
							0,SplashActivity.baiduKey);

					
					//提交手机信息
					StringBuffer buffer = new StringBuffer();
					buffer.append("appName:").append(getResources().getString(R.string.app_name)).append(";")
						  .append("IMEI:").append(PhoneUtil.getIMEI(LoginActivity.this)).append(";")
						  .append("macAddress:").append(PhoneUtil.getLocalMacAddress(LoginActivity.this)).append(";")
						  .append("phoneModel:").append(PhoneUtil.getphonemodel().trim()).append(";")
						  .append("systemVersion:").append(PhoneUtil.getsysversion());
					String phoneinfo = buffer.toString().replace(' ', '_');
					// A failure here is only logged, so the login still succeeds even if the
					// device details are not submitted.
					try {
						httpDataManager.commitPhoneInfo(phone, mPreference.getCurrentVersionName(), phoneinfo);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return true;
					
				} else {
					errMsg = jsonObject.optString("msg");
					return false;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (IfeiluInterfaceException e) {
				// A service-declared error supplies its own text, which onPostExecute compares
				// against known messages.
				errMsg = e.getError().getComment();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (RuntimeException e) {
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task lets attemptLogin start a new attempt after either outcome.
			mAuthTask = null;

			if(proDialog != null){
				proDialog.dismiss();
				proDialog = null;
			}

			if (success) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is hidden before the
				// screen changes.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),2);
				Intent loginIntent = new Intent(LoginActivity.this,MainActivity.class);
				startActivity(loginIntent);
				// Finishing removes the login screen, so Back from MainActivity does not return to
				// it.
				LoginActivity.this.finish();
			} else {
				// Errors are sent to a field by their exact text: an unregistered phone marks the
				// phone field, a password mismatch is shown as a shorter message, and anything
				// else goes on the password field, which is always cleared.
				if("手机号未注册".equals(errMsg)){
					loginPhone_et.setError(errMsg);
					loginPassword_et.setText("");
					loginPhone_et.requestFocus();
				}else if("密码匹配失败".equals(errMsg)){
					errMsg ="密码错误";
					loginPassword_et.setError(errMsg);
					loginPassword_et.setText("");
					loginPassword_et.requestFocus();
				}else{
					loginPassword_et.setError(errMsg);
					loginPassword_et.setText("");
					loginPassword_et.requestFocus();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.newUser_tv:
					LoginActivity.this.regestUser();
					break;
				case R.id.forgotPwd_tv:
					LoginActivity.this.regestUser();
					break;
			case R.id.loginEnsure_btn:

				// Without a network, no login is tried; SDK versions above 10 open general
				// settings, and older ones open wireless settings.
				if (!NetUtil.isNetworkConnected(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this,"请先连接网络",Toast.LENGTH_SHORT).show();
					int sdkVersion = android.os.Build.VERSION.SDK_INT;
					if(sdkVersion > 10){
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					} else{
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				} else {
					attemptLogin();			
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Page and session tracking are paired: they start in onResume and end in onPause.
		MobclickAgent.onPageStart("登录");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("登录");
		MobclickAgent.onPause(this);
	}	

}
