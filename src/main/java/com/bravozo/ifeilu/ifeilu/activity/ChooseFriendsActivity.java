/*
 * Shows the current user's contacts that have a phone number, lets the user tick any number of
 * them, and returns the picks to the caller. onCreate wires the views and starts a GetContacts
 * task. The task queries the database on a background thread, either by the search text or for all
 * cards, and onPostExecute binds the rows and re-marks those already picked. Row taps change each
 * map's isChecked flag, the two index-aligned selection lists and checkCount. The ensure button
 * joins both lists into strings, sets them as the result and finishes.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.group.GroupContactActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ChooseFriendsAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MySelector;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @类描述：选择名片
 */
public class ChooseFriendsActivity extends Activity implements View.OnClickListener {
	/**
	 * 确定，取消按钮
	 */
	private TextView okbtn,cancelbtn;
	/**
	 * 全选
	 */
	private TextView cc_checkAll_tv;
	/**
	 * 搜索输入框
	 */
	private EditText ccSearch_et;
	/**
	 * 清除搜索内容的按钮
	 */
	private ImageView ccSearch_clear;

	/**
	 * 全选初始状态，默认为false
	 */
	private Boolean checkAll;

	/**
	 * Row positions passed to onItemClick index contactsList directly, so the adapter must always
	 * hold the same list.
	 */
	private ListView listView;

	 /**
	  * The most recently started load; a new one replaces it on every real change of the search
	  * text.
	  */
	 GetContacts getcontacts;

	/**
	 * Each map holds name, phoneNum, isdept, isChecked ("1" or "0"), cardId and cId; onPostExecute
	 * replaces the whole list.
	 */
	List<HashMap<String, String>> contactsList;
	/**
	 * Picked phone numbers in the order they were picked; position i matches position i of
	 * getcontactsNameList.
	 */
	ArrayList<String> getcontactsList;
	ArrayList<String> getcontactsNameList;
	private ChooseFriendsAdapter adapter;

	private ProgressDialog proDialog;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * 当前的搜索内容，用于判断搜索内容是否发生改变
	 */
	private String condition;
	Thread setcontacts;
	/**
	 * The message code that updateListHandler reacts to.
	 */
	private final int SET = 2;
	/**
	 * Intent 中传入的 temp 参数，默认为 "0"
	 */
	private String temp;

	/**
	 *用户选择了多少人
	 */
	private int checkCount = 0;
	/**
	 * 用户的所有联系人数目
	 */
	private int allcontacts=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_card);
		// After this defaulting, temp is never null.
		temp = getIntent().getStringExtra("temp");
		if(temp ==  null){
			temp = "0";
		}
		contactsList = new ArrayList<>();
		getcontactsList = new ArrayList<>();
		getcontactsNameList = new ArrayList<>();
		ccSearch_et = (EditText) this.findViewById(R.id.cc_search_et);
		cc_checkAll_tv = (TextView) this.findViewById(R.id.cc_checkAll_tv);
		okbtn = (TextView) this.findViewById(R.id.ccEnsure_btn);
		cancelbtn = (TextView) this.findViewById(R.id.ccCancel_btn);
		ccSearch_clear = (ImageView) this.findViewById(R.id.ccSearch_clear);
		checkAll = false;
		condition = null;
		dataBaseDataManager = DataBaseDataManager.getInstance(getBaseContext());

		//不显示全选
		cc_checkAll_tv.setVisibility(View.GONE);

		//设置搜索框背景
		int search_default_color = this.getResources().getColor(R.color.search_default_color);
		int search_focus_color = this.getResources().getColor(R.color.search_focus_color);
		int search_border_color = this.getResources().getColor(R.color.search_border_color);
		LayerDrawable layerDrawable = MySelector.getBorderBg(MySelector.getRoundCornerSelector(search_default_color, search_focus_color, new float[]{8}), search_border_color, new int[]{8, 8, 8, 8}, new float[]{0});
		MySelector.setBorderBg(ccSearch_et, layerDrawable);

		ccSearch_et.addTextChangedListener(new MyTextWatcher());

		listView = (ListView) this.findViewById(R.id.cc_list_lv);
		// The empty view shows whenever the list has no rows, such as before the first load ends
		// or when a search matches nothing.
		listView.setEmptyView(this.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
				// Only "1" counts as checked; any other value, including null, is treated as
				// unchecked.
				String isChecked = contactsList.get(arg2).get("isChecked");
				if (!"1".equals(isChecked)) {
					getcontactsList.add((contactsList.get(arg2).get("phoneNum")));
					getcontactsNameList.add(contactsList.get(arg2).get("name"));
					HashMap<String, String> temp = contactsList.get(arg2);
					// For example, with 2 picked out of 10 loaded, a tap on an unchecked row makes
					// checkCount 3 and the label reads 确定(3/10).
					checkCount ++;
					temp.put("isChecked","1");
					contactsList.set(arg2,temp);
				} else {
					// The number and its name are removed at the same index, so both lists
					// stay aligned even when two contacts share a name.
					int idx = getcontactsList.indexOf(contactsList.get(arg2).get("phoneNum"));
					getcontactsList.remove(idx);
					getcontactsNameList.remove(idx);
					HashMap<String, String> temp = contactsList.get(arg2);
					checkCount --;
					temp.put("isChecked", "0");
					contactsList.set(arg2, temp);
				}
				adapter.notifyDataSetChanged(contactsList);
				// The denominator is the row count from the latest query, so it shrinks while a
				// search is active.
				okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
			}
		});

		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		cc_checkAll_tv.setOnClickListener(this);
		ccSearch_clear.setOnClickListener(this);
		getcontacts = new GetContacts();
		getcontacts.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 确定按钮
		 */
		case R.id.ccEnsure_btn:
			// With nothing picked, a toast is shown and the activity stays open.
			if ( getcontactsList.size() == 0) {
				Toast.makeText(this, "请先选择人员", Toast.LENGTH_SHORT).show();
				return;
			}
			String phonelist = "";
			String namelist = "";
			// Each entry gets a leading comma, so numbers 111 and 222 give ",111,222"; names are
			// joined the same way and keep the same order.
			for (String pn:getcontactsList){
				phonelist += ","+pn;
			}
			for (String na:getcontactsNameList){
				namelist += ","+na;
			}
			Intent intent = new Intent(this,GroupContactActivity.class);
			intent.putExtra("list",phonelist);
			intent.putExtra("names",namelist);
			// Result code 0 carries both strings as the extras "list" and "names"; the class named
			// in the Intent only serves as result data here.
			ChooseFriendsActivity.this.setResult(0,intent);
			this.finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;

		/**
		 * 取消按钮
		 */
		case R.id.ccCancel_btn:
			this.finish();
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;

		/**
		 * 清除搜索内容
		 */
		case R.id.ccSearch_clear:
			// Clearing the text fires afterTextChanged, which sets condition to null and reloads
			// all contacts if a search was active.
			ccSearch_et.setText("");
			condition = null;
			break;
			/**
			 * 全选
			 */
		case R.id.cc_checkAll_tv:
			// The branch toggles: unselecting clears every pick, including picks hidden by the
			// current search, while selecting adds only rows not yet checked, so the lists get no
			// duplicates.
			if (contactsList != null && contactsList.size() > 0) {
				if (checkAll) {
					cc_checkAll_tv.setText(R.string.cc_check_all_str);
					for (HashMap<String, String> temp : contactsList) {
						temp.put("isChecked", "0");
					}
					this.getcontactsList.clear();
					this.getcontactsNameList.clear();
					checkCount = 0;
					checkAll = false;
				} else {
					cc_checkAll_tv.setText(R.string.cc_not_check_all_str);
					for (HashMap<String, String> temp : contactsList) {
						String ischeck = temp.get("isChecked");
						if (!"1".equalsIgnoreCase(ischeck)) {
							temp.put("isChecked", "1");
							checkCount++;
							this.getcontactsList.add(temp.get("phoneNum"));
							this.getcontactsNameList.add(temp.get("name"));
						}
					}
					checkAll = true;
				}
				adapter.notifyDataSetChanged(contactsList);
				okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
			} else {
				Toast.makeText(this, R.string.cc_exception_str1,
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 友盟统计
		 */
		MobclickAgent.onPageStart("添加成员");
		MobclickAgent.onResume(this);

		// With a session and a stored password for the current user, a set lock flag opens
		// LockerActivity once and is then cleared; without them the flag is always cleared.
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		boolean containSession = mPreference.containSession();
		if (containSession
				&& mPreference.containsPassword(phone)) {
			boolean isLock = mPreference.getIsLock();
			if (isLock) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				this.startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 友盟统计
		 */
		MobclickAgent.onPageEnd("添加成员");
		MobclickAgent.onPause(this);
	}
	/**
	 *搜索监听
	 */
	private class MyTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String newText = s.toString();
			// Empty text is mapped to null, so an empty box and a null condition are treated as
			// the same search.
			String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
			// 搜索内容发生改变时重新查询
			if ((condition != null || newFilter != null)
					&& (condition == null || !condition.equals(newFilter))) {
				condition = newFilter;
				if (condition == null) {
					// The clear button shows only while there is search text.
					ccSearch_clear.setVisibility(View.GONE);
				}else {
					ccSearch_clear.setVisibility(View.VISIBLE);
				}
				// A new task runs on every real change and earlier tasks are not cancelled. Each
				// onPostExecute replaces contactsList with freshly built maps, marking as checked
				// those whose number is already selected. Selections made before the search stay
				// in getcontactsList, getcontactsNameList and checkCount.
				getcontacts = new GetContacts();
				getcontacts.execute("");
			}
		}

	}
	/**
	 * 通过异步线程获取当前用户的联系人
	 */
	class GetContacts extends
			AsyncTask<String, String, List<HashMap<String, String>>> {

		@Override
		protected List<HashMap<String, String>> doInBackground(String... params) {
			List<HashMap<String, String>> list =  new ArrayList<>();;
			Cursor cursor;
			// condition is read from this background thread; a non-empty value queries cards by
			// name, otherwise all cards, both for the current user.
			if(condition !=null && !condition.equals("")){
				cursor = dataBaseDataManager.getCardByname(
						condition, IfeiluPreference.getInstance(ChooseFriendsActivity.this).getCurrentUser());
			}else {
				cursor = dataBaseDataManager
						.getAllPersonCard(IfeiluPreference.getInstance(ChooseFriendsActivity.this).getCurrentUser());
			}
			String name;
			String phoneNum;
			String cardid;
			String isdept;//是否为部门
			String cId;
			// 遍历所有联系人
			if (cursor.moveToFirst()) {
				do {
					name = cursor.getString(cursor.getColumnIndex("name"));
					phoneNum = cursor.getString(cursor.getColumnIndex("phone1"));
					// A missing number and the literal text "null" are both treated as no number.
					if (phoneNum == null || "null".equals(phoneNum)) {
						phoneNum = "";
					}
					isdept = cursor
							.getString(cursor.getColumnIndex("isDept"));
					cardid = cursor.getString(cursor.getColumnIndex("id"));
					cId = cursor.getString(cursor.getColumnIndex("cId"));
					HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("name", name);
						hashMap.put("phoneNum", phoneNum);
						hashMap.put("isdept", isdept);
						hashMap.put("isChecked", "0");
						hashMap.put("cardId", cardid);
						hashMap.put("cId", cId);
					// Rows without a number are dropped, so each listed contact has a non-empty
					// phoneNum, which serves as the selection key.
					if (!"".equals(phoneNum)){
						list.add(hashMap);
					}
				} while (cursor.moveToNext());
			}

			// Counts only the rows kept after filtering, which is the denominator shown on the
			// ensure button.
			allcontacts = list.size();
			cursor.close();
			return list;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			super.onPostExecute(result);
			contactsList = result;
			if (contactsList != null) {
				for (HashMap<String, String> item : contactsList) {
					// Checked state is restored by phone number, so every loaded row whose number
					// was picked shows as checked, including two contacts that share one number.
					if (getcontactsList.contains(item.get("phoneNum"))) {
						item.put("isChecked", "1");
					}
				}
				// The adapter is created on the first load only; later loads pass the new list
				// through its notifyDataSetChanged(List) overload.
				if (adapter == null) {
					adapter = new ChooseFriendsAdapter(ChooseFriendsActivity.this, contactsList);
					listView.setAdapter(adapter);
				} else {
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged(contactsList);
				}
			}
			// Runs even when the result is null, so the label always reflects the latest count.
			okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
		}

	}

	/**
	 * 收到 SET 消息时关闭进度框并关闭窗口
	 */
	@SuppressLint("HandlerLeak")
	Handler updateListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET:
				if (proDialog != null)
					proDialog.dismiss();
				// 处理完成自动关闭窗口
				ChooseFriendsActivity.this.finish();
				overridePendingTransition(R.anim.no_animation,
						R.anim.push_down);

				break;
			}
		}
	};
}
