/*
 * Lets the user pick contacts from a card list and hands their numbers to a group SMS send. A
 * background thread queries cards using the cId, lv, rv and key passed in the Intent and keeps
 * rows that have a usable number as maps. It then posts UPDATE_LIST to the handler, which
 * dismisses the progress dialog and builds the adapter on the UI thread. Row taps and the
 * check-all toggle flip each map's "isChecked" flag and keep getcontactsList, getIDList and
 * checkCount in step. The ensure button joins the selected numbers and calls
 * PhoneUtil.sendMessage. onResume opens the lock screen when an auto-login session exists and a
 * lock is pending.
 */
package com.bravozo.ifeilu.ifeilu.activity;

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

public class ChooseCardActivity extends Activity implements View.OnClickListener {

    private ListView listView;
    private EditText ccSearch_et;
    private TextView okbtn, cancelbtn, cc_checkAll_tv, cc_Title_tv;
    private ProgressDialog proDialog;
    Thread setcontacts, getcontacts;
    private IfeiluPreference mPreference;
    private ChooseCardAdapter adapter;
    /**
     * One map per kept card, with the keys name, phoneNum, isdept, isChecked ("0" or "1"), cardId
     * and cId. The list index matches the ListView position.
     */
    List<HashMap<String, String>> contactsList;
    /**
     * Selected phone numbers and card ids, kept in selection order. Removal is by value, so it
     * drops the first equal entry.
     */
    ArrayList<String> getcontactsList,getIDList;
    private DataBaseDataManager dataBaseDataManager;
    private String lv, rv, key, cid;
    private final int UPDATE_LIST = 1, SET = 2;
    /**
     * checkCount is the number of rows selected and allcontacts is the number of rows loaded. For
     * example, the ensure button reads "确定(3/10)" when 3 of 10 rows are checked.
     */
    private int checkCount = 0, allcontacts = 0;
    /**
     * True after select-all and false after clear-all. It decides which of the two branches the
     * check-all toggle runs.
     */
    private Boolean checkAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_card);
        contactsList = new ArrayList<HashMap<String, String>>();
        getcontactsList =new ArrayList<String>();
        getIDList =new ArrayList<String>();
        ccSearch_et = (EditText) findViewById(R.id.cc_search_et);
        cc_checkAll_tv = (TextView) findViewById(R.id.cc_checkAll_tv);
        okbtn = (TextView) findViewById(R.id.ccEnsure_btn);
        cancelbtn = (TextView) findViewById(R.id.ccCancel_btn);
        cc_Title_tv = (TextView) findViewById(R.id.cc_Title_tv);
        checkAll = false;
        cc_Title_tv.setText("群发短信");
        Intent intent = getIntent();
        // These extras are passed unchanged to getCardByLevel in the loader thread.
        lv = intent.getStringExtra("lv");
        rv = intent.getStringExtra("rv");
        cid = intent.getStringExtra("cId");
        key = intent.getStringExtra("key");
        ccSearch_et.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.cc_list_lv);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // A row whose isChecked is anything other than "1" (including missing) becomes
                // checked and is appended to both selection lists. A checked row is unchecked and
                // removed from both lists.
                String isChecked = contactsList.get(arg2).get("isChecked");
                if (!"1".equals(isChecked)) {
                    getcontactsList.add(contactsList.get(arg2).get("phoneNum"));
                    getIDList.add(contactsList.get(arg2).get("cardId"));
                    HashMap<String, String> temp = contactsList.get(arg2);
                    checkCount++;
                    temp.put("isChecked", "1");
                    contactsList.set(arg2, temp);
                } else {
                    getcontactsList.remove(contactsList.get(arg2).get("phoneNum"));
                    getIDList.remove(contactsList.get(arg2).get("cardId"));
                    HashMap<String, String> temp = contactsList.get(arg2);
                    checkCount--;
                    temp.put("isChecked", "0");
                    contactsList.set(arg2, temp);
                }
                adapter.notifyDataSetChanged(contactsList, true);
                // Refreshes the counter after each toggle; for example, checking a fourth row of
                // 10 shows "确定(4/10)".
                okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
            }

        });
        okbtn.setOnClickListener(this);
        cancelbtn.setOnClickListener(this);
        cc_checkAll_tv.setOnClickListener(this);
        // Loading runs off the UI thread. The dialog is shown after the thread starts, but the
        // handler's message is only processed after onCreate returns, so proDialog is already set
        // when it is dismissed.
        getcontacts = new Thread(new GetContacts());
        getcontacts.start();
        proDialog = ProgressDialog.show(ChooseCardActivity.this, "loading", "loading", true, true);
    }

    @SuppressLint("HandlerLeak")
    Handler updateListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST:
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    if (contactsList != null) {
                        // The adapter is created only here. Until the load finishes it stays null,
                        // which the check-all branch guards against.
                        adapter = new ChooseCardAdapter(ChooseCardActivity.this, contactsList, true);
                        listView.setAdapter(adapter);
                    }
                    okbtn.setText("确定(" + checkCount + "/" + allcontacts + ")");
                    break;
                case SET:
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    finish();
                    overridePendingTransition(R.anim.no_animation, R.anim.push_down);
                    break;
            }
        }
    };

    class GetContacts implements Runnable {
        @Override
        public void run() {
            dataBaseDataManager = DataBaseDataManager.getInstance(ChooseCardActivity.this);
            Cursor cursor = dataBaseDataManager.getCardByLevel(cid, lv, rv, key);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                mPreference = IfeiluPreference.getInstance(ChooseCardActivity.this);
                // The column that holds the number is chosen for each row from the user's
                // preference for that company id and key. phoneNum is then read from that column.
                String comset = mPreference.getUserCompanyDefaultNumField(mPreference.getCurrentUser(), cursor.getString(cursor.getColumnIndex("cId")), key);
                String phoneNum = cursor.getString(cursor.getColumnIndex(comset));
                String isdept = cursor.getString(cursor.getColumnIndex("isDept"));
                String cardId = cursor.getString(cursor.getColumnIndex("id"));
                String cId = cursor.getString(cursor.getColumnIndex("cId"));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", name);
                map.put("phoneNum", phoneNum);
                map.put("isdept", isdept);
                map.put("isChecked", "0");
                map.put("cardId", cardId);
                map.put("cId", cId);
                // 只保留有号码的联系人
                if (phoneNum != null && !"".equals(phoneNum) && !"null".equals(phoneNum)) {
                    contactsList.add(map);
                }

            }
            // Counts only the kept rows, so the total on the button excludes cards that have no
            // number.
            allcontacts = contactsList.size();
            cursor.close();
            Message msg1 = new Message();
            msg1.what = UPDATE_LIST;
            // Hands the result to the UI thread, because this thread must not touch views.
            updateListHandler.sendMessage(msg1);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ccCancel_btn:
                this.finish();
                overridePendingTransition(R.anim.no_animation, R.anim.push_down);
                break;
            case R.id.cc_checkAll_tv:
                if (adapter != null && contactsList != null && contactsList.size() > 0) {
                    // Clear-all resets every flag and both lists. Select-all adds only unchecked
                    // rows, so nothing is added twice; for example, with 3 of 10 checked it adds
                    // 7, and checkCount becomes 10.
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
                        for (HashMap<String, String> temp : contactsList) {
                            if(!"1".equals(temp.get("isChecked"))) {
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
                } else {
                    // Shown when nothing has loaded yet or the list is empty.
                    Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ccEnsure_btn:
                finishChoose();
                break;
        }
    }


    private void finishChoose() {
        // An empty list shows cc_exception_str1. A list with nothing selected shows
        // cc_exception_str2 and stays open.
        if (contactsList != null && contactsList.size() > 0) {
            if (checkCount == 0) {
                Toast.makeText(this, R.string.cc_exception_str2, Toast.LENGTH_SHORT).show();
                return;
            } else {
                String separator = ";";
                // 三星机型使用逗号分隔收件人
                if ("samsung".equals(Build.MANUFACTURER)) {
                    separator = ",";
                }
                // The numbers are joined in the order they were selected.
                String recieverlist = TextUtils.join(separator, getcontactsList);
                PhoneUtil.sendMessage(this, recieverlist);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.push_down);
            }
        } else {
            Toast.makeText(this, R.string.cc_exception_str1, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("选择通讯录");
        MobclickAgent.onResume(this);
        IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
        String phone = mPreference.getCurrentUser();
        // Auto-login requires both a stored session and a saved password for the current user.
        // Without it, the lock flag is cleared, so no lock screen appears later.
        boolean autoLoginState = mPreference.containSession() && mPreference.containsPassword(phone);
        if (!autoLoginState) {
            mPreference.putIsLock(false);
        } else {

            if (mPreference.getIsLock()) {
                Intent intent = new Intent(this, LockerActivity.class);
                startActivity(intent);
                // The flag is cleared right after launching LockerActivity, so one pending lock
                // opens the lock screen only once.
                mPreference.putIsLock(false);
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // The page name matches the one in onResume, so the analytics start and end calls pair up.
        MobclickAgent.onPageEnd("选择通讯录");
        MobclickAgent.onPause(this);
    }
}
