/*
 * Shows the members of one group as a checklist and passes the chosen phone numbers to
 * PhoneUtil.sendMessage as one recipient string. onCreate reads the group id from the "gid" extra
 * and starts a GetContacts thread. That thread loads the members and posts UPDATE_LIST so the main
 * thread can dismiss the progress dialog and attach the adapter. Taps and the select-all toggle
 * keep each row's "isChecked" flag, the two selection lists and checkCount in step, and
 * finishChoose joins the selected numbers and closes the screen.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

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
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ChooseCardAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseGroupCardActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Message codes for updateListHandler: GetContacts posts UPDATE_LIST after loading, and SET
	 * dismisses the dialog and closes the screen.
	 */
	private final int UPDATE_LIST = 1;
	private final int SET = 2;
	private EditText ccSearch_et;
	private TextView cc_checkAll_tv;
	private TextView okbtn;
	private TextView cancelbtn;
	private TextView cc_Title_tv;
	
	private ListView listView;
	Thread getcontacts;
	Thread setcontacts;
	/**
	 * Says whether the select-all label currently offers to clear the selection; only onClick
	 * flips it, so single taps leave it unchanged.
	 */
	private Boolean checkAll;
	private ChooseCardAdapter adapter;
	private DataBaseDataManager dataBaseDataManager;
	private IfeiluPreference mPreference;
	/**
	 * Each row map holds "phoneNum", "raw_contact_id" and an "isChecked" flag of "1" or "0";
	 * getcontactsList and getIDList hold the checked rows in selection order, and checkCount
	 * counts them.
	 */
	List<HashMap<String, String>> contactsList;
	ArrayList<String> getcontactsList;
	ArrayList<String> getIDList;
	private int checkCount = 0;
	/**
	 * Total number of loaded members, shown after the slash in the confirm button text.
	 */
	private int allcontacts = 0;
	
	private ProgressDialog proDialog;
	
	private String gid;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_card);
		contactsList = new ArrayList<HashMap<String, String>>();
		getcontactsList = new ArrayList<String>();
		getIDList = new ArrayList<String>();
		ccSearch_et = (EditText)findViewById(R.id.cc_search_et);
		cc_checkAll_tv = (TextView)findViewById(R.id.cc_checkAll_tv);
		okbtn = (TextView)findViewById(R.id.ccEnsure_btn);
		cancelbtn = (TextView)findViewById(R.id.ccCancel_btn);
		cc_Title_tv = (TextView)findViewById(R.id.cc_Title_tv);
		checkAll = false;
		mPreference = IfeiluPreference.getInstance(this);
		cc_Title_tv.setText("群发短信");
		gid=getIntent().getStringExtra("gid");
		ccSearch_et.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.cc_list_lv);
		listView.setEmptyView(findViewById(android.R.id.empty));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the tapped row: an unchecked row is added to both selection lists and
				// counted, and a checked row is removed and uncounted. Example: with 3 members,
				// tapping the first shows "确定(1/3)" and tapping it again shows "确定(0/3)".
				String isChecked = contactsList.get(position).get("isChecked");
				//判断bool值
				if(!"1".equals(isChecked))
				{
					getcontactsList.add(contactsList.get(position).get("phoneNum"));
					getIDList.add(contactsList.get(position).get("raw_contact_id"));
					HashMap<String, String> hashMap = contactsList.get(position);
					checkCount++;
					hashMap.put("isChecked", "1");
					contactsList.set(position, hashMap);
				}
				else
				{
					//当点击状态为选中
					getcontactsList.remove(contactsList.get(position).get("phoneNum"));
					// List.remove(Object) drops the first equal entry, so when two rows share a
					// number, unchecking either one removes the earliest match.
					getIDList.remove(contactsList.get(position).get("raw_contact_id"));
					//移除已选的联系人
					HashMap<String, String> hashMap = contactsList.get(position);
					checkCount--;
					hashMap.put("isChecked", "0");            			
					contactsList.set(position, hashMap);
				}

				adapter.notifyDataSetChanged(contactsList,true);
				
				okbtn.setText("确定("+checkCount+"/"+allcontacts+")");
			}

		});
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		cc_checkAll_tv.setOnClickListener(this);
		
		// Loading runs off the main thread, and the cancelable dialog is dismissed when
		// updateListHandler receives UPDATE_LIST.
		getcontacts = new Thread(new GetContacts());
		getcontacts.start();
		proDialog = ProgressDialog.show(this, null, "数据读取中...", true, true);
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		    case R.id.cc_checkAll_tv:
			    //全选
			    if (contactsList != null && contactsList.size() > 0)
			    {
			    	// With checkAll set, every flag is reset and both lists are emptied. Otherwise
			    	// only unchecked rows are added, so rows picked by hand are not added twice.
			    	// Example: 5 members with 2 already checked adds 3 numbers, and checkCount
			    	// becomes 5.
			    	if(checkAll)
			    	{
			    	cc_checkAll_tv.setText(R.string.cc_check_all_str);
			    	for(HashMap<String, String> map : contactsList)
			    	{
			    		map.put("isChecked", "0");
			    	}
					getcontactsList.clear();
					getIDList.clear();
	            	checkCount = 0;
	            	checkAll = false;
			    	}
			    	else
			    	{
			    		cc_checkAll_tv.setText(R.string.cc_not_check_all_str);
					    	for(HashMap<String, String> person : contactsList)
					    	{
					    		if (!"1".equals(person.get("isChecked")))
					    		{
					    			person.put("isChecked", "1");
					    			checkCount++;
					    			getcontactsList.add(person.get("phoneNum"));
					    			getIDList.add(person.get("raw_contact_id"));
					    		}
					    	}
					    	checkAll = true;
			    	}
		    		adapter.notifyDataSetChanged(contactsList,true);
		    		okbtn.setText("确定("+checkCount+"/"+allcontacts+")");
	            	
	            	
			    }
	            else
	            {
	            	Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
	            }
	            break;
			case R.id.ccEnsure_btn:
				//确定
				finishChoose();
				break;
			case R.id.ccCancel_btn:
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
		}
	}
	
	//完成选择
	private void finishChoose()
	{
		// Shows a toast instead of sending when nothing is loaded or nothing is selected.
		// Otherwise it joins the numbers in selection order with ";", or with "," when
		// Build.MANUFACTURER matches the string checked below (two numbers give "a;b"). It then
		// sends them and closes.
		if (contactsList != null && contactsList.size() > 0)
		{
			if(checkCount==0)
			{
				Toast.makeText(this, R.string.cc_exception_str2, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String SEMICOLON = ";";
				if("samsung".equals(Build.MANUFACTURER))
				{
					SEMICOLON = ",";
				}
				String recieverlist = TextUtils.join(SEMICOLON, getcontactsList);
				PhoneUtil.sendMessage(this, recieverlist);
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			}
		}
		else
		{
			Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * Runs on the main thread; the adapter is created only here, after GetContacts has replaced
	 * contactsList with the loaded rows.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateListHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case UPDATE_LIST:
				if (proDialog!=null) {
					proDialog.dismiss();
				}
				if (contactsList != null)
				{
					adapter = new ChooseCardAdapter(ChooseGroupCardActivity.this, contactsList, true);
					listView.setAdapter(adapter);
				}
				okbtn.setText("确定("+checkCount+"/"+allcontacts+")");
				break;
			case SET:
				if (proDialog!=null) {
					proDialog.dismiss();
				}
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
				break;
			}
		};
	};
	
	
	/**
	 * Runs on the thread started in onCreate; it sets contactsList and allcontacts before posting
	 * UPDATE_LIST, so the handler sees the loaded data.
	 */
	class GetContacts implements Runnable
	{
		@Override
		public void run() 
		{
			//获取联系人
			dataBaseDataManager = DataBaseDataManager.getInstance(ChooseGroupCardActivity.this);
			
			contactsList = dataBaseDataManager.chooseAllGroupMember(gid);
			allcontacts = contactsList.size();
			updateListHandler.sendEmptyMessage(UPDATE_LIST);
		}	
	}

	/**
	 * Starts analytics page tracking. If a session exists and a password is stored for the current
	 * user, it opens LockerActivity when the lock flag is set and then clears the flag; otherwise
	 * it only clears the flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择通讯录");
		MobclickAgent.onResume(this);
		String phone = mPreference.getCurrentUser();
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(ChooseGroupCardActivity.this,
						LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}
	}

	/**
	 * Ends the analytics page started in onResume under the same page name.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择通讯录");
		MobclickAgent.onPause(this);
	}
	
}
