/*
 * Loads the contacts that match the Intent's lv, rv, cId and key values on a background thread,
 * lets the user tick rows one at a time or all at once, and hands the ticked phone numbers to the
 * SMS composer. GetContacts fills contactsList and allcontacts, then posts UPDATE_LIST to
 * updateListHandler, which builds the adapter on the UI thread and closes the progress dialog.
 * Every tick or untick must keep four things in step: the row's "isChecked" value, the parallel
 * getcontactsList and getIDList, and checkCount, which feeds the confirm button label.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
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
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ChooseCardAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 模块：联系人分组发送短信 功能：选择需要发送短信的联系人并调起短信发送
 */

public class SendSMSsActivity extends Activity implements View.OnClickListener {
	private TextView cc_Title_tv; // 标题
	private TextView cc_checkAll_tv, okbtn, cancelbtn; // 全选按钮、确定按钮、取消按钮
	private EditText ccSearch_et; // 搜索框
	private ListView listView; // 联系人列表
	private ChooseCardAdapter adapter; // 适配器
	List<HashMap<String, String>> contactsList; // 总的联系人信息
	/**
	 * Filled in the same order as getIDList, so the two lists stay parallel as long as both are
	 * always changed together.
	 */
	ArrayList<String> getcontactsList; // 选中联系人的电话号码
	ArrayList<String> getIDList; // 选中联系人的ID
	/**
	 * Tells the check-all button which way it toggles next; ticking rows one by one does not
	 * change it.
	 */
	Boolean checkAll; // 判断是否选择全部联系人
	Thread getcontacts, setcontacts; // 获取、设置联系人信息线程
	private final int UPDATE_LIST = 1; // 更新联系人信息列表
	/**
	 * Makes the handler dismiss the dialog and close the screen with the slide-down animation.
	 */
	private final int SET = 2;
	/**
	 * Number of rows whose "isChecked" is "1"; shown as the first figure of the confirm label.
	 */
	private int checkCount = 0;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * Passed unchanged to getCardByLevel; key also helps pick which column holds each row's phone
	 * number.
	 */
	private String lv, rv, cid, key;
	/**
	 * Count of loaded rows that have a usable phone number, set once by GetContacts after
	 * filtering.
	 */
	private int allcontacts = 0;
	private ProgressDialog proDialog; // 进度栏
	private IfeiluPreference mPreference;

	@SuppressLint("HandlerLeak")
	Handler updateListHandler = new Handler() { // 更新联系人列表消息处理

		// The handler is created with the activity on the main thread, so this runs there and may
		// touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LIST:
				if (proDialog != null)
					proDialog.dismiss();
				if (contactsList != null) {
					// The adapter exists only from here on, which is why the check-all click shows
					// a toast while adapter is still null.
					adapter = new ChooseCardAdapter(SendSMSsActivity.this, contactsList, true);
					listView.setAdapter(adapter);
				}
				// For example, 25 usable contacts and none ticked gives "确定(0/25)".
				okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
				break;
			case SET:
				if (proDialog != null)
					proDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_card);
		contactsList = new ArrayList<HashMap<String, String>>();
		getcontactsList = new ArrayList<String>();
		getIDList = new ArrayList<String>();
		ccSearch_et = (EditText) findViewById(R.id.cc_search_et);
		cc_checkAll_tv = (TextView) findViewById(R.id.cc_checkAll_tv);
		okbtn = (TextView) findViewById(R.id.ccEnsure_btn);
		cancelbtn = (TextView) findViewById(R.id.ccCancel_btn);
		cc_Title_tv = (TextView) findViewById(R.id.cc_Title_tv);
		checkAll = false;
		cc_Title_tv.setText("群发短信");
		Intent intent = this.getIntent();
		lv = intent.getStringExtra("lv");
		rv = intent.getStringExtra("rv");
		cid = intent.getStringExtra("cId");
		key = intent.getStringExtra("key");
		ccSearch_et.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.cc_list_lv);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// Only the string "1" counts as ticked; a missing value counts as unticked.
				String isChecked = contactsList.get(arg2).get("isChecked");
				if (!"1".equals(isChecked)) {
					getcontactsList.add(contactsList.get(arg2).get("phoneNum"));
					getIDList.add(contactsList.get(arg2).get("cardId"));
					HashMap<String, String> temp = contactsList.get(arg2);
					checkCount++;
					temp.put("isChecked", "1");
					contactsList.set(arg2, temp);
				} else {
					// remove(Object) drops the first equal entry, so if two rows share a number,
					// unticking either one removes one copy.
					getcontactsList.remove(contactsList.get(arg2).get("phoneNum"));
					getIDList.remove(contactsList.get(arg2).get("cardId"));
					HashMap<String, String> temp = contactsList.get(arg2);
					checkCount--;
					temp.put("isChecked", "0");
					contactsList.set(arg2, temp);
				}
				adapter.notifyDataSetChanged(contactsList, true);
				okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
			}
		});
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		cc_checkAll_tv.setOnClickListener(this);
		getcontacts = new Thread(new GetContacts());
		getcontacts.start();
		proDialog = ProgressDialog.show(this, null, "数据载入中...", true, true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ccCancel_btn:
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		case R.id.cc_checkAll_tv:
			if (adapter == null || contactsList == null || contactsList.size() <= 0) {
				Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
				return;
			}
			// Unticking all clears both lists and the count outright instead of walking them row
			// by row.
			if (checkAll) {
				cc_checkAll_tv.setText(R.string.cc_check_all_str);
				for (HashMap<String, String> temp : contactsList) {
					temp.put("isChecked", "0");
				}
				getcontactsList.clear();
				getIDList.clear();
				checkCount = 0;
				checkAll = false;
			} else {
				cc_checkAll_tv.setText(R.string.cc_not_check_all_str);
				// Only rows not yet ticked are added, so nothing is duplicated: with 3 of 10
				// ticked, 7 are added and checkCount becomes 10.
				for (HashMap<String, String> temp : contactsList) {
					if (!"1".equals(temp.get("isChecked"))) {
						temp.put("isChecked", "1");
						checkCount++;
						getcontactsList.add(temp.get("phoneNum"));
						getIDList.add(temp.get("cardId"));
					}
				}
				checkAll = true;
			}
			adapter.notifyDataSetChanged(contactsList, true);
			okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
			break;
		case R.id.ccEnsure_btn:
			finishChoose();
			break;
		default:
			break;
		}
	}

	private void finishChoose() {
		// Guards are checked in order: no contacts at all, then nothing ticked, and only then is
		// the composer opened.
		if (contactsList == null || contactsList.size() <= 0) {
			Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
		} else if (checkCount == 0) {
			Toast.makeText(this, R.string.cc_exception_str2, Toast.LENGTH_SHORT).show();
		} else {
			// Samsung将收件列表用','分割,其他机型用';'分割
			String split = ";";
			if("samsung".equals(Build.MANUFACTURER))
				split = ",";
			// For numbers 1380000 and 1390000 this gives "1380000;1390000", or "1380000,1390000"
			// on the matched manufacturer.
			String recieverlist = TextUtils.join(split, getcontactsList);
			// The screen closes right after the composer is started, whatever the user does there.
			PhoneUtil.sendMessage(SendSMSsActivity.this, recieverlist);
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
		}
	}

	class GetContacts implements Runnable {
		@Override
		public void run() {
			// Runs on the worker thread started in onCreate.
			dataBaseDataManager = DataBaseDataManager.getInstance(SendSMSsActivity.this);
			Cursor cursor = dataBaseDataManager.getCardByLevel(cid, lv, rv, key);
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				mPreference = IfeiluPreference.getInstance(SendSMSsActivity.this);
				// The phone column is chosen per row from preferences for the current user, the
				// row's cId and key, so rows from different cId values can read different columns.
				String comset = mPreference.getUserCompanyDefaultNumField(mPreference.getCurrentUser(),
						cursor.getString(cursor.getColumnIndex("cId")), key);
				String phoneNum = cursor.getString(cursor.getColumnIndex(comset));
				String isdept = cursor.getString(cursor.getColumnIndex("isDept"));
				String cardId = cursor.getString(cursor.getColumnIndex("id"));
				String cId = cursor.getString(cursor.getColumnIndex("cId"));
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("name", name);
				temp.put("phoneNum", phoneNum);
				temp.put("isdept", isdept);
				temp.put("isChecked", "0");
				temp.put("cardId", cardId);
				temp.put("cId", cId);
				// Rows whose number is null, empty or the text "null" are dropped, so they can
				// never be ticked or sent to.
				if (!(phoneNum == null || "".equals(phoneNum) || "null".equals(phoneNum)))
					contactsList.add(temp);
			}
			// Counted only after the loop, so it matches the filtered list the adapter will show.
			allcontacts = contactsList.size();
			cursor.close();
			Message msg = new Message();
			msg.what = UPDATE_LIST;
			updateListHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page name must match the one passed to onPageEnd in onPause.
		MobclickAgent.onPageStart("选择通讯录");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a saved password for the current user both
		// exist and the lock flag is set; the flag is then cleared so it opens once.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			// Without a session or password, the flag is cleared so a stale lock does not appear
			// after the next login.
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the page tracking opened in onResume.
		MobclickAgent.onPageEnd("选择通讯录");
		MobclickAgent.onPause(this);
	}

}
