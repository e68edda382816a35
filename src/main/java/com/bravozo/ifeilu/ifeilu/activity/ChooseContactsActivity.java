/*
 * Lets the user pick entries from the device's contacts in one of three modes, set by the "STATE"
 * intent extra: "1" picks phone numbers for a text message, "2" deletes contacts, and "3" returns
 * chosen members to the caller. A background thread loads the rows into contactsList, then posts
 * UPDATE_LIST to the main-thread handler, which builds the adapter. Item clicks and the check-all
 * button flip each row's "isChecked" flag and keep checkCount and the selection lists in step. The
 * confirm button then sends, deletes or returns the selection according to the mode.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.group.GroupContactActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ChooseContactAdapter;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseContactsActivity extends Activity implements
		View.OnClickListener {
	private final int UPDATE_LIST = 1;
	private TextView cancelbtn;
	private EditText ccSearch_et;
	private ListView listView;
	private TextView okbtn;
	/**
	 * Each row is a map read through the keys "data1" (number), "display_name", "_id" and
	 * "isChecked", where "1" means selected. It is replaced by GetContacts on its thread before
	 * UPDATE_LIST is posted.
	 */
	List<HashMap<String, String>> contactsList;
	/**
	 * Phone numbers chosen in message mode; these are joined into the recipient string.
	 */
	ArrayList<String> getcontactsList;
	ArrayList<String> getcontactsNameList;
	/**
	 * Contact IDs chosen outside message mode, kept index-aligned with getcontactsNameList so one
	 * index removes the matching pair.
	 */
	ArrayList<String> getIDList;
	private ChooseContactAdapter adapter;
	private Boolean checkAll;
	private TextView cc_Title_tv;
	private TextView cc_checkAll_tv;
	private String state;
	/**
	 * Mode codes compared with the "STATE" extra; any value other than "1" or "2" falls to the
	 * member-selection title.
	 */
	private final String ISMSM = "1";
	private final String ISDEL = "2";
	private final String ISSEL = "3";
	/**
	 * Shown on the confirm button with allcontacts, e.g. 3 of 10 rows checked reads "确定(3/10)".
	 */
	private int checkCount = 0;
	private int allcontacts = 0;
	private ContactDao contactDao;
	Thread getcontacts;
	Thread setcontacts;
	private ProgressDialog proDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_card);
		contactsList = new ArrayList<HashMap<String, String>>();
		getcontactsList = new ArrayList<String>();
		getcontactsNameList = new ArrayList<String>();
		getIDList = new ArrayList<String>();
		ccSearch_et = (EditText) this.findViewById(R.id.cc_search_et);
		cc_checkAll_tv = (TextView) this.findViewById(R.id.cc_checkAll_tv);
		// Check-all is hidden by default and made visible only in delete mode below.
		cc_checkAll_tv.setVisibility(View.GONE);
		okbtn = (TextView) this.findViewById(R.id.ccEnsure_btn);
		cancelbtn = (TextView) this.findViewById(R.id.ccCancel_btn);
		cc_Title_tv = (TextView) this.findViewById(R.id.cc_Title_tv);
		checkAll = false;
		state = getIntent().getStringExtra("STATE");
		if (ISMSM.equals(state)) {
			cc_Title_tv.setText("选择号码");
		} else if (ISDEL.equals(state)) {
			cc_Title_tv.setText("删除联系人");
			cc_checkAll_tv.setVisibility(View.VISIBLE);
		} else {
			cc_Title_tv.setText("选择成员");
		}

		ccSearch_et.setVisibility(View.GONE);
		// 查看全部联系人
		listView = (ListView) this.findViewById(R.id.cc_list_lv);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				String isChecked = contactsList.get(arg2).get("isChecked");
				if (ISMSM.equals(state)) {
					// Adding appends the number and name; removing drops the first equal value
					// from each list.
					if (!"1".equals(isChecked)) {
						getcontactsList.add(contactsList.get(arg2).get("data1"));
						getcontactsNameList.add(contactsList.get(arg2).get(
								"display_name"));
						HashMap<String, String> hashMap = contactsList
								.get(arg2);
						checkCount++;
						hashMap.put("isChecked", "1");
						contactsList.set(arg2, hashMap);
					} else {
						getcontactsList.remove(contactsList.get(arg2)
								.get("data1"));
						getcontactsNameList.remove(contactsList.get(arg2).get(
								"display_name"));
						HashMap<String, String> hashMap = contactsList
								.get(arg2);
						checkCount--;
						hashMap.put("isChecked", "0");
						contactsList.set(arg2, hashMap);
					}
					adapter.notifyDataSetChanged(contactsList);
					okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
				} else {
					if (!"1".equals(isChecked)) {
						getIDList.add(contactsList.get(arg2).get("_id"));
						getcontactsNameList.add(contactsList.get(arg2).get(
								"display_name"));
						HashMap<String, String> hashMap = contactsList
								.get(arg2);
						checkCount++;
						hashMap.put("isChecked", "1");
						contactsList.set(arg2, hashMap);
					} else {
						// Removal goes by the ID's position so the same index can be taken out of
						// the name list.
						int idx = getIDList.indexOf(contactsList.get(arg2).get("_id"));
						getIDList.remove(idx);
						getcontactsNameList.remove(idx);
						HashMap<String, String> hashMap = contactsList
								.get(arg2);
						checkCount--;
						hashMap.put("isChecked", "0");
						contactsList.set(arg2, hashMap);
					}
					adapter.notifyDataSetChanged(contactsList);
					okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
				}

			}

		});
		// 监听事件
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		cc_checkAll_tv.setOnClickListener(this);
		// Not cancelable, so the list cannot be used until UPDATE_LIST dismisses it.
		proDialog = ProgressDialog.show(ChooseContactsActivity.this, null,
				"加载中...", true, false);
		getcontacts = new Thread(new GetContacts());
		getcontacts.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ccEnsure_btn: // 确定
			// The 100-item limit is measured on the phone-number list only, which is filled in
			// message mode.
			if (getcontactsList.size() > 100) {
				Toast.makeText(this, "请选择100条以内数据", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			finishChoose();
			break;
		case R.id.ccCancel_btn: // 取消
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		case R.id.cc_checkAll_tv:
			if (contactsList == null || contactsList.size() <= 0) {
				Toast.makeText(this, R.string.cc_exception_str1,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggles: a second press clears every flag and resets the count to zero; a first
			// press only counts rows not yet checked, so earlier manual picks are not counted
			// twice.
			if (checkAll) {
				cc_checkAll_tv.setText(R.string.cc_check_all_str);
				for (HashMap<String, String> person : contactsList) {
					person.put("isChecked", "0");
				}
				getcontactsList.clear();
				getIDList.clear();
				checkCount = 0;
				checkAll = false;
			} else {
				cc_checkAll_tv.setText(R.string.cc_not_check_all_str);
				for (HashMap<String, String> person : contactsList) {
					if (!"1".equals(person.get("isChecked"))) {
						person.put("isChecked", "1");
						checkCount++;
						if (ISMSM.equals(state)) {
							getcontactsList.add(person.get("data1"));
						} else {
							getIDList.add(person.get("_id"));
						}
					}
				}
				checkAll = true;
			}
			adapter.notifyDataSetChanged(contactsList);
			okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
		default:
			break;
		}
	}

	private void finishChoose() {
		if (contactsList == null || contactsList.size() <= 0) {
			Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (checkCount == 0) {
			Toast.makeText(this, R.string.cc_exception_str2, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String smsSeparator;
		// Builds the recipient string, e.g. numbers "111" and "222" become "111,222" on a device
		// reporting "samsung" and "111;222" elsewhere.
		if ("samsung".equals(Build.MANUFACTURER)) {
			smsSeparator = ",";// 三星手机用逗号
		} else {
			smsSeparator = ";"; // 否则用分号
		}
		if (ISMSM.equals(state)) {
			// 拼接短信接受列表
			String recieverlist = TextUtils.join(smsSeparator, getcontactsList);
			// 发送短信
			PhoneUtil.sendMessage(this, recieverlist);
		} else if (ISDEL.equals(state)) {
			// Deletion and the local-copy refresh run off the main thread; all UI work is posted
			// to updateListHandler as numbered messages.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Handled in order: show "删除中..." dialog, toast the result, dismiss, show
					// "更新本地通讯录中..." while copyphone runs, dismiss, then close the screen with
					// 20000.
					updateListHandler.sendEmptyMessage(10002);
					Boolean isOK = contactDao.deleteContacts(ChooseContactsActivity.this, getIDList);
					 if (isOK) {
					 updateListHandler.sendEmptyMessage(10003);
					 } else {
					 updateListHandler.sendEmptyMessage(10004);
					 }
					updateListHandler.sendEmptyMessage(10001);
					updateListHandler.sendEmptyMessage(10000);
					DataBaseDataManager.getInstance(ChooseContactsActivity.this).copyphone(ChooseContactsActivity.this);
					updateListHandler.sendEmptyMessage(10001);
					updateListHandler.sendEmptyMessage(20000);
				}
			}).start();
		} else if (ISSEL.equals(state)) {
			Intent intent = new Intent(this, GroupContactActivity.class);
			// Returns IDs and names as two parallel lists under result code 1.
			intent.putExtra("list", getIDList);
			intent.putExtra("names", getcontactsNameList);
			setResult(1, intent);
			this.finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
		}
	}  

	/**
	 * Runs on the main thread, so the background threads hand all dialog, toast, list and
	 * navigation work to it. Codes 10000 and 10002 open a dialog only when none is showing, and
	 * 10001 clears the field so the next show can run.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the loading dialog, then binds the freshly loaded rows and sets the
			// "checked/total" label.
			case UPDATE_LIST:
				if (proDialog != null) {  
					proDialog.dismiss();
					proDialog = null;
				}
				if (contactsList != null) {
					adapter = new ChooseContactAdapter(
							ChooseContactsActivity.this, contactsList);
					listView.setAdapter(adapter);
				}
				okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
				break;

			case 10000:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(ChooseContactsActivity.this, null,
							"更新本地通讯录中...", true, false);
				}
				break;
			case 10001:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				break;
			case 10002:
				if (proDialog == null) {
					proDialog = ProgressDialog.show(ChooseContactsActivity.this, null,
							"删除中...", true, false);
				}
         		break;
			case 10003:
				Toast.makeText(ChooseContactsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			case 10004:
				Toast.makeText(ChooseContactsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 20000:
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Message mode loads phone entries, while the other modes load whole contacts; the row count
	 * becomes the denominator on the confirm button.
	 */
	class GetContacts implements Runnable {
		@Override
		public void run() {
			if (ISMSM.equals(state)) {
				contactDao = new ContactDao();
				// contactDao is created here and is reused later by the delete step.
				contactsList = contactDao
						.getAllPhone(ChooseContactsActivity.this, false);
				allcontacts = contactsList.size();
			} else {
				contactDao = new ContactDao();
				contactsList = contactDao.getAllContacts(ChooseContactsActivity.this);
				allcontacts = contactsList.size();
			}
			Message msg1 = new Message();
			msg1.what = UPDATE_LIST;
			updateListHandler.sendMessage(msg1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择本地通讯录"); // 手动统计页面
		MobclickAgent.onResume(this); // 统计时长
		IfeiluPreference mPreference = IfeiluPreference
				.getInstance(ChooseContactsActivity.this);
		String phone = mPreference.getCurrentUser();
		// When a session exists and a password is stored for the current user, a set lock flag
		// opens LockerActivity once and is then cleared; without a session or password the flag is
		// simply reset.
		if (mPreference.containSession()
				&& mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(ChooseContactsActivity.this,
						LockerActivity.class);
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
		// Page end is recorded before the session pause, matching the order of the calls in
		// onResume.
		MobclickAgent.onPageEnd("选择本地通讯录"); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}
}
