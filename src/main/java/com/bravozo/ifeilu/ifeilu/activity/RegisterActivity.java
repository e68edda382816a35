/*
 * Collects a phone number for registration and requests an activation message for it. The number
 * must be non-empty, the terms box must be ticked and a network must be connected; the user then
 * confirms the number in a dialog. Confirming runs the RegisterCode task off the main thread. On
 * success, that task opens the validation screen with the phone extra; on failure, it shows the
 * error. The registerCode field is non-null only while a request is in flight, which blocks a
 * second request until the first ends.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class RegisterActivity extends Activity {

	private TextView regCancel_btn, regNext_btn, regAgreeRule_tv, regRule_tv;
	private EditText regPhone_et;
	private CheckBox regAgreeRule_cb;
	private RegisterCode registerCode = null;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		regCancel_btn = (TextView) findViewById(R.id.regCancel_btn);
		regNext_btn = (TextView) findViewById(R.id.regNext_btn);
		regPhone_et = (EditText) findViewById(R.id.regPhone_et);
		regAgreeRule_cb = (CheckBox) findViewById(R.id.regAgreeRule_cb);
		regAgreeRule_tv = (TextView) findViewById(R.id.regAgreeRule_tv);
		regRule_tv = (TextView) findViewById(R.id.regRule_tv);
		regCancel_btn.setOnClickListener(onClickListener);
		regNext_btn.setOnClickListener(onClickListener);
		regAgreeRule_tv.setOnClickListener(onClickListener);
		regRule_tv.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean checked = regAgreeRule_cb.isChecked();
			switch (v.getId()) {
			case R.id.regCancel_btn:
				finish();
				break;
			case R.id.regAgreeRule_tv:
				// Tapping the label flips the checkbox, so the text acts as part of the toggle.
				regAgreeRule_cb.setChecked(!checked);
				break;
			case R.id.regRule_tv:
				Uri uri = Uri.parse("http://app.example/propto.html");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			case R.id.regNext_btn:
				attemptRegister();
				break;
			}
		}
	};

	private void attemptRegister() {
		// A request is already running; the task resets this field when it finishes or is
		// cancelled.
		if (registerCode != null) return;
		phone = regPhone_et.getText().toString();
		boolean checked = regAgreeRule_cb.isChecked();
		phone = phone.trim();
		// Removes every whitespace character, not just the ends. For example, " 138 0000 0000 "
		// becomes "13800000000" before it is sent and shown.
		phone = phone.replaceAll("\\s", "");
		boolean cancle = false;
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.reg_no_phone_str, Toast.LENGTH_SHORT).show();
			cancle = true;
		}
		if (!checked) {
			Toast.makeText(this, R.string.reg_not_agree_rule_str, Toast.LENGTH_SHORT).show();
			// Both checks always run, so an empty number and an unticked box show two toasts.
			cancle = true;
		}
		// TODO 验证手机号格式

		// 执行注册操作
		boolean isNet = NetUtil.isNetworkConnected(this);
		if (!cancle) {
			if (isNet) {
				String msgs = getResources().getString(R.string.reg_dialog_message_str) + "+86 " + phone;
				new AlertDialog.Builder(this)
						.setTitle(R.string.reg_dialog_title_str).setMessage(msgs)
						.setPositiveButton(R.string.reg_dialog_button1_str, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								registerCode = new RegisterCode();
								registerCode.execute(new Void[0]);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.reg_dialog_button2_str, null).show();
			} else {
				Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT).show();
				// Versions above API 10 open the general settings screen; older versions open the
				// wireless settings screen.
				if (Build.VERSION.SDK_INT > 10) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		}
	}

	public class RegisterCode extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Shown on failure when no server comment replaces it, which covers the protocol and I/O
		 * errors.
		 */
		String errorMsg = "请求超时";

		@Override
		protected Boolean doInBackground(Void... params) {
			// 执行注册操作
			HttpDataManager httpDataManager = HttpDataManager.getInstance(RegisterActivity.this);
			try {
				httpDataManager.activeRequest(phone, RegisterActivity.this.getResources().getString(R.string.activation));
			} catch (IfeiluInterfaceException e) {
				// The server's own error comment becomes the toast text.
				errorMsg = e.getError().getComment();
				return false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before branching so a failed attempt can be retried right away.
			registerCode = null;
			if (success) {
				Intent intent = new Intent(RegisterActivity.this, ValidationActivity.class);
				intent.putExtra("phone", phone);
				startActivity(intent);
			} else {
				Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			registerCode = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is paired: start here, end in onPause, under the same page name.
		MobclickAgent.onPageStart("注册");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册");
		MobclickAgent.onPause(this);
	}
}
