/*
 * Lists the members of a chat room, identified by the "roomJID" extra, from the local database.
 * Tapping a member row reads its role and JID from the row's views. A plain member can be made
 * admin or removed, and an admin can lose admin rights. Each action calls the server on a
 * background thread and posts a result code to the handler. On success the handler shows a toast
 * and fetches the member list from the server into the database, then a follow-up message reloads
 * the list from the database. onResume also opens the lock screen when a session and password
 * exist and the lock flag is set.
 */
package com.bravozo.ifeilu.ifeilu.activity.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public class RoomMembersActivity extends FragmentActivity implements View.OnClickListener {

	private TextView room_member_Cancel_btn;
	private ListView listView;
	private String roomJID;
	private SimpleAdapter adapter ;
	/**
	 * The adapter's backing list; getlist refills this same instance, so the adapter keeps seeing
	 * it. Each map has keys "jid", "name" and "role".
	 */
	private ArrayList<HashMap<String, String>> list= new ArrayList<HashMap<String, String>>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_members);
		
		roomJID = getIntent().getStringExtra("roomJID");
		
		room_member_Cancel_btn = (TextView) findViewById(R.id.room_member_Cancel_btn);
		listView = (ListView) findViewById(R.id.room_member_list_lv);
		listView.setEmptyView(findViewById(android.R.id.empty));
		// Binds each map's "jid", "name" and "role" values to the three TextViews of
		// room_members_item, in that order.
		adapter = new SimpleAdapter(this, list, R.layout.room_members_item, 
				new String[]{"jid","name","role"}, 
				new int[]{R.id.room_member_item_jid, R.id.room_member_item_name, R.id.room_member_item_role});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Role and JID come from the tapped row's TextViews, so they are exactly what that
				// row shows.
				String mrole = ((TextView)view.findViewById(R.id.room_member_item_role)).getText().toString();
				String mJID = ((TextView)view.findViewById(R.id.room_member_item_jid)).getText().toString();
				// Only the role texts "成员" and "管理员" open a menu; a row with any other role does
				// nothing.
				if(mrole.equals("成员")){
					MyDialog.Builder mbuilder = new MyDialog.Builder(RoomMembersActivity.this);
					// These are static fields on MyDialog, so the values set here stay for later
					// dialogs. The admin branch sets only the width, leaving the height at
					// whatever was last set.
					MyDialog.buttonMinWidth = 300;
					MyDialog.buttonMinHeight = 50;
					mbuilder.addButton("设为管理员", 0, new View.OnClickListener() {
		                public void onClick(View v) {
		                	new Thread(new Runnable(){
		    		    		@Override
		    		    		public void run() {
		    		    			try {
		    		    				// split("@")[0] sends only the part before the first '@',
		    		    				// so "room1@example" becomes "room1", for both the room
		    		    				// and the member.
		    		    				String result = HttpDataManager.getInstance(RoomMembersActivity.this).grantAdmin(IfeiluPreference.getInstance(RoomMembersActivity.this).getSessionId(), roomJID.split("@")[0], mJID.split("@")[0]);
						    			System.out.println(result);
						    			JSONObject json = new JSONObject(result);
						    			// Success posts 10000, and a failure posts the server's
						    			// fail_code, so server codes must not equal 10000 or
						    			// 10001. An exception posts -1, which shows the general
						    			// failure message.
						    			if(json.getBoolean("success")){
						    				handler.sendEmptyMessage(10000);
						    			}else{
						    				int fail_code = json.getInt("fail_code");
						    				handler.sendEmptyMessage(fail_code);
						    			}
		    		    				
		    		    			} catch (XMPPException e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    		    			} catch (Exception e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    						}
		    		    		}
		    		    	}).start();
		                	// The dialog closes at once and does not wait for the thread; the
		                	// result arrives later as a handler message.
		                	mbuilder.dismiss();
		                }
		            }).addButton("删除该成员", 0, new View.OnClickListener() {
		                public void onClick(View v) {
		                	new Thread(new Runnable(){
		    		    		@Override
		    		    		public void run() {
		    		    			try {
		    		    				// Same flow as granting admin, but removes the member;
		    		    				// success also triggers the server refresh.
		    		    				String result = HttpDataManager.getInstance(RoomMembersActivity.this).revokeMember(IfeiluPreference.getInstance(RoomMembersActivity.this).getSessionId(), roomJID.split("@")[0], mJID.split("@")[0]);
						    			System.out.println(result);
						    			JSONObject json = new JSONObject(result);
						    			if(json.getBoolean("success")){
						    				handler.sendEmptyMessage(10000);
						    			}else{
						    				int fail_code = json.getInt("fail_code");
						    				handler.sendEmptyMessage(fail_code);
						    			}
		    		    				
		    		    			} catch (XMPPException e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    		    			} catch (Exception e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    						}
		    		    		}
		    		    	}).start();
		                	mbuilder.dismiss();
		                }
		            }).addButton(R.string.allcom_op_dialog_button4_str, 0, null).
					setDialogGravity(Gravity.BOTTOM, true, false).show();
				}else if(mrole.equals("管理员")){
					MyDialog.Builder abuilder = new MyDialog.Builder(RoomMembersActivity.this);
					MyDialog.buttonMinWidth = 300;
					abuilder.addButton("取消管理员", 0, new View.OnClickListener() {
		                public void onClick(View v) {
		                	new Thread(new Runnable(){
		    		    		@Override
		    		    		public void run() {
		    		    			try {
		    		    				// Revokes admin rights through the same flow: 10000 on
		    		    				// success, the server's fail_code on failure, -1 on an
		    		    				// exception.
		    		    				String result = HttpDataManager.getInstance(RoomMembersActivity.this).revokesAdmin(IfeiluPreference.getInstance(RoomMembersActivity.this).getSessionId(), roomJID.split("@")[0], mJID.split("@")[0]);
						    			System.out.println(result);
						    			JSONObject json = new JSONObject(result);
						    			if(json.getBoolean("success")){
						    				handler.sendEmptyMessage(10000);
						    			}else{
						    				int fail_code = json.getInt("fail_code");
						    				handler.sendEmptyMessage(fail_code);
						    			}
		    		    				
		    		    			} catch (XMPPException e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    		    			} catch (Exception e) {
		    		    				e.printStackTrace();
		    		    				handler.sendEmptyMessage(-1);
		    						}
		    		    		}
		    		    	}).start();
		                	abuilder.dismiss();
		                }
		            }).addButton(R.string.allcom_op_dialog_button4_str, 0, null).
					setDialogGravity(Gravity.BOTTOM, true, false).show();
				}
				
			}
		});
		room_member_Cancel_btn.setOnClickListener(this);
		getlist();
	}
	/**
	 * Created on the UI thread, so its messages run there and may show toasts and touch the
	 * adapter. Codes 1, 2, 1537 and 2323 get their own messages; -1 and any other unknown code
	 * fall to the general failure toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2:
				Toast.makeText(RoomMembersActivity.this, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(RoomMembersActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 1537:
				Toast.makeText(RoomMembersActivity.this, "SID匹配失败", Toast.LENGTH_SHORT).show();
				break;
			case 2323:
				Toast.makeText(RoomMembersActivity.this, "房间不存在", Toast.LENGTH_SHORT).show();
				break;
			case 10000:
				Toast.makeText(RoomMembersActivity.this, "更改成功", Toast.LENGTH_SHORT).show();
				// Success first fetches from the server; the list is reloaded only once that
				// thread posts 10001.
				getmembers();// 同步服务器数据库
				break;
			case 10001:
				getlist();
				break;
			default:
				Toast.makeText(RoomMembersActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	/**
	 * Refills the shared list from the database and tells the adapter it changed. It must run on
	 * the UI thread, which holds both in onCreate and in the handler.
	 */
	private void getlist(){
		list.clear();
		list.addAll(DataBaseDataManager.getInstance(this).getRoomMembers(roomJID));
		adapter.notifyDataSetChanged();
	}
	/**
	 * Fetches the members from the server and stores the "data" string in the database. It posts
	 * 10001 even when success is false, so the list reloads either way. An exception posts
	 * nothing, and the list stays as it was.
	 */
	private void getmembers() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = HttpDataManager.getInstance(RoomMembersActivity.this).getRoomMembers(IfeiluPreference.getInstance(RoomMembersActivity.this).getSessionId(),roomJID.split("@")[0],6);
					System.out.println(result);
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						String members = json.getString("data");
						DataBaseDataManager.getInstance(RoomMembersActivity.this).setRoomMember(roomJID,members,IfeiluPreference.getInstance(RoomMembersActivity.this).getCurrentUser());
					}
					handler.sendEmptyMessage(10001);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.room_member_Cancel_btn:
			finish();
			// Called right after finish so the closing screen uses the push_down exit animation.
			overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("群聊成员列表"); // 统计页面
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a password for the current user both exist
		// and the lock flag is set. The flag is cleared after launching it so the lock does not
		// open again on the next resume. Without a session or password the flag is just cleared.
		if (mPreference.containSession()&&mPreference.containsPassword(phone)) {
			if(mPreference.getIsLock()){
				Intent lockerIntent = new Intent(this,LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}else{
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page and pause events started in onResume.
		MobclickAgent.onPageEnd("群聊成员列表");
		MobclickAgent.onPause(this);
	}
	
}
