/*
 * Edits the SIP account settings (user name, server address, password and company code) kept in
 * the "sipdemo" preferences. On opening, the saved values fill the fields, with a fixed address
 * used when none is stored. Done saves all four and stops SipService. Cancel closes without
 * saving. The add link shows an information dialog that can open a call dialog to customer
 * service.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.service.SipService;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;

public class SipSettingsActivity extends Activity {
	private EditText ip,username,password,comcode;
	private Button done;
	private SharedPreferences prefs;
	private TextView sip_setting_cancel_btn,sip_setting_add;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_settings);
		username = (EditText) findViewById(R.id.username);
		ip = (EditText) findViewById(R.id.ip);
		password = (EditText) findViewById(R.id.password);
		done = (Button) findViewById(R.id.done);
		sip_setting_cancel_btn  = (TextView) findViewById(R.id.sip_setting_cancel_btn);
		comcode = (EditText) findViewById(R.id.comcode);
		sip_setting_add  = (TextView) findViewById(R.id.sip_setting_add);
		sip_setting_cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves without saving; the fields' edits are lost.
				SipSettingsActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		prefs = getSharedPreferences("sipdemo", Context.MODE_APPEND);
		username.setText(prefs.getString("name", ""));
		// When no address has been saved, this default fills the field; it is then saved as-is if
		// Done is pressed.
		ip.setText(prefs.getString("ip", "203.0.113.10"));
		password.setText(prefs.getString("password", ""));
		comcode.setText(prefs.getString("comcode", ""));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each value is committed in its own synchronous edit before the service is
				// stopped.
				prefs.edit().putString("name", username.getText().toString()).commit();
				prefs.edit().putString("ip", ip.getText().toString()).commit();
				prefs.edit().putString("password", password.getText().toString()).commit();
				prefs.edit().putString("comcode", comcode.getText().toString()).commit();
				Intent sipIntent = new Intent(SipSettingsActivity.this, SipService.class);
				// Only stops SipService; this screen starts nothing afterward.
				stopService(sipIntent);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		sip_setting_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SipSettingsActivity.this)
				.setMessage(
						"网络电话可为企业提供虚拟总机、数字分机、虚拟一号通、客服语音IVR、呼叫中心队列管理以及电话会议等功能。如需开通请详询客服电话000-00000000")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("联系客服",
						new DialogInterface.OnClickListener() {
							// Hands the same number shown in the message to
							// PhoneUtil.showTelDialog, then closes this dialog.
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								PhoneUtil
										.showTelDialog(
												SipSettingsActivity.this,
												"000-00000000");
								dialog.dismiss();
							}
						}).show();
			}
		});
	}
}
