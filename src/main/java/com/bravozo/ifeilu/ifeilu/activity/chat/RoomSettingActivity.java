/*
 * Settings screen for one group chat room, opened with the room JID, the user's role and a member
 * count as intent extras. Each menu tap in onClick either opens another screen or shows a dialog
 * whose OK button starts a worker thread. The thread calls the HTTP layer, parses the JSON reply
 * and, on success, updates the local database. Workers report back only through handler codes, so
 * toasts, finishing and result setting all happen on the main thread. The caller gets result code
 * 0 with an isDel flag, which is true only after a successful delete or exit.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MySelector;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

/**
 * @Description:设置成员管理界面
 */

public class RoomSettingActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Full room JID; server calls use only the part before '@', e.g. "room1@host" gives "room1".
	 */
	private String roomJID;

	private TextView room_setting_member_tv, room_setting_subject_tv,
			room_setting_add_tv, room_setting_del_tv, room_setting_clear_tv,
			room_setting_memberNum_tv;// 菜单按钮
	private Button room_setting_back_tv;// 退出按钮

	/**
	 * Role string from the caller; "1" is treated as admin, and anything else, including the "3"
	 * default used when the extra is missing, gets the member view.
	 */
	private String role;// 当前用户在群组内的角色

	/**
	 * Backs the "共N人" label; starts from the intent extra (0 if absent) and is replaced by the
	 * value the database returns after members are added.
	 */
	private int membersNum;// 成员人数

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				Toast.makeText(RoomSettingActivity.this, "主题更改成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 10001:
				Toast.makeText(RoomSettingActivity.this, "删除成功",
						Toast.LENGTH_SHORT).show();
				// Delete or exit succeeded: returns isDel=true under result code 0 so the caller
				// can react, then closes with the slide-out animation.
				Intent i = new Intent(RoomSettingActivity.this,
						RoomClient.class);
				i.putExtra("isDel", true);
				setResult(0, i);
				RoomSettingActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case 10002:
				Toast.makeText(RoomSettingActivity.this, "添加成功",
						Toast.LENGTH_SHORT).show();
				// Re-reads the members from the server so the count label reflects the newly added
				// people.
				getmembers();
				break;
			case 10003:
				Toast.makeText(RoomSettingActivity.this, "清除成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 1: // 参数列表不正确
				Toast.makeText(RoomSettingActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 1537: // 匹配失败
				Toast.makeText(RoomSettingActivity.this, "匹配失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 权限不足
				Toast.makeText(RoomSettingActivity.this, "权限不足",
						Toast.LENGTH_SHORT).show();
				break;
			case 2322: // 异常错误
				Toast.makeText(RoomSettingActivity.this, "异常错误",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(RoomSettingActivity.this, "操作失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_setting_activity);
		// Extras are read before init(), which needs role and membersNum to build the menu.
		roomJID = getIntent().getStringExtra("roomJID");
		role = getIntent().getStringExtra("role");
		membersNum = getIntent().getIntExtra("membersNum", 0);

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out
				.println("---------roomsetting==activityresult----------"
						+ requestCode);
		// Switches on the result code, not the request code; only code 0 with non-null data is
		// handled, which covers the friend picker started with request 0.
		switch (resultCode) {
		case 0:
			if (data != null) {
				final String member = data.getStringExtra("list");
				// Values of two characters or fewer are ignored; otherwise the first character is
				// dropped before sending, e.g. a 5-character value sends its last 4 characters.
				if (member.length() > 2) {
					System.out.println("---------members: " + member);
					// Network work runs off the main thread; success is reported as 10002 and
					// failure as the server's fail_code, or 40000 if anything throws.
					new Thread(new Runnable() {
						public void run() {
							try {
								String result = HttpDataManager.getInstance(RoomSettingActivity.this)
														.grantMember(IfeiluPreference.getInstance(RoomSettingActivity.this).getSessionId(),
														roomJID.split("@")[0],
														member.substring(1, member.length()));
								System.out.println(result);
								JSONObject json = new JSONObject(result);
								if (json.getBoolean("success")) {
									handler.sendEmptyMessage(10002);
								} else {
									int fail_code = json.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
								}
							} catch (XMPPException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(40000);
							} catch (Exception e) {
								e.printStackTrace();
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
	 * @Description:获取群组成员
	 */
	private void getmembers() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String result = HttpDataManager.getInstance(RoomSettingActivity.this)
														.getRoomMembers(IfeiluPreference.getInstance(RoomSettingActivity.this).getSessionId(),
														roomJID.split("@")[0], 6);
					System.out.println(result);
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						String members = json.getString("data");
						// The member data is stored for this room and current user, and the
						// method's return value becomes the new membersNum shown in the label.
						membersNum = DataBaseDataManager
								.getInstance(RoomSettingActivity.this)
								.setRoomMember(
										roomJID,
										members,
										IfeiluPreference.getInstance(RoomSettingActivity.this).getCurrentUser());
						// 界面更新须在主线程执行
						runOnUiThread(new Runnable() {
							public void run() {
								room_setting_memberNum_tv.setText("共" + membersNum
										+ "人");
							}
						});
					}
				} catch (XMPPException e) {
					// Failures are only logged here: no toast is shown and the label keeps its old
					// count.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @Description:初始化方法，定义部件
	 */
	private void init() {
		// Every item is found and wired before the role check at the end hides or relabels some of
		// them.
		room_setting_back_tv = (Button) findViewById(R.id.room_setting_back_tv);
		room_setting_back_tv.setOnClickListener(this);

		room_setting_member_tv = (TextView) findViewById(R.id.room_setting_member_tv);
		room_setting_member_tv.setOnClickListener(this);

		room_setting_subject_tv = (TextView) findViewById(R.id.room_setting_subject_tv);
		room_setting_subject_tv.setOnClickListener(this);

		room_setting_add_tv = (TextView) findViewById(R.id.room_setting_add_tv);
		room_setting_add_tv.setOnClickListener(this);

		room_setting_del_tv = (TextView) findViewById(R.id.room_setting_del_tv);
		room_setting_del_tv.setOnClickListener(this);

		room_setting_clear_tv = (TextView) findViewById(R.id.room_setting_clear_tv);
		room_setting_clear_tv.setOnClickListener(this);

		room_setting_memberNum_tv = (TextView) findViewById(R.id.room_setting_memberNum_tv);
		// The initial label uses the count from the intent; getmembers() overwrites it later.
		room_setting_memberNum_tv.setText("共" + membersNum + "人");
		// 获取颜色配置
		int itemDefaultColor = getResources().getColor(
				R.color.mycen_item_default_color);// 正常状态
		int itemSelectedColor = getResources().getColor(
				R.color.mycen_item_selected_color);// 获取焦点状态
		int itemBorderColor = getResources().getColor(
				R.color.mycen_item_border_color);// 边线颜色
		int itemdefdelColor = getResources().getColor(
				R.color.mycen_quit_default_color);// 退出按钮正常状态
		int itemseldelColor = getResources().getColor(
				R.color.mycen_quit_selected_color);// 退出按钮选中状态

		// Each item gets a two-colour selector (normal and focused) wrapped in a border layer; the
		// delete item uses the quit colours instead, and the add item passes a different border
		// array.
		LayerDrawable memberBorderBg = MySelector.getBorderBg(MySelector.getRoundCornerSelector(itemDefaultColor, itemSelectedColor, new float[] { 0 }), itemBorderColor, new int[] { 1, 1, 1, 1 }, new float[] { 0 });
		MySelector.setBorderBg(room_setting_member_tv, memberBorderBg);

		LayerDrawable subjectBorderBg = MySelector.getBorderBg(MySelector.getRoundCornerSelector(itemDefaultColor, itemSelectedColor, new float[] { 0 }), itemBorderColor, new int[] { 1, 1, 1, 1 }, new float[] { 0 });
		MySelector.setBorderBg(room_setting_subject_tv, subjectBorderBg);

		StateListDrawable addSelector = MySelector.getRoundCornerSelector(itemDefaultColor, itemSelectedColor, new float[] { 0 });
		LayerDrawable addBorderBg = MySelector.getBorderBg(addSelector, itemBorderColor, new int[] { 1, 1, 1, 0 }, new float[] { 0 });
		MySelector.setBorderBg(room_setting_add_tv, addBorderBg);

		LayerDrawable adddelBg = MySelector.getBorderBg(MySelector.getRoundCornerSelector(itemdefdelColor, itemseldelColor, new float[] { 0 }), itemBorderColor, new int[] { 1, 1, 1, 1 }, new float[] { 0 });
		MySelector.setBorderBg(room_setting_del_tv, adddelBg);

		LayerDrawable addclearBg = MySelector.getBorderBg(MySelector.getRoundCornerSelector(itemDefaultColor, itemSelectedColor, new float[] { 0 }), itemBorderColor, new int[] { 1, 1, 1, 1 }, new float[] { 0 });
		MySelector.setBorderBg(room_setting_clear_tv, addclearBg);

		// A missing role falls back to "3", so the equals checks here and in onClick never see
		// null.
		if (role == null)
			role = "3";
		// 如果不是管理员，则：退出，否则：删除
		if (!role.equals("1")) {
			room_setting_del_tv.setText("退出聊天室");
			room_setting_subject_tv.setVisibility(View.GONE);
			room_setting_add_tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * @Description:控件点击监听方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.room_setting_back_tv:
			// Back returns isDel=false under the same result code 0 used after deletion, so the
			// caller can tell them apart only by the extra.
			Intent i = new Intent(RoomSettingActivity.this, RoomClient.class);
			i.putExtra("isDel", false);
			setResult(0, i);
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// 成员
		case R.id.room_setting_member_tv:
			Intent mintent = new Intent(RoomSettingActivity.this,
					RoomMembersActivity.class);
			mintent.putExtra("roomJID", roomJID);
			// The member list is opened with startActivity, so nothing comes back here from it.
			startActivity(mintent);
			overridePendingTransition(R.anim.push_up, R.anim.no_animation);
			break;
		// 设置主题
		case R.id.room_setting_subject_tv:
			LayoutInflater factory = LayoutInflater
					.from(RoomSettingActivity.this);
			// The dialog view and its EditText are final so the OK listener can read the text
			// after the user types.
			final View textEntryView = factory.inflate(
					R.layout.change_subject, null);
			final EditText editTextName = (EditText) textEntryView
					.findViewById(R.id.dialog_group_name);
			new AlertDialog.Builder(RoomSettingActivity.this)
					.setTitle("设置主题")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The text is read on the main thread before the worker
									// starts, and an empty name is sent as is.
									final String name = editTextName.getText()
											.toString();
									new Thread(new Runnable() {
										public void run() {
											try {
												// 调用相关方法
												String result = HttpDataManager.getInstance(RoomSettingActivity.this)
																		.changesubject(IfeiluPreference.getInstance(RoomSettingActivity.this).getSessionId(),
																		roomJID.split("@")[0], name);
												System.out.println(result);
												JSONObject json = new JSONObject(
														result);
												if (json.getBoolean("success")) {
													// The local subject changes only after the server
													// reports success, so the database keeps the
													// server's subject.
													DataBaseDataManager
															.getInstance(RoomSettingActivity.this)
															.setRoomSubject(roomJID, name);
													handler.sendEmptyMessage(10000);
												} else {
													int fail_code = json.getInt("fail_code");
													handler.sendEmptyMessage(fail_code);
												}
											} catch (XMPPException e) {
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
		// 添加成员
		case R.id.room_setting_add_tv:
			Intent intent = new Intent(RoomSettingActivity.this,
					ChooseFriendsActivity.class);
			// 当前用户所在公司
			IfeiluPreference ifeiluPreference = IfeiluPreference.getInstance(this);
			intent.putExtra("cId", ifeiluPreference.getCompany(ifeiluPreference
					.getCurrentUser()));
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.push_up, R.anim.no_animation);
			break;

		// 清空聊天记录
		case R.id.room_setting_clear_tv:
			new AlertDialog.Builder(RoomSettingActivity.this)
					.setTitle("清空聊天记录")
					.setMessage("确定清空聊天记录吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Clearing is local only and runs synchronously on the main
									// thread, so the success toast (10003) always follows.
									DataBaseDataManager
											.getInstance(
													RoomSettingActivity.this)
											.delHistoryChatByJID(
													roomJID,
													IfeiluPreference.getInstance(RoomSettingActivity.this).getCurrentUser());
									handler.sendEmptyMessage(10003);
								}
							}).setNegativeButton("取消", null).show();
			break;
		// 删除或退出聊天室
		case R.id.room_setting_del_tv:
			//管理员权限
			if (role.equals("1")) {
				// Admins delete the room on the server; role cannot be null here because init()
				// set a default.
				new AlertDialog.Builder(RoomSettingActivity.this)
						.setTitle("删除聊天室")
						.setMessage("删除后将无法接收到该聊天室信息，确定删除吗？")
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										new Thread(new Runnable() {
											public void run() {
												try {
													String result = HttpDataManager.getInstance(RoomSettingActivity.this)
																			.deleteRoom(IfeiluPreference.getInstance(RoomSettingActivity.this).getSessionId(),
																			roomJID.split("@")[0]);
													System.out.println(result);
													JSONObject json = new JSONObject(
															result);
													if (json.getBoolean("success")) {
														// After a server-side delete only the room's
														// history-user entry is removed locally; the chat
														// history is kept, unlike the exit path below.
														DataBaseDataManager
																.getInstance(RoomSettingActivity.this)
																.delHistoryUserByJID(
																		roomJID,
																		IfeiluPreference.getInstance(RoomSettingActivity.this).getCurrentUser());
														handler.sendEmptyMessage(10001);
													} else {
														int fail_code = json.getInt("fail_code");
														handler.sendEmptyMessage(fail_code);
													}
												} catch (XMPPException e) {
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
			} else {
				// Non-admins leave the room instead; this dialog is not cancelable, so it closes
				// only through its two buttons.
				new AlertDialog.Builder(RoomSettingActivity.this)
						.setTitle("退出聊天室")
						.setMessage("退出后将无法接收到该聊天室信息，确定退出吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											public void run() {
												try {
													String result = HttpDataManager.getInstance(RoomSettingActivity.this)
																			.autoExitRoom(IfeiluPreference.getInstance(RoomSettingActivity.this).getSessionId(),
																			roomJID.split("@")[0]);
													System.out.println(result);
													JSONObject json = new JSONObject(
															result);
													if (json.getBoolean("success")) {
														DataBaseDataManager
																.getInstance(RoomSettingActivity.this)
																.delHistoryUserByJID(
																		roomJID,
																		IfeiluPreference.getInstance(RoomSettingActivity.this).getCurrentUser());
														// Exiting removes both the room's history-user entry
														// and its chat history for the current user before
														// reporting 10001.
														DataBaseDataManager
																.getInstance(RoomSettingActivity.this)
																.delHistoryChatByJID(
																		roomJID,
																		IfeiluPreference.getInstance(RoomSettingActivity.this).getCurrentUser());
														handler.sendEmptyMessage(10001);
													} else {
														int fail_code = json.getInt("fail_code");
														handler.sendEmptyMessage(fail_code);
													}
												} catch (XMPPException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(40000);
												} catch (Exception e) {
													e.printStackTrace();
													handler.sendEmptyMessage(40000);
												}
											}
										}).start();
									}
								}).setNegativeButton("取消", null).setCancelable(false)
						.show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 统计用户活跃
		MobclickAgent.onPageStart("群聊设置"); // 统计页面
		MobclickAgent.onResume(this);// 统计时长

		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// Without a session or a saved password for the current user there is nothing to lock, so
		// the flag is cleared and no lock screen appears.
		if (!mPreference.containSession() || !mPreference.containsPassword(phone)) {
			mPreference.putIsLock(false);
			return ;
		}
		
		// A set lock flag opens the locker once; clearing it right after stops the next resume
		// from opening it again.
		if (mPreference.getIsLock()) {
			Intent lockerIntent = new Intent(this, LockerActivity.class);
			startActivity(lockerIntent);
			
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("群聊设置"); // 统计页面
		MobclickAgent.onPause(this);// 统计时长
	}
}
