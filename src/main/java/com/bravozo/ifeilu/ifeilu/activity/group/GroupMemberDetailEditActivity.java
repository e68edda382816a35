/*
 * An Android screen for editing one group member's contact details, pre-filled from Intent extras,
 * and saving them to the server. Pressing save packs the edited fields into a one-element JSON
 * array and posts it on a background thread. If the server reports success, a second background
 * request re-downloads the group's members and stores them in the local database. Background
 * threads report back only by sending integer codes to the main-thread handler, which shows
 * toasts, the progress dialog, or closes the screen.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.bean.GroupMember;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberDetailEditActivity extends Activity implements View.OnClickListener {

	private Button activity_group_member_detail_edit_cancel_btn;
	private Button activity_group_member_detail_edit_save_btn;
	private TextView myPhone1_tv;
	private EditText my_name_tv;
	private EditText myPhone2_tv;
	private EditText myShortNum_tv;
	private EditText myTel1_tv;
	private EditText myTel2_tv;
	private EditText myFax_tv;
	private EditText myEmail_tv;
	private String gid;
	private String name;
	private String phone1;
	private String phone2;
	private String shortNum;
	private String tel1;
	private String tel2;
	private String fax;
	private String email;
	/**
	 * Only the handler touches this field, so all access happens on the main thread; null means no
	 * dialog is showing.
	 */
	private ProgressDialog proDialog;

	// Server fail codes and internal codes: 20001 success, 30000/30001 hide/show progress
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Codes 0, 1 and 2 are server fail codes with their own messages. Any other unlisted code,
		// including the 40000 sent on exceptions, falls through to the network-error toast.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(GroupMemberDetailEditActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GroupMemberDetailEditActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(GroupMemberDetailEditActivity.this, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 20001:
				Toast.makeText(GroupMemberDetailEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case 30001:
				// The null check means a repeated show request does not stack a second dialog.
				if (proDialog == null) {
					proDialog = ProgressDialog.show(GroupMemberDetailEditActivity.this, null, "数据操作中...", true,
							false);
				}
				break;
			case 30000:
				if (proDialog != null) {
					proDialog.dismiss();
					// Clearing the field lets a later 30001 create a fresh dialog instead of being
					// ignored.
					proDialog = null;
				}
				break;
			default:
				Toast.makeText(GroupMemberDetailEditActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_menber_detail_edit);
		gid = getIntent().getStringExtra("gid");
		name = getIntent().getStringExtra("name");
		// Missing values may arrive as the literal text "null", so they are blanked rather than
		// shown. A truly absent extra stays Java null.
		if ("null".equals(name)) {
			name = "";
		}
		phone1 = getIntent().getStringExtra("phone1");
		if ("null".equals(phone1)) {
			phone1 = "";
		}
		phone2 = getIntent().getStringExtra("phone2");
		if ("null".equals(phone2)) {
			phone2 = "";
		}
		shortNum = getIntent().getStringExtra("shortNum");
		if ("null".equals(shortNum)) {
			shortNum = "";
		}
		tel1 = getIntent().getStringExtra("tel1");
		if ("null".equals(tel1)) {
			tel1 = "";
		}
		tel2 = getIntent().getStringExtra("tel2");
		if ("null".equals(tel2)) {
			tel2 = "";
		}
		fax = getIntent().getStringExtra("fax");
		if ("null".equals(fax)) {
			fax = "";
		}
		email = getIntent().getStringExtra("email");
		if ("null".equals(email)) {
			email = "";
		}
		activity_group_member_detail_edit_cancel_btn = (Button) findViewById(
				R.id.activity_group_member_detail_edit_cancel_btn);
		activity_group_member_detail_edit_save_btn = (Button) findViewById(R.id.activity_group_member_detail_edit_save_btn);
		// phone1 is shown in a plain TextView and cannot be edited. On save it is sent from the
		// original extra, not from this view.
		myPhone1_tv = (TextView) findViewById(R.id.myPhone1_tv);
		myPhone1_tv.setText(phone1);
		my_name_tv = (EditText) findViewById(R.id.my_name_tv);
		my_name_tv.setText(name);
		myPhone2_tv = (EditText) findViewById(R.id.myPhone2_tv);
		myPhone2_tv.setText(phone2);
		myShortNum_tv = (EditText) findViewById(R.id.myShortNum_tv);
		myShortNum_tv.setText(shortNum);
		myTel1_tv = (EditText) findViewById(R.id.myTel1_tv);
		myTel1_tv.setText(tel1);
		myTel2_tv = (EditText) findViewById(R.id.myTel2_tv);
		myTel2_tv.setText(tel2);
		myFax_tv = (EditText) findViewById(R.id.myFax_tv);
		myFax_tv.setText(fax);
		myEmail_tv = (EditText) findViewById(R.id.myEmail_tv);
		myEmail_tv.setText(email);
		activity_group_member_detail_edit_cancel_btn.setOnClickListener(this);
		activity_group_member_detail_edit_save_btn.setOnClickListener(this);
	}

	/**
	 * Fetches the group's full member list for gid with the stored session id. It converts each
	 * JSON element via GroupMember into ContentValues and hands the whole list to
	 * saveGroupMembers. Only after that does it send 20001, so the screen closes only once the
	 * local copy is refreshed.
	 */
	private void loadGroup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = HttpDataManager.getInstance(GroupMemberDetailEditActivity.this)
							.getCsoporttags(IfeiluPreference.getInstance(GroupMemberDetailEditActivity.this)
									.getSessionId(), Integer.parseInt(gid));
					System.out.println(result);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						JSONArray array = new JSONArray(jsonObject.getString("data"));
						ArrayList<ContentValues> list = new ArrayList<ContentValues>();
						System.out.println(array.length());
						for (int i = 0; i < array.length(); i++) {
							GroupMember group = GroupMember.fromJsonObject(array.getJSONObject(i));
							ContentValues values = group.toFixedContentValues4ifeilu();
							list.add(values);
						}
						DataBaseDataManager.getInstance(GroupMemberDetailEditActivity.this).saveGroupMembers(list,
								gid);
						// Reached only on success; 20001 makes the handler toast and finish the
						// activity.
						handler.sendEmptyMessage(20001);
					} else {
						int fail_code = jsonObject.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse, network or number-format failure, including a non-numeric gid,
					// collapses into 40000.
					handler.sendEmptyMessage(40000);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_group_member_detail_edit_cancel_btn:
			finish();
			// Cancel closes the screen without sending anything, using a different exit animation
			// from the one used after a successful save.
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		case R.id.activity_group_member_detail_edit_save_btn:
			// Field mapping: the tel1 box goes to cellphone1, tel2 to cellphone2, and shortNum to
			// cornet. Address, company and position are sent as empty strings.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("address", "");
				jsonObject.put("cellphone1", myTel1_tv.getText());
				jsonObject.put("cellphone2", myTel2_tv.getText());
				jsonObject.put("company", "");
				jsonObject.put("cornet", myShortNum_tv.getText());
				jsonObject.put("createTime", null);
				jsonObject.put("csoporttagId", null);
				jsonObject.put("email", myEmail_tv.getText());
				jsonObject.put("fax", myFax_tv.getText());
				jsonObject.put("groupId", gid);
				jsonObject.put("modifyTime", null);
				jsonObject.put("name", my_name_tv.getText());
				jsonObject.put("phone1", phone1);
				jsonObject.put("phone2", myPhone2_tv.getText());
				jsonObject.put("position", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request takes an array, so the single member is wrapped. The array is built
			// before the thread starts, so the thread reads a finished value.
			final JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Sent from the worker thread, so the dialog appears on the main thread only
					// once the handler runs.
					handler.sendEmptyMessage(30001);
					try {
						System.out.println(gid);
						String result = HttpDataManager.getInstance(GroupMemberDetailEditActivity.this)
								.addCsoporttags(IfeiluPreference.getInstance(GroupMemberDetailEditActivity.this)
										.getSessionId(), Integer.parseInt(gid), jsonArray.toString());
						System.out.println(result);
						JSONObject resultjson=new JSONObject(result);
						if(resultjson.getBoolean("success")){
							// loadGroup starts its own thread and returns at once. The 30000 below
							// may therefore dismiss the dialog before the reload finishes.
							loadGroup();
						}else{
							// Failure responses carry fail_code, which is passed straight to the
							// handler as the message code.
							int fail_code = resultjson.getInt("fail_code");
							handler.sendEmptyMessage(fail_code);
						}
						
					} catch (NumberFormatException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(40000);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(40000);
					}
					// This runs after both the success and failure paths and after caught
					// exceptions, so the progress dialog is dismissed in each of those cases.
					handler.sendEmptyMessage(30000);
				}
			}).start();
			break;
		default:
			break;
		}
	}
}
