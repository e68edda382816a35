/*
 * Shows one contact card from the local database and lets the user change or report its fields one
 * at a time. onCreate takes the card id, company id, key and an info prefix from the launching
 * intent, and init copies the stored values into the text views. Each row click opens a dialog
 * whose confirm step runs a network request on a new thread. When the viewer edits their own card,
 * the server card is updated and the whole company list is downloaded again; otherwise a
 * correction text is submitted. Worker threads report back only by posting message codes to
 * handler, which shows toasts, a progress dialog, or the refreshed card.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.CharacterFormatUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionActivity extends FragmentActivity {
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * Clickable rows, one per editable field, all sharing onClickListener; phone 1 and name have
	 * no row here, so they are display only.
	 */
	private RelativeLayout myPhone2_info, myShortNum_info, myTel1_info,
			myTel2_info, myFax_info, myEmail_info, myOther_info, my_gender_info;
	private TextView myPhone1_tv, myPhone2_tv, myShortNum_tv, myTel1_tv,
			myTel2_tv, myFax_tv, myEmail_tv, myOther_tv, myName_tv,
			myGender_tv;
	private ProgressDialog proDialog = null;
	/**
	 * Reopened by every init call and closed at its end, so it must not be read outside init.
	 */
	private Cursor card;
	/**
	 * Filled by init from the database; phone1 is the value compared with the logged-in phone to
	 * choose between a direct update and a correction request.
	 */
	private String cardID, companyID, name, phone1, phone2, shortNum, tel1,
			tel2, fax, email, other, info, key;
	private Button pdCancel_btn;
	/**
	 * Read once when the activity object is constructed, so every dialog callback uses these
	 * values even if the stored user or session changes later; getCards reads its own fresh copies
	 * instead.
	 */
	private String phone = IfeiluPreference.getInstance(this).getCurrentUser();
	private String sessionId = IfeiluPreference.getInstance(this)
			.getSessionId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_correction);
		mPreference = IfeiluPreference.getInstance(this);
		dataBaseDataManager = DataBaseDataManager.getInstance(getBaseContext());
		myPhone2_info = (RelativeLayout) findViewById(R.id.my_phone2_info);
		myShortNum_info = (RelativeLayout) findViewById(R.id.my_shortNum_info);
		myTel1_info = (RelativeLayout) findViewById(R.id.my_tel1_info);
		myTel2_info = (RelativeLayout) findViewById(R.id.my_tel2_info);
		myFax_info = (RelativeLayout) findViewById(R.id.my_fax_info);
		myEmail_info = (RelativeLayout) findViewById(R.id.my_email_info);
		myOther_info = (RelativeLayout) findViewById(R.id.my_other_info);
		my_gender_info = (RelativeLayout) findViewById(R.id.my_gender_info);

		myPhone1_tv = (TextView) findViewById(R.id.myPhone1_tv);
		myPhone2_tv = (TextView) findViewById(R.id.myPhone2_tv);
		myShortNum_tv = (TextView) findViewById(R.id.myShortNum_tv);
		myTel1_tv = (TextView) findViewById(R.id.myTel1_tv);
		myTel2_tv = (TextView) findViewById(R.id.myTel2_tv);
		myFax_tv = (TextView) findViewById(R.id.myFax_tv);
		myEmail_tv = (TextView) findViewById(R.id.myEmail_tv);
		myOther_tv = (TextView) findViewById(R.id.myOther_tv);
		myName_tv = (TextView) findViewById(R.id.myName_tv);
		myGender_tv = (TextView) findViewById(R.id.myGender_tv);
		pdCancel_btn = (Button) findViewById(R.id.pdCancel_btn);

		myPhone2_info.setOnClickListener(onClickListener);
		myShortNum_info.setOnClickListener(onClickListener);
		myTel1_info.setOnClickListener(onClickListener);
		myTel2_info.setOnClickListener(onClickListener);
		myFax_info.setOnClickListener(onClickListener);
		myEmail_info.setOnClickListener(onClickListener);
		myOther_info.setOnClickListener(onClickListener);
		my_gender_info.setOnClickListener(onClickListener);
		pdCancel_btn.setOnClickListener(onClickListener);

		// id and key select the card that init loads. companyID is parsed as an integer only on
		// the correction path. info is prepended to every correction text. A missing key only
		// throws when the owner check reaches key.equals, which happens when phone equals phone1;
		// the thread then ends in the submission-failed toast.
		cardID = getIntent().getStringExtra("id");
		companyID = getIntent().getStringExtra("companyID");
		info = getIntent().getStringExtra("info");
		key = getIntent().getStringExtra("key");
		// Must run after the views above are found, because init writes straight into them.
		init();
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views. Codes: 20000 reloads the company after an owner update; 20001 is change
	 * failed; 20002 and 20003 are correction submitted or failed; 40000 is invalid email; 0 and 1
	 * show and hide the progress dialog around a reload; 2 and 3 report the reload result.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 20000:
				// The reload runs off the main thread because getCards does network and database
				// work. Posting 0 before it and 1 after it brackets that work with the progress
				// dialog. The company id comes from preferences for the current user, not from the
				// companyID extra.
				new Thread(new Runnable() {
					public void run() {
						handler.sendEmptyMessage(0);
						getCards(IfeiluPreference.getInstance(
								CorrectionActivity.this).getCompany(phone));
						handler.sendEmptyMessage(1);
					}
				}).start();
				break;
			case 20001:
				Toast.makeText(CorrectionActivity.this, "更改失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 20002:
				Toast.makeText(CorrectionActivity.this, "提交成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 20003:
				Toast.makeText(CorrectionActivity.this, "提交失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 40000:
				Toast.makeText(CorrectionActivity.this, "请输入正确的邮箱地址",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// The null check keeps a repeated 0 from stacking a second dialog. The final false
				// makes the dialog non-cancelable, so only message 1 removes it.
				if (proDialog == null) {
					proDialog = ProgressDialog.show(CorrectionActivity.this,
							null, "数据加载中...", true, false);
				}
				break;
			case 1:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				// Re-reads the card so the views show what getCards just stored. Message 1 follows
				// getCards whether it succeeded or not, so init runs after a failed reload as
				// well.
				init();
				break;
			case 2:
				// Codes 2 and 3 are posted only by getCards, after the reload thread has finished
				// its download and storage.
				Toast.makeText(CorrectionActivity.this, "更改成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(CorrectionActivity.this, "更改失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * One listener serves every row and the back button. A new layout is inflated on each click,
	 * so each dialog owns its own EditText. That EditText is captured as final and read later, on
	 * the worker thread, only after the user confirms.
	 */
	@SuppressLint("InflateParams")
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View textEntryView = LayoutInflater.from(CorrectionActivity.this)
					.inflate(R.layout.creat_group_item, null);
			final EditText editText = (EditText) textEntryView
					.findViewById(R.id.dialog_group_name);
			switch (v.getId()) {
			case R.id.pdCancel_btn:
				CorrectionActivity.this.finish();
				// Applied right after finish so the closing activity slides out to the right
				// instead of using the default transition.
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			// The three choices send codes 1, 0 and 2 on the owner path, or the matching words in
			// correction text. init reads the same codes back: 0 female, 1 male, anything else
			// undisclosed.
			case R.id.my_gender_info:
				final MyDialog.Builder mbuilder = new MyDialog.Builder(
						CorrectionActivity.this);
				// Assigned through the class rather than the builder, so these sizes stay in
				// effect for any later MyDialog in the app.
				MyDialog.buttonMinWidth = 300;
				MyDialog.buttonMinHeight = 50;
				mbuilder.addButton("男", 0,
						new View.OnClickListener() {
							public void onClick(View v) {
								new Thread(new Runnable() {
									public void run() {
										try {
											// The direct update is allowed only when the card's
											// phone1 equals the logged-in phone and the activity's
											// key equals the key stored for that phone. phone1 is
											// never null after init, but a null phone throws here
											// and ends in the submission-failed toast.
											if (phone.equals(phone1)
													&& key.equals(mPreference
															.getKey(phone))) {
												// Owner updates send a field tag and value, with no
												// info prefix; choosing male sends exactly GENDER:1.
												String content = "GENDER:1";
												String result = HttpDataManager
														.getInstance(
																CorrectionActivity.this)
														.updateTcard(
																sessionId,
																content,
																Integer.parseInt(IfeiluPreference
																		.getInstance(
																				CorrectionActivity.this)
																		.getCompany(
																				phone)),
																key);
												// A reply that is not JSON, or that lacks a boolean
												// success, throws here. The generic catch then posts
												// 20003 (submission failed), not 20001.
												JSONObject jsonObject = new JSONObject(
														result);
												System.out.println(result);
												if (jsonObject
														.getBoolean("success")) {
													// On success the company is downloaded again so the
													// local database matches the server, instead of
													// editing the stored row in place.
													handler.sendEmptyMessage(20000);
												} else {
													handler.sendEmptyMessage(20001);
												}
											} else {
												// The label and value are appended to info with no
												// separator, so any spacing must already be at the
												// end of info. A null info becomes the text null.
												String content = info + "性别:男";
												String result = HttpDataManager
														.getInstance(
																CorrectionActivity.this)
														.saveCorrect(
																sessionId,
																content,
																Integer.parseInt(companyID),
																key);
												JSONObject jsonObject = new JSONObject(
														result);
												System.out.println(result);
												if (jsonObject
														.getBoolean("success")) {
													handler.sendEmptyMessage(20002);
												} else {
													handler.sendEmptyMessage(20003);
												}
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
											handler.sendEmptyMessage(20003);
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(20003);
										}
									}
								}).start();
								// Dismisses as soon as the thread starts, without waiting for the
								// request; the outcome is shown only by a later toast.
								mbuilder.dismiss();
							}
						})
						.addButton("女", 0,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new Thread(new Runnable() {
											public void run() {
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														String content = "GENDER:0";
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														String content = info
																+ "性别:女";
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
										mbuilder.dismiss();
									}
								})
						.addButton("保密", 0,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new Thread(new Runnable() {
											public void run() {
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														String content = "GENDER:2";
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														String content = info
																+ "性别:保密";
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
										mbuilder.dismiss();
									}
								})
						.addButton(R.string.allcom_op_dialog_button4_str,
								0, null)
						.setDialogGravity(Gravity.BOTTOM, true, false).show();
				break;
			// Each text row follows the gender flow but sends the typed text as is, with no
			// trimming or empty check. Confirming an empty field sends PHONE2: alone, or info
			// followed by the label alone.
			case R.id.my_phone2_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改手机2")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													// Typing abc here sends PHONE2:abc to updateTcard.
													// The tags match the columns init reads: PHONE2
													// phone2, SHORTNUM shortNum, TELEPHONE1 telephone1,
													// TELEPHONE2 telephone2, FAX fax, EMAIL email, NOTE
													// note.
													if (phone.equals(phone1)&& key.equals(mPreference.getKey(phone))) {
														content = "PHONE2:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "手机2:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			// The short number is sent as free text; nothing here checks that it holds digits.
			case R.id.my_shortNum_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改短号")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														content = "SHORTNUM:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "短号:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			// As with the other numbers, the value is sent unchecked and only appears on screen
			// after a successful reload.
			case R.id.my_tel1_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改电话1")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														content = "TELEPHONE1:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "电话1:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			// Same flow as telephone 1, but the tag and label name the second telephone.
			case R.id.my_tel2_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改电话2")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														content = "TELEPHONE2:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "电话2:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			// The fax text is sent as typed; init later shows an empty string when the stored
			// value is null or the literal null.
			case R.id.my_fax_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改传真")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														content = "FAX:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "传真:" + content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			case R.id.my_email_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改邮箱")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												// Only this row validates input. The check runs on
												// the raw text before any prefix is added; a failure
												// posts 40000 and sends no request.
												if (CharacterFormatUtil.isEmail(content)) {
													try {
														if (phone
																.equals(phone1)
																&& key.equals(mPreference
																		.getKey(phone))) {
															content = "EMAIL:"
																	+ content;
															String result = HttpDataManager
																	.getInstance(
																			CorrectionActivity.this)
																	.updateTcard(
																			sessionId,
																			content,
																			Integer.parseInt(IfeiluPreference
																					.getInstance(
																							CorrectionActivity.this)
																					.getCompany(
																							phone)),
																			key);
															JSONObject jsonObject = new JSONObject(
																	result);
															System.out
																	.println(result);
															if (jsonObject
																	.getBoolean("success")) {
																handler.sendEmptyMessage(20000);
															} else {
																handler.sendEmptyMessage(20001);
															}
														} else {
															content = info
																	+ "邮箱:"
																	+ content;
															String result = HttpDataManager
																	.getInstance(
																			CorrectionActivity.this)
																	.saveCorrect(
																			sessionId,
																			content,
																			Integer.parseInt(companyID),
																			key);
															JSONObject jsonObject = new JSONObject(
																	result);
															System.out
																	.println(result);
															if (jsonObject
																	.getBoolean("success")) {
																handler.sendEmptyMessage(20002);
															} else {
																handler.sendEmptyMessage(20003);
															}
														}
													} catch (NumberFormatException e) {
														e.printStackTrace();
														handler.sendEmptyMessage(20003);
													} catch (Exception e) {
														e.printStackTrace();
														handler.sendEmptyMessage(20003);
													}
												} else {
													handler.sendEmptyMessage(40000);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			// The NOTE tag updates the note column, which init shows in the other text view.
			case R.id.my_other_info:
				new AlertDialog.Builder(CorrectionActivity.this)
						.setTitle("修改备注")
						.setView(textEntryView)
						.setPositiveButton(
								R.string.myacc_set_pwd_dialog_button1_str,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												String content = editText
														.getText().toString();
												try {
													if (phone.equals(phone1)
															&& key.equals(mPreference
																	.getKey(phone))) {
														content = "NOTE:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.updateTcard(
																		sessionId,
																		content,
																		Integer.parseInt(IfeiluPreference
																				.getInstance(
																						CorrectionActivity.this)
																				.getCompany(
																						phone)),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20000);
														} else {
															handler.sendEmptyMessage(20001);
														}
													} else {
														content = info
																+ "备注:"
																+ content;
														String result = HttpDataManager
																.getInstance(
																		CorrectionActivity.this)
																.saveCorrect(
																		sessionId,
																		content,
																		Integer.parseInt(companyID),
																		key);
														JSONObject jsonObject = new JSONObject(
																result);
														System.out
																.println(result);
														if (jsonObject
																.getBoolean("success")) {
															handler.sendEmptyMessage(20002);
														} else {
															handler.sendEmptyMessage(20003);
														}
													}
												} catch (NumberFormatException e) {
													// A thrown exception is printed and shows the
													// submission-failed toast, as in the other fields.
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(20003);
												}
											}
										}).start();
									}
								})
						.setNegativeButton(
								R.string.myacc_set_pwd_dialog_button2_str, null)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads only the first row of the cursor. If there is no row, the views and field strings keep
	 * their earlier values, but the cursor is still closed below.
	 */
	private void init() {
		card = dataBaseDataManager.getCardByID(cardID, key);
		if (card.moveToFirst()) {
			name = card.getString(card.getColumnIndex("name"));
			String gender = card.getString(card.getColumnIndex("gender"));
			phone1 = card.getString(card.getColumnIndex("phone1"));
			// phone1 is forced to a non-null string because every confirm thread compares it with
			// the logged-in phone; the literal text null is treated as empty too.
			if (phone1 == null || "null".equals(phone1)) {
				phone1 = "";
			}
			phone2 = card.getString(card.getColumnIndex("phone2"));
			// Phone 2, short number and both telephones replace only the literal text null; a
			// database null passes straight through to setText.
			if ("null".equals(phone2)) {
				phone2 = "";
			}
			shortNum = card.getString(card.getColumnIndex("shortNum"));
			if ("null".equals(shortNum)) {
				shortNum = "";
			}
			tel1 = card.getString(card.getColumnIndex("telephone1"));
			if ("null".equals(tel1)) {
				tel1 = "";
			}
			tel2 = card.getString(card.getColumnIndex("telephone2"));
			if ("null".equals(tel2)) {
				tel2 = "";
			}
			fax = card.getString(card.getColumnIndex("fax"));
			if (fax == null || "null".equals(fax)) {
				fax = "";
			}
			email = card.getString(card.getColumnIndex("email"));
			if (email == null || "null".equals(email)) {
				email = "";
			}
			other = card.getString(card.getColumnIndex("note"));
			if (other == null || "null".equals(other)) {
				other = "";
			}
			// The name is written only when it is neither empty nor the literal null; otherwise
			// the view keeps whatever it already shows.
			if (!"".equals(name) && !("null").equals(name)) {
				myName_tv.setText(name);
			}
			// An empty, null or literal-null gender shows as undisclosed, just like any code other
			// than 0 or 1.
			if (gender == null || "".equals(gender) || ("null").equals(gender)) {
				myGender_tv.setText("保密");
			} else {
				if ("0".equals(gender)) {
					myGender_tv.setText("女");
				} else if ("1".equals(gender)) {
					myGender_tv.setText("男");
				} else {
					myGender_tv.setText("保密");
				}

			}
			myPhone1_tv.setText(phone1);
			myPhone2_tv.setText(phone2);
			myShortNum_tv.setText(shortNum);
			myTel1_tv.setText(tel1);
			myTel2_tv.setText(tel2);
			myFax_tv.setText(fax);
			myEmail_tv.setText(email);
			myOther_tv.setText(other);
		}
		card.close();
	}

	/**
	 * Downloads every card of company cid and replaces the local copy. The reply is cut apart as
	 * text rather than parsed as one JSON object. Codes 2 and 3 tell handler how it ended.
	 */
	public void getCards(String cid) {
		String sessionId = mPreference.getSessionId();
		String phone = mPreference.getCurrentUser();
		try {
			String cards = HttpDataManager.getInstance(this).getAllCards(
					sessionId, cid, key);
			System.out.println(cards);
			// The key "success": is 10 characters long, so adding 10 lands on the first character
			// of its value: for "success":true that is t. Any space after the colon gives a
			// different character, and nothing is stored.
			String temp = cards.charAt(cards.indexOf("\"success\":") + 10)
					+ "";
			if ("t".equals(temp)) {
				// The start skips the 7-character "data": plus three more characters. The end
				// stops before the first }]" in the reply. What remains is the items joined by },{
				// with the outer braces removed.
				String array = cards.substring(
						cards.indexOf("\"data\":") + 10,
						cards.indexOf("}]\""));
				// Order matters: single quotes become double quotes first, then each run of two
				// backslashes and a quote becomes a single quote. Reversing the two steps would
				// turn those new single quotes back into double quotes.
				array = array.replaceAll("'", "\"");
				array = array.replaceAll("\\\\\\\\\"", "'");
				// Splitting on },{ drops the braces between items. For example "a":1},{"b":2 gives
				// "a":1 and "b":2, and each is wrapped in braces again below.
				String[] mlist = array.split("\\},\\{");
				ArrayList<ContentValues> list = new ArrayList<ContentValues>();
				JSONObject jsonObject;
				TCard card;
				// The company's old cards are removed before the first insert. Every item is parsed
				// once beforehand, so a bad item leaves the old cards in place.
				for (int i = 0; i < mlist.length; i++) {
					TCard.fromJsonObject(phone, new JSONObject("{" + mlist[i] + "}"), key);
				}
				dataBaseDataManager.delAllCardByCid(cid,
						mPreference.getCurrentUser(), key);
				for (int i = 0; i < mlist.length; i++) {
					String json = "{" + mlist[i] + "}";
					jsonObject = new JSONObject(json);
					card = TCard.fromJsonObject(phone, jsonObject, key);
					ContentValues values = card.toFixedContentValues4ifeilu();
					// Item 0 is saved on its own, items 1 to 10000 are saved together when i
					// reaches 10000, and so on. With 25 items, item 0 is saved first and items 1
					// to 24 go in the final call after the loop.
					if (i % 10000 == 0) {
						System.out.println(i);
						list.add(values);
						dataBaseDataManager.saveCard(list);
						list.clear();
					} else {
						list.add(values);
					}
				}
				dataBaseDataManager.saveCard(list);
				// Once the cards are stored, the company record gets a people count recounted from
				// the database, plus a card id, so both reflect the new data.
				String cardId = dataBaseDataManager.getCompanyID(cid, key);
				int count = dataBaseDataManager.getPeopelCount(cid,
						mPreference.getCurrentUser(), key);
				dataBaseDataManager.saveCompanySum(cid,
						mPreference.getCurrentUser(), key, count + "");
				dataBaseDataManager.saveCompanyCardId(cid,
						mPreference.getCurrentUser(), key, cardId);
			}
			// Reached only if nothing threw. Each catch below posts 3 instead, after any partial
			// deletion or saving already done.
			handler.sendEmptyMessage(2);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics page under the same name that onPause ends, so the two calls
		// bracket the visible time.
		MobclickAgent.onPageStart("个人纠错");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a saved password exist for the current
		// user and the lock flag is set. The flag is cleared after starting LockerActivity, so
		// returning here does not reopen it. Without those credentials the flag is simply cleared.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the page opened in onResume, using the same name so the analytics calls stay
		// paired.
		MobclickAgent.onPageEnd("个人纠错");
		MobclickAgent.onPause(this);
	}
}
