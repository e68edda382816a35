/*
 * Runs a four-field code lock screen in one of three modes picked by the "DOWHAT" extra: 0 checks
 * the entry against the current user's stored password, 1 sets a new one after it is typed twice,
 * and 2 removes it after a correct entry. Each field moves focus to the next as it fills. Filling
 * the fourth sends the mode as a message to handler, which queues one of checkPin, setPin or
 * removePin. Those runnables join the four fields into one string and either finish or clear the
 * fields for another try. In verify mode the link under the fields logs the user out entirely.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.umeng.analytics.MobclickAgent;

public class LockerActivity extends Activity{
	
	private TextView lockTitle_tv, lockReset_tv, lockSubTitle_tv;
	private EditText lockPassword1_et, lockPassword2_et, lockPassword3_et,
			lockPassword4_et;
	/**
	 * In set mode this holds the first entry until the confirming one arrives; check and remove
	 * use it only as scratch.
	 */
	private String lockPassword1 = "";
	private String lockPassword2 = "";
	/**
	 * Only 1 and 2 get their own branches everywhere; any other value falls to the default paths,
	 * which behave as verify mode 0.
	 */
	private int doWhat = 0;
	private IfeiluPreference mPreference;
	private String phone;
    private String password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker);
		
		lockTitle_tv = (TextView) findViewById( R.id.lockTitle_tv);
		lockReset_tv = (TextView) findViewById( R.id.lockReset_tv);
		lockSubTitle_tv = (TextView) findViewById( R.id.lockSubTitle_tv);
		lockPassword1_et = (EditText) findViewById( R.id.lockPassword1_et);
		lockPassword2_et = (EditText) findViewById( R.id.lockPassword2_et);
		lockPassword3_et = (EditText) findViewById( R.id.lockPassword3_et);
		lockPassword4_et = (EditText) findViewById( R.id.lockPassword4_et);
		
		mPreference = IfeiluPreference.getInstance(this);
		phone = mPreference.getCurrentUser();
		// Read once here, so removePin and checkPin compare against the value stored when the
		// screen opened.
		password = mPreference.getPassword(phone);//--原密码
		doWhat = getIntent().getIntExtra("DOWHAT", 0 );
		
		// This switch has no default, so an unknown mode keeps the layout's own title and link
		// text while still acting as verify.
		switch ( doWhat ) {
		case 0:
			/* 验证密码 */ 
			lockTitle_tv.setText( R.string.lock_title3_str );
			lockReset_tv.setText( R.string.lock_reset_str );
			break;
		case 1:
			/* 设置密码 */ 
			lockTitle_tv.setText( R.string.lock_title1_str );
			lockReset_tv.setText( R.string.lock_cancel_str );
			break;
		case 2:
			/* 删除密码 */ 
			lockTitle_tv.setText( R.string.lock_title2_str );
			lockReset_tv.setText( R.string.lock_cancel_str );
			break;
		}
		
		// One watcher serves all four fields and tells them apart by which one has focus, because
		// the field being typed into holds focus.
		lockPassword1_et.addTextChangedListener(textWatcher);
		lockPassword2_et.addTextChangedListener(textWatcher);
		lockPassword3_et.addTextChangedListener(textWatcher);
		lockPassword4_et.addTextChangedListener(textWatcher);
		
		lockReset_tv.setOnClickListener( onClickListener );
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{ 
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,

		int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text is ignored, so the setText("") calls in clearInput do not move focus or
			// start a check.
			if ( !TextUtils.isEmpty(s) ) {
				if ( lockPassword1_et.hasFocus() )
					lockPassword2_et.requestFocus();
				else if ( lockPassword2_et.hasFocus() )
					lockPassword3_et.requestFocus();
				else if ( lockPassword3_et.hasFocus() )
					lockPassword4_et.requestFocus();
				else if ( lockPassword4_et.hasFocus() ) {
					String ps1 = lockPassword1_et.getText().toString();
					String ps2 = lockPassword2_et.getText().toString();
					String ps3 = lockPassword3_et.getText().toString();
					String ps4 = lockPassword4_et.getText().toString();
					// All four are rechecked because an earlier field may have been emptied after
					// focus left it.
					if ( !TextUtils.isEmpty(ps1) && !TextUtils.isEmpty(ps2) 
							&& !TextUtils.isEmpty(ps3) && !TextUtils.isEmpty(ps4) ) {
						switch ( doWhat ) {
						default:
							// The message code equals the mode: 0 or any unknown mode leads to
							// checkPin, 1 to setPin, 2 to removePin.
							handler.sendEmptyMessage(0);
							break;
						case 1:
							handler.sendEmptyMessage(1);
							break;
						case 2:
							handler.sendEmptyMessage(2);
							break;
						}
					}
					else 
						Toast.makeText(LockerActivity.this, R.string.lock_exception_str1, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) { 
			switch ( msg.what ) {
			default:
				// The runnable is posted again on this same main-thread handler, so it runs after
				// this message has finished, not inside the text-change callback.
				handler.post( checkPin );
				break;
			case 1:
				handler.post( setPin );
				break;
			case 2:
				handler.post( removePin );
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Focus returns to the first field so the next entry starts at the beginning of the chain.
	 */
	public void clearInput() {
		lockPassword1_et.setText("");
		lockPassword2_et.setText("");
		lockPassword3_et.setText("");
		lockPassword4_et.setText("");
		lockPassword1_et.requestFocus();
	}
	
	/**
	 * Works in two passes, told apart by whether lockPassword1 is empty. The first pass stores the
	 * code and asks again. The second saves it under phone and finishes if both match. On a
	 * mismatch, such as "1234" then "1243", both are reset and entry starts over.
	 */
	Runnable setPin = new Runnable() {
		@Override
		public void run() {
			String ps1 = lockPassword1_et.getText().toString();
			String ps2 = lockPassword2_et.getText().toString();
			String ps3 = lockPassword3_et.getText().toString();
			String ps4 = lockPassword4_et.getText().toString();
			if ( TextUtils.isEmpty(lockPassword1) ) {
				lockPassword1 = ps1+ps2+ps3+ps4;
				lockSubTitle_tv.setText( R.string.lock_sub_title2_str );
				clearInput();
			}
			else {
				lockPassword2 = ps1+ps2+ps3+ps4;
				if ( TextUtils.equals( lockPassword1, lockPassword2) ) {
					mPreference.putPassword(phone, lockPassword1);
					finish();
				}
				else {
					lockSubTitle_tv.setText( R.string.lock_sub_title1_str );
					lockPassword1 = "";
					lockPassword2 = "";
					clearInput();
					Toast.makeText(LockerActivity.this, R.string.lock_exception_str4, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	Runnable removePin = new Runnable() {
		@Override
		public void run() {
			String ps1 = lockPassword1_et.getText().toString();
			String ps2 = lockPassword2_et.getText().toString();
			String ps3 = lockPassword3_et.getText().toString();
			String ps4 = lockPassword4_et.getText().toString();
			lockPassword1 = ps1+ps2+ps3+ps4;
			// On a match the stored password for phone is deleted; on a mismatch only the fields
			// are cleared and the user can retry.
			if ( password.equals(lockPassword1) ) {
				mPreference.removePassword(phone);
				finish();
			} else {
				lockPassword1 = "";
				clearInput();
				Toast.makeText(LockerActivity.this, R.string.lock_exception_str4, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable checkPin = new Runnable() {
		@Override
		public void run() {
			String ps1 = lockPassword1_et.getText().toString();
			String ps2 = lockPassword2_et.getText().toString();
			String ps3 = lockPassword3_et.getText().toString();
			String ps4 = lockPassword4_et.getText().toString();
			lockPassword1 = ps1+ps2+ps3+ps4;
			// TextUtils.equals treats two nulls as equal, and a correct code just finishes,
			// uncovering the screen underneath.
			if ( TextUtils.equals( password, lockPassword1 ) ) {
				finish();
			} else {
				lockPassword1 = "";
				clearInput();
				Toast.makeText(LockerActivity.this, R.string.lock_exception_str4, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Delete only moves focus back one field; the first field has no earlier field to move to.
		if ( keyCode==KeyEvent.KEYCODE_DEL) {// 判断是否是删除按钮
			/* 空删 */
			if ( lockPassword2_et.hasFocus() )
				lockPassword1_et.requestFocus();
			else if ( lockPassword3_et.hasFocus() )
				lockPassword2_et.requestFocus();
			else if ( lockPassword4_et.hasFocus() )
				lockPassword3_et.requestFocus();
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back moves the whole task to the background; outside verify mode the key is still
			// passed on to super.
			moveTaskToBack(true);
			if ( doWhat != 1 && doWhat != 2 )
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause for the analytics page
		// to pair up.
		MobclickAgent.onPageStart("加密");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("加密");
		MobclickAgent.onPause(this);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ( v.getId() ) {
			// In verify mode the link resets everything rather than the code alone. It clears the
			// password and several per-user settings, drops the session, closes the XMPP
			// connection and service, stops push and opens the login screen.
			case  R.id.lockReset_tv:
				switch ( doWhat ) {
				default:
					/* 重置密码 */ 
					new AlertDialog.Builder(LockerActivity.this)
							.setTitle( R.string.lock_reset_dialog_title_str )
							.setMessage( R.string.lock_reset_dialog_message_str )
							.setPositiveButton( R.string.lock_reset_dialog_btn1_str , new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mPreference.removePassword( mPreference.getCurrentUser() );
									mPreference.putConfirmBeforeCall(
											mPreference.getCurrentUser(), false);
									mPreference.putHasNewVersion(false);
									mPreference.putIsLock(false);
									mPreference.putVlanCid("0");
									mPreference.putIsLogout(true);
									mPreference.removeSession();
									XmppTool.closeConnection();
									XmppService.stopService(LockerActivity.this);
									PushManager.stopWork( LockerActivity.this );
									Intent intent = new Intent(LockerActivity.this, LoginActivity.class);
									// NEW_TASK with CLEAR_TASK empties the back stack, so Back
									// from login cannot return to the screens this lock was
									// covering.
									intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity( intent );
									finish();
									dialog.dismiss();
								}
							})
							.setNegativeButton( R.string.lock_reset_dialog_btn2_str , null)
							.show();
					break;
				case 1:
				// In set and remove modes the link cancels without touching the stored password,
				// and any first entry held in lockPassword1 is discarded with the activity.
				case 2:
					/* 取消 */
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					break;
				}
			}
		}
	};
	
}
