/*
 * Shows one group's settings screen, loaded from the local database by the "gid" intent extra. The
 * group's creator can toggle visibility, rename the group, add members from three sources, open
 * the white-list screen or delete the group. Each change runs a blocking HttpDataManager call on a
 * new background thread and parses its JSON reply. Workers report back only through integer codes
 * sent to the shared handler, which shows toasts, opens or closes the progress dialog and finishes
 * the activity on the UI thread. A reply with "success" true maps to 20000 or 20001, a false one
 * forwards the server's "fail_code", and any exception, including a reply missing those keys, maps
 * to 40000.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.CheckSwitchButton;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable row goes through this one listener, and onClick switches on the view id.
 */
public class GroupSettingActivity extends FragmentActivity implements
		View.OnClickListener {
	private Button group_setting_back_tv;
	private TextView group_setting_subject_tv;
	/**
	 * Kept as a String for database lookups and parsed to int for each server call, so a
	 * non-numeric id ends in code 40000.
	 */
	private String gid;
	private CheckSwitchButton group_setting_visible_rb;
	private TextView group_setting_add_tv;
	private TextView group_setting_white_tv;
	private TextView group_setting_del_tv;
	private ProgressDialog proDialog = null;
	private TextView group_setting_subject_name;
	private TextView group_setting_builder_name;
	private TextView group_setting_visible_tv;
	/**
	 * The group's row from the local database, read in init through the keys group_visible,
	 * group_name and group_creator.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * Read once when the activity object is built, so the workers below send that value; addCustom
	 * reads the session id again at send time instead.
	 */
	private String sid = IfeiluPreference.getInstance(this).getSessionId();
	private HttpDataManager httpDataManager = HttpDataManager.getInstance(this);
	private DataBaseDataManager baseDataManager = DataBaseDataManager.getInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_setting);
		// Must be set before init, because init looks the group up by this id.
		gid = getIntent().getStringExtra("gid");
		init();
	}

	private void init() {
		group_setting_visible_rb = (CheckSwitchButton) this
				.findViewById(R.id.group_setting_visible_tb);
		group_setting_subject_tv = (TextView) this
				.findViewById(R.id.group_setting_subject_tv);
		group_setting_add_tv = (TextView) this
				.findViewById(R.id.group_setting_add_tv);
		group_setting_back_tv = (Button) this
				.findViewById(R.id.group_setting_back_tv);
		group_setting_white_tv = (TextView) this
				.findViewById(R.id.group_setting_white_tv);
		group_setting_del_tv = (TextView) this
				.findViewById(R.id.group_setting_del_tv);
		group_setting_subject_name = (TextView) this
				.findViewById(R.id.group_setting_subject_name);
		group_setting_builder_name = (TextView) this
				.findViewById(R.id.group_setting_builder_name);
		group_setting_visible_tv = (TextView) this
				.findViewById(R.id.group_setting_visible_tv);

		group_setting_add_tv.setOnClickListener(this);
		group_setting_back_tv.setOnClickListener(this);
		group_setting_subject_tv.setOnClickListener(this);
		group_setting_white_tv.setOnClickListener(this);
		group_setting_del_tv.setOnClickListener(this);
		// If the returned map is null or lacks group_visible or group_creator, the equals calls
		// below throw.
		hashMap = baseDataManager.getGroup(gid);
		// A stored "0" means hidden, and any other value counts as visible.
		Boolean isChecked = hashMap.get("group_visible").equals(
				"0") ? false : true;
		// The switch shows the inverse of the stored flag: stored "1" gives isChecked true and the
		// switch off, stored "0" turns it on. The listener is attached only afterwards, so this
		// initial setCheck cannot send an update.
		group_setting_visible_rb.setCheck(isChecked ? false : true);
		group_setting_subject_name.setText(hashMap
				.get("group_name"));
		group_setting_builder_name.setText(hashMap
				.get("group_creator"));
		// Only the group's creator may change its settings
		if (!hashMap.get("group_creator").equals(
				IfeiluPreference.getInstance(this).getCurrentUser())) {
			// The back button and the creator's name stay visible for everyone, and only the
			// editing controls are hidden.
			group_setting_visible_rb.setVisibility(View.GONE);
			group_setting_subject_tv.setVisibility(View.GONE);
			group_setting_add_tv.setVisibility(View.GONE);
			group_setting_white_tv.setVisibility(View.GONE);
			group_setting_del_tv.setVisibility(View.GONE);
			group_setting_subject_name.setVisibility(View.GONE);
			group_setting_visible_tv.setVisibility(View.GONE);
		}
		group_setting_visible_rb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Undoes the switch's inversion: turning the switch on gives isV false and
						// sends visible 0, and turning it off sends 1, matching how init reads the
						// stored value.
						final Boolean isV = isChecked ? false : true;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									int visible = isV ? 1 : 0;
									String result = httpDataManager
											.updateGroupVisible(
													sid,
													Integer.parseInt(gid),
													visible);
									System.out.println(result);
									JSONObject resultjson = new JSONObject(
											result);
									if (resultjson
											.getBoolean("success")) {
										// The local copy changes only after the server reports
										// success, using the same 0 or 1 string the server
										// received.
										baseDataManager.setVisible(gid,
												"group_visible",
												visible + "");
										// 20000 shows a toast and closes the screen, so every
										// successful toggle ends this activity.
										handler.sendEmptyMessage(20000);
									} else {
										int fail_code = resultjson
												.getInt("fail_code");
										// Server fail codes reuse the handler's switch: 0, 1, 2,
										// 2324 and 2325 have their own messages, and any other
										// value falls to the network-error default.
										handler.sendEmptyMessage(fail_code);
									}

								} catch (NumberFormatException e) {
									// The NumberFormatException comes from parsing gid, but it is
									// reported the same as every other failure, as 40000.
									e.printStackTrace();
									handler.sendEmptyMessage(40000);
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(40000);
								}
							}
						}).start();
					}
				});
	}

	/**
	 * Built while the activity is constructed on the main thread, so workers can send codes from
	 * any thread and handleMessage runs on the UI thread. Codes 20000 to 20004 come from this
	 * class, 40000 to 40002 from local checks and failures, and the rest from the server's
	 * fail_code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20000:
				Toast.makeText(GroupSettingActivity.this, "设置成功",
						Toast.LENGTH_SHORT).show();
				// Closes with the same slide-out animation as the back button.
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case 2324:
				Toast.makeText(GroupSettingActivity.this, "群组已存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 2325:
				Toast.makeText(GroupSettingActivity.this, "群组不存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GroupSettingActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 20001:
				Toast.makeText(GroupSettingActivity.this, "添加成功",
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case 2:
				Toast.makeText(GroupSettingActivity.this, "权限不足",
						Toast.LENGTH_SHORT).show();
				break;
			// 20003 and 20004 share the single proDialog field: 20004 opens a dialog only when
			// none is showing, and 20003 closes it and clears the field, so an extra 20003 or
			// 20004 has no effect.
			case 20003:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				break;
			case 20004:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(GroupSettingActivity.this,
							null, "添加中...请稍候...", true, false);
				}
				break;
			case 0:
				Toast.makeText(GroupSettingActivity.this, "未知错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 40001:
				Toast.makeText(GroupSettingActivity.this, "号码不能为空",
						Toast.LENGTH_SHORT).show();
				break;
			case 40002:
				Toast.makeText(GroupSettingActivity.this, "名称不能为空",
						Toast.LENGTH_SHORT).show();
				break;

			// Handles 40000 and every server fail code not listed above.
			default:
				Toast.makeText(GroupSettingActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.group_setting_back_tv:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.group_setting_subject_tv:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.change_subject, null);
			final EditText editTextName = (EditText) textEntryView
					.findViewById(R.id.dialog_group_name);
			new AlertDialog.Builder(this)
					.setTitle("更改名称")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The typed name is sent as is, with no empty check, unlike
									// addCustom.
									final String name = editTextName.getText()
											.toString();
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												String result = httpDataManager
														.updateGroup(
																sid,
																Integer.parseInt(gid),
																name);
												System.out.println(result);
												JSONObject resultjson = new JSONObject(
														result);
												if (resultjson
														.getBoolean("success")) {
													// setVisible takes the column key as its second
													// argument, so this call stores the new name under
													// group_name once the server accepts it.
													baseDataManager.setVisible(
															gid,
															"group_name",
															name);
													// A successful rename also closes the screen through
													// 20000.
													handler.sendEmptyMessage(20000);
												} else {
													int fail_code = resultjson
															.getInt("fail_code");
													handler.sendEmptyMessage(fail_code);
												}

											} catch (NumberFormatException e) {
												e.printStackTrace();
												handler.sendEmptyMessage(40000);
											} catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(40000);
											}
										}
									}).start();

								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.group_setting_add_tv:
			// The bottom dialog offers three member sources, plus a fourth button whose listener
			// is null.
			final MyDialog.Builder mbuilder = new MyDialog.Builder(this);
			// These sizes are static fields on MyDialog, so they stay set for later MyDialog
			// builders until something changes them.
			MyDialog.buttonMinWidth = 300;
			MyDialog.buttonMinHeight = 50;
			mbuilder.addButton("企业通讯录", 0,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GroupSettingActivity.this,
									ChooseFriendsActivity.class);
							// Each picker is started for a result, and onActivityResult sends
							// whatever members it returns.
							startActivityForResult(intent, 0);
							overridePendingTransition(R.anim.push_up,
									R.anim.no_animation);
							mbuilder.dismiss();
						}
					}).addButton("本地通讯录",
					0,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GroupSettingActivity.this,
									ChooseContactsActivity.class);
							intent.putExtra(
									"STATE", "3");
							startActivityForResult(intent, 1);
							overridePendingTransition(R.anim.push_up,
									R.anim.no_animation);
							mbuilder.dismiss();
						}
					}).addButton("自定义添加",
					0,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Custom entry opens its own dialog rather than an activity, so it
							// never passes through onActivityResult.
							addCustom();
							mbuilder.dismiss();
						}

					})
					.addButton(R.string.allcom_op_dialog_button4_str,
							0, null)
					.setDialogGravity(Gravity.BOTTOM, true, false)
					.show();
			break;
		case R.id.group_setting_white_tv:
			Intent whiteintent = new Intent(GroupSettingActivity.this,
					GroupWhiteContactActivity.class);
			// The white-list screen gets the same gid and is started without a result, so nothing
			// comes back here.
			whiteintent.putExtra("gid", gid);
			startActivity(whiteintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.group_setting_del_tv:
			new AlertDialog.Builder(this).setTitle("删除该群组")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Deletion follows the same worker pattern, but the worker itself
							// sends 20004 to open the progress dialog before the request.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										handler.sendEmptyMessage(20004);
										String result = httpDataManager
												.deleteGroup(sid,
														Integer.parseInt(gid));
										System.out.println(result);
										JSONObject jsonObject = new JSONObject(result);
										if (jsonObject
												.getBoolean("success")) {
											// The dialog is closed first, and finish is posted to
											// the handler so it runs on the UI thread after that
											// 20003 message.
											handler.sendEmptyMessage(20003);
											handler.post(new Runnable() {
												@Override
												public void run() {
													finish();
													overridePendingTransition(R.anim.push_right_in,
															R.anim.push_right_out);
												}
											});
										}else {
											int fail_code = jsonObject
													.getInt("fail_code");
											// On failure the dialog is closed before the fail
											// code's toast is shown.
											handler.sendEmptyMessage(20003);
											handler.sendEmptyMessage(fail_code);
										}
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(20003);
										handler.sendEmptyMessage(40000);
									}
									
								}
							}).start();
							
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code the picker sets, not the request code. Code 0 expects a
		// String extra "list", code 1 a String ArrayList extra "list", and any other code is
		// ignored.
		switch (resultCode) {
		case 0:
			if (data != null) {
				String list = data.getStringExtra("list");
				final String members = list;
				// A null or empty list skips the request, so no progress dialog appears.
				if (list != null && !"".equals(list)) {
					// The progress dialog opens on the UI thread before the worker starts, so the
					// worker's closing 20003 finds it open.
					handler.sendEmptyMessage(20004);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								System.out.println(gid);
								// The database builds the JSON body from the picked phone numbers
								// and the group id.
								String json = baseDataManager
										.getAllCardJsonByphoneNum(members, gid);
								String result = httpDataManager.addCsoporttags(
										sid, Integer.parseInt(gid), json);
								System.out.println(result);
								JSONObject resultjson = new JSONObject(result);
								if (resultjson.getBoolean("success")) {
									handler.sendEmptyMessage(20001);
								} else {
									int fail_code = resultjson
											.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
								}
								// Queued after the success or fail code, so on success the screen
								// finishes first and the dialog is dismissed afterward.
								handler.sendEmptyMessage(20003);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							}
						}
					}).start();
				}
			}
			break;
		case 1:
			if (data != null) {
				final ArrayList<String> members = data
						.getStringArrayListExtra("list");
				if (members != null && members.size() != 0) {
					handler.sendEmptyMessage(20004);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A null gid sends 40000 without a request, and the 20003 below
								// still closes the dialog.
								if (gid != null) {
									// ContactDao turns the local contacts into JSON, which a
									// freshly looked-up HttpDataManager posts with the same add
									// call as case 0.
									String json = ContactDao.getInstance()
											.getContectJsons(members,
													gid,
													GroupSettingActivity.this);
									System.out.println("12312121" + json);
									String r = HttpDataManager.getInstance(
											GroupSettingActivity.this).addCsoporttags(
											sid, Integer.parseInt(gid), json);
									JSONObject resultjson = new JSONObject(r);
									if (resultjson.getBoolean("success")) {
										handler.sendEmptyMessage(20001);
									} else {
										int fail_code = resultjson
												.getInt("fail_code");
										handler.sendEmptyMessage(fail_code);
									}
								} else {
									handler.sendEmptyMessage(40000);
								}
								handler.sendEmptyMessage(20003);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							}
						}
					}).start();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for a name and phone, checks on the UI thread that both are non-empty, then posts a
	 * one-element array to the same add call the pickers use. The name is checked first, so when
	 * both fields are empty only the 40002 message appears.
	 */
	@SuppressLint("InflateParams")
	private void addCustom() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.new_contact_item,
				null);
		final EditText name = (EditText) textEntryView
				.findViewById(R.id.new_contact_name);
		final EditText phone = (EditText) textEntryView
				.findViewById(R.id.new_contact_phone);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(textEntryView)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String mPhone = phone.getText().toString();
								String mName = name.getText().toString();
								if (mName == null || "".equals(mName)) {
									handler.sendEmptyMessage(40002);
								} else if (mPhone == null || "".equals(mPhone)) {
									handler.sendEmptyMessage(40001);
								} else {
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												if (gid != null) {
												// The body is an array with one object, e.g.
												// [{"name":"Ann","phone1":"555"}]. A JSONException
												// on put is only printed, so the object can go out
												// without that field.
												JSONObject mjsonObject = new JSONObject();
												try {
													// The fields are read again here on the worker
													// thread, rather than reusing mName and mPhone.
													mjsonObject.put("name", name
															.getText().toString());
													mjsonObject.put("phone1", phone
															.getText().toString());
												} catch (JSONException e) {
													e.printStackTrace();
												}
												JSONArray jsonArray = new JSONArray();
												jsonArray.put(mjsonObject);
												// The session id is fetched from preferences at send
												// time instead of using the sid field.
												String mResult = httpDataManager
														.addCsoporttags(
																IfeiluPreference
																		.getInstance(
																				GroupSettingActivity.this)
																		.getSessionId(),Integer.parseInt(gid), jsonArray.toString());
												JSONObject resultjson = new JSONObject(
														mResult);
												if (resultjson
														.getBoolean("success")) {
													handler.sendEmptyMessage(20001);
												} else {
													int fail_code = resultjson
															.getInt("fail_code");
													handler.sendEmptyMessage(fail_code);
												}
												}else {
													handler.sendEmptyMessage(40000);
												}
												// Sent after the result code on every path that
												// reaches here. addCustom never sends 20004, so with
												// no dialog showing, the handler's null check makes
												// this a no-op.
												handler.sendEmptyMessage(20003);
											} catch (NumberFormatException e) {
												e.printStackTrace();
												handler.sendEmptyMessage(20003);
												handler.sendEmptyMessage(40000);
											} catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(20003);
												handler.sendEmptyMessage(40000);
											}
										}
									}).start();

								}
							}
						}).setNegativeButton(R.string.myacc_set_pwd_dialog_button2_str, null)
				.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause under the same page name.
		MobclickAgent.onPageStart("群组设置"); 
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
        String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a password for the current user are stored
		// and the lock flag is set. The flag is cleared on every branch, so each setting of it
		// shows the lock screen at most once.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
	        if(mPreference.getIsLock()){
	            Intent lockerIntent = new Intent(this,LockerActivity.class);
	            startActivity(lockerIntent);
	            mPreference.putIsLock(false);
	        }
		} else {
			// Without a session or stored password, a pending lock flag is simply dropped.
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume, using the same page name.
		MobclickAgent.onPageEnd("群组设置"); 
		MobclickAgent.onPause(this);
	}
	
}
