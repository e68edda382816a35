/*
 * Lists the members of one group from the local database and keeps them in sync with the server
 * through HttpDataManager. Server calls run on new threads that report back only through the
 * handler. loadAllGroup fetches the members, saves them with saveGroupMembers and posts 20001,
 * which makes getallGroup reread the database into the list the adapter shares. A long-press
 * delete posts 20005, which starts another fetch. Server fail_code values become toasts, and
 * exceptions post 40000, which reaches the network-error default. The settings button opens a
 * bottom dialog that leads to group SMS or group settings.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.GroupListAdapter;
import com.bravozo.ifeilu.ifeilu.bean.GroupMember;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDetailContactActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * The session id is read once, when the activity object is constructed, and is sent with both
	 * server requests here.
	 */
	private String sid = IfeiluPreference.getInstance(this).getSessionId();
	private Button group_detail_cancel_btn;
	private TextView group_detail_setting_btn, group_detail_Title_tv;
	private XListView groupmember_list;
	private DataBaseDataManager baseDataManager = DataBaseDataManager
			.getInstance(GroupDetailContactActivity.this);
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private GroupListAdapter adapter;
	private String gid;
	private String gname;
	/**
	 * True when the group's stored creator equals the current user; it is passed on to
	 * GroupMemberDetailActivity.
	 */
	private Boolean isCreator;

	/**
	 * Handles codes posted by the worker threads. 20005 and 20000 reload from the server, 20001
	 * redraws from the database, 2325 closes the screen, and 30000 ends the pull-to-refresh
	 * animation. The listed server fail codes show their own message, and any other code,
	 * including 40000, shows the network-error toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20005:
				loadAllGroup();
				Toast.makeText(GroupDetailContactActivity.this, "删除成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 20000:
				loadAllGroup();
				Toast.makeText(GroupDetailContactActivity.this, "添加成功", Toast.LENGTH_SHORT)
						.show();
				break;

			case 2325:
				Toast.makeText(GroupDetailContactActivity.this, "群组已删除", Toast.LENGTH_SHORT)
						.show();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case 2324:
				Toast.makeText(GroupDetailContactActivity.this, "群组已存在", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1537:
				Toast.makeText(GroupDetailContactActivity.this, "SID匹配失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(GroupDetailContactActivity.this, "权限不足", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(GroupDetailContactActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(GroupDetailContactActivity.this, "未知错误",
						Toast.LENGTH_SHORT).show();
				break;

			case 20001:
				getallGroup();
				break;
			case 30000:
				groupmember_list.stopRefresh();
				break;
			default:
				Toast.makeText(GroupDetailContactActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};
	};

	/**
	 * The title and the creator come from the local group record for the "gid" extra.
	 * Pull-to-refresh starts a server reload, while load-more is disabled and its callback is
	 * empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail_contact);
		gid = getIntent().getStringExtra("gid");
		group_detail_Title_tv = (TextView) findViewById(R.id.group_detail_Title_tv);
		group_detail_cancel_btn = (Button) findViewById(R.id.group_detail_cancel_btn);
		group_detail_cancel_btn.setOnClickListener(this);
		group_detail_setting_btn = (TextView) findViewById(R.id.group_detail_setting_btn);
		group_detail_setting_btn.setOnClickListener(this);
		groupmember_list = (XListView) findViewById(R.id.group_detail_list);

		groupmember_list.setPullRefreshEnable(true);
		groupmember_list.setPullLoadEnable(false);
		gname = baseDataManager.getGroup(gid).get("group_name");
		group_detail_Title_tv.setText(gname);
		groupmember_list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				loadAllGroup();
			}

			@Override
			public void onLoadMore() {

			}
		});
		String creator = baseDataManager.getGroup(gid).get("group_creator")
				.toString();
		String user = IfeiluPreference.getInstance(this).getCurrentUser();
		if (creator.equals(user)) {
			isCreator = true;
		} else {
			isCreator = false;
		}
		adapter = new GroupListAdapter(this, list, true);
		groupmember_list.setAdapter(adapter);
		groupmember_list
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// The member id is read from the row's card_post text view, not from the
						// list data, and is held final for the delete thread.
						final String csoporttagId = ((TextView) view
								.findViewById(R.id.card_post)).getText()
								.toString();
						new AlertDialog.Builder(GroupDetailContactActivity.this)
								.setTitle("删除该记录")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The delete request runs off the main thread, and
												// gid must parse as an integer. A parse or JSON
												// failure posts 40000, and success posts 20005,
												// which reloads the list from the server.
												new Thread(new Runnable() {

													@Override
													public void run() {
														try {
															String result = HttpDataManager
																	.getInstance(
																			GroupDetailContactActivity.this)
																	.deleteCsoporttags(
																			sid,
																			Integer.parseInt(gid),
																			csoporttagId);
															JSONObject resultjson = new JSONObject(
																	result);
															if (resultjson
																	.getBoolean("success")) {
																handler.sendEmptyMessage(20005);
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
										}).setNegativeButton("取消", null)
								.show();
						return true;
					}
				});
		groupmember_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Opens the member's detail screen with the member id, the group id and
						// the creator flag.
						String csoporttagId = ((TextView) view
								.findViewById(R.id.card_post)).getText()
								.toString();
						Intent intent = new Intent(
								GroupDetailContactActivity.this,
								GroupMemberDetailActivity.class);
						intent.putExtra("groupmember_csoporttagId",
								csoporttagId);
						intent.putExtra("gid", gid);

						intent.putExtra("isCreator", isCreator);

						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});
		// Fills the list from the local database at once; the server fetch started in onResume
		// replaces it when it arrives.
		getallGroup();
		gname = baseDataManager.getGroup(gid).get("group_name");
		group_detail_Title_tv = (TextView) findViewById(R.id.group_detail_Title_tv);
		group_detail_Title_tv.setText(gname);
	}

	/**
	 * Fetches the group's members on a new thread, converts each JSON object through GroupMember
	 * into ContentValues and saves the batch for gid. The handler takes messages in order, so
	 * 20001 redraws from the saved rows before 30000 stops the refresh. 30000 is sent after
	 * success, a fail code or an exception alike.
	 */
	private void loadAllGroup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = HttpDataManager
							.getInstance(GroupDetailContactActivity.this)
							.getCsoporttags(sid, Integer.parseInt(gid));
					System.out.println(result);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						JSONArray array = new JSONArray(
								jsonObject.getString("data"));
						ArrayList<ContentValues> list = new ArrayList<ContentValues>();
						System.out.println(array.length());
						for (int i = 0; i < array.length(); i++) {
							GroupMember group = GroupMember
									.fromJsonObject(array.getJSONObject(i));
							ContentValues values = group
									.toFixedContentValues4ifeilu();
							list.add(values);
						}
						// The database is written on the worker thread, and only the redraw is
						// handed to the main thread through 20001.
						baseDataManager.saveGroupMembers(list, gid);
						handler.sendEmptyMessage(20001);
					} else {
						int fail_code = jsonObject.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(40000);
				}
				// 停止下拉刷新
				handler.sendEmptyMessage(30000);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("群组详情");
		MobclickAgent.onResume(this);
		// Reloading on every resume refreshes the members after the user returns from the detail,
		// SMS or settings screens, and the title is reread from the local record. The lock check
		// that follows matches the one in ChooseGroupCardActivity.
		loadAllGroup();
		gname = baseDataManager.getGroup(gid).get("group_name");
		group_detail_Title_tv.setText(gname);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(GroupDetailContactActivity.this,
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
		MobclickAgent.onPageEnd("群组详情");
		MobclickAgent.onPause(this);
	}

	/**
	 * Must run on the main thread. It clears and refills the same list instance the adapter was
	 * given, so notifyDataSetChanged shows the new rows without a new adapter.
	 */
	private void getallGroup() {
		list.clear();
		list.addAll(baseDataManager.getAllGroupMember(gid));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_detail_cancel_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// The button sizes are static fields on MyDialog and are set before the dialog is built.
		// The first two buttons open their screens with the group id and dismiss the dialog, and
		// the third is given a null listener.
		case R.id.group_detail_setting_btn:
			final MyDialog.Builder mbuilder = new MyDialog.Builder(
					GroupDetailContactActivity.this);
			MyDialog.buttonMinWidth = 300;
			MyDialog.buttonMinHeight = 50;
			mbuilder.addButton("群发短信", 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupDetailContactActivity.this,
							ChooseGroupCardActivity.class);
					intent.putExtra("gid", gid);
					startActivity(intent);
					overridePendingTransition(R.anim.push_up,
							R.anim.no_animation);
					mbuilder.dismiss();
				}
			}).addButton("群组设置", 0, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupDetailContactActivity.this,
							GroupSettingActivity.class);
					intent.putExtra("gid", gid);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					mbuilder.dismiss();

				}
			}).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
					.setDialogGravity(Gravity.BOTTOM, true, false).show();
			break;
		}
	}
}
