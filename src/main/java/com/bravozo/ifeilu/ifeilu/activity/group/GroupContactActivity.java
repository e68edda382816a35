/*
 * Shows the user's contact groups, keeps a local database copy in step with the server, and lets
 * the user create or delete groups. Cached groups from the database appear at once in onCreate.
 * loadAllGroup then fetches the server list on a worker thread, saves it through
 * DataBaseDataManager and posts message 20001 so that getallGroup refills the adapter's list on
 * the UI thread. Create and delete requests also run on worker threads and report back only
 * through integer message codes to the shared handler, which shows or dismisses one progress
 * dialog, shows toasts and triggers reloads. A new group takes two requests: createGroup returns a
 * group id, then addCsoporttags adds the members picked in another activity or typed into a small
 * form.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.GroupAdapter;
import com.bravozo.ifeilu.ifeilu.bean.Group;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the cancel and add buttons itself; list rows use the anonymous listeners set
 * up in onCreate.
 */
public class GroupContactActivity extends FragmentActivity implements View.OnClickListener{

	private Button group_cancel_btn,group_add_btn;
	private XListView group_list;
    private View mFoot;
	private GroupAdapter adapter;
	private HttpDataManager httpDataManager;
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * The session id is read once, when the activity object is built; every request here uses this
	 * copy except the member upload in addCustom, which reads preferences again.
	 */
	private String sid = IfeiluPreference.getInstance(this).getSessionId();
	/**
	 * Rows shown by the adapter, which was given this list at construction; getallGroup clears and
	 * refills this same object in place, so the field is never reassigned.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * One progress dialog shared by all requests: 20004 creates it only when none is showing, and
	 * 20003 dismisses it and sets it back to null, so extra show or dismiss messages do nothing.
	 */
	private ProgressDialog proDialog = null;
	
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_contact);
		
		httpDataManager = HttpDataManager.getInstance(this);
		mPreference = IfeiluPreference.getInstance(this);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);

		group_cancel_btn = (Button) findViewById(R.id.group_cancel_btn);
		group_list = (XListView) findViewById(R.id.group_list);
		group_add_btn = (Button) findViewById(R.id.group_add_btn);
		
		mFoot = getLayoutInflater().inflate(
				R.layout.group_footer, null, false);
		
		// Only pull-to-refresh is used; paging is off, which is why onLoadMore is empty.
		group_list.setPullLoadEnable(false);
		group_list.setPullRefreshEnable(true);
		// The footer row is the entry point for adding a group; the item listeners below tell it
		// apart from group rows by its text.
		group_list.addFooterView(mFoot);
		
		group_list.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// A pull refresh goes to the server, and the spinner stops when loadAllGroup posts
				// 30000.
				loadAllGroup();
				
			}
			
			@Override
			public void onLoadMore() {
				
				
			}
		});
		
		
		group_add_btn.setOnClickListener(this);
		group_cancel_btn.setOnClickListener(this);
		
		adapter = new GroupAdapter(this, list);
		group_list.setAdapter(adapter);
		
		group_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are told apart by the text of their item view: a row reading "foot" is the
				// footer, and any other row is a group whose name and id are read back from its
				// group_name and group_id TextViews.
				String foot = ((TextView)view.findViewById(R.id.item)).getText().toString();
				if("foot".equals(foot)){
					// When offline, no menu is shown, only a toast asking the user to connect
					// first. When online, a bottom menu offers the enterprise picker (request 0),
					// the local picker with STATE "3" (request 1), custom entry, and a cancel
					// button with no listener. The long click and the add button build the same
					// menu.
					if(NetUtil.isNetworkConnected(GroupContactActivity.this)){
						final MyDialog.Builder mbuilder=new MyDialog.Builder(GroupContactActivity.this);
					    // These sizes are set on the MyDialog class itself, not on this builder,
					    // and they are set before any buttons are added.
					    MyDialog.buttonMinWidth=300;
					    MyDialog.buttonMinHeight=50;
					    mbuilder.addButton("企业通讯录", 0, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupContactActivity.this,ChooseFriendsActivity.class);
								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.push_up, R.anim.no_animation);
								mbuilder.dismiss();
								
							}
						})
						.addButton("本地通讯录",0,new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupContactActivity.this,ChooseContactsActivity.class);
								intent.putExtra("STATE", "3");
								startActivityForResult(intent,1);
								overridePendingTransition(R.anim.push_up, R.anim.no_animation);
								mbuilder.dismiss();
								
							}
						}).addButton("自定义添加", 0, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								addCustom();
								mbuilder.dismiss();
								
							}
						})
						.addButton(R.string.allcom_op_dialog_button4_str, 0, null)
						.setDialogGravity(Gravity.BOTTOM, true, false)
						.show();
					}else{
						Toast.makeText(GroupContactActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
					}
					
				}else{
					String name = ((TextView)view.findViewById(R.id.group_name)).getText().toString();
					String gid = ((TextView)view.findViewById(R.id.group_id)).getText().toString();
					
					// The detail screen receives the group's display name and id as strings,
					// exactly as the row shows them.
					Intent intent = new Intent(GroupContactActivity.this,GroupDetailContactActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("gid", gid);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		
		group_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String foot = ((TextView)view.findViewById(R.id.item)).getText().toString();
				if("foot".equals(foot)){
					if(NetUtil.isNetworkConnected(GroupContactActivity.this)){
						final MyDialog.Builder mbuilder=new MyDialog.Builder(GroupContactActivity.this);
					    MyDialog.buttonMinWidth=300;
					    MyDialog.buttonMinHeight=50;
					    mbuilder.addButton("企业通讯录", 0, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupContactActivity.this,ChooseFriendsActivity.class);
								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.push_up, R.anim.no_animation);
								mbuilder.dismiss();

							}
						})
						.addButton("本地通讯录", 0, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupContactActivity.this, ChooseContactsActivity.class);
								intent.putExtra("STATE", "3");
								startActivityForResult(intent, 1);
								overridePendingTransition(R.anim.push_up, R.anim.no_animation);
								mbuilder.dismiss();

							}
						}).addButton("自定义添加", 0, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								addCustom();
								mbuilder.dismiss();

							}
						})
						.addButton(R.string.allcom_op_dialog_button4_str, 0, null)
						.setDialogGravity(Gravity.BOTTOM, true, false)
						.show();
					}else{
						Toast.makeText(GroupContactActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
					}
					
				}else{
					// A long press on a group row offers deletion. The id text must be an integer;
					// otherwise parseInt throws inside the worker, and the catch reports it as
					// 40000.
					final String groupid = ((TextView)view.findViewById(R.id.group_id)).getText().toString();
					
					new AlertDialog.Builder(GroupContactActivity.this)
				   .setTitle("删除该群组")
				   .setPositiveButton( "确定", new DialogInterface.OnClickListener() {
										
				       @Override
				       public void onClick( DialogInterface arg0, int arg1 ) {
										
				    	   new Thread(new Runnable() {
							
							@Override
							public void run() {
								String result;
								try {
									// On success the messages arrive in the order 20004, 20002,
									// 20003: the dialog appears, a reload starts with a "deleted"
									// toast, and then the dialog closes. If the server reports
									// failure, its fail_code is posted instead of 20002, so 2325
									// shows "group does not exist".
									handler.sendEmptyMessage(20004);
									result = httpDataManager.deleteGroup(sid, Integer.parseInt(groupid));
									System.out.println(result);
									JSONObject jsonObject = new JSONObject(result);
									if(jsonObject.getBoolean("success")){
										handler.sendEmptyMessage(20002);
									}else{
										int fail_code = jsonObject.getInt("fail_code");
										handler.sendEmptyMessage(fail_code);
									}
									handler.sendEmptyMessage(20003);
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(40000);
									handler.sendEmptyMessage(20003);
								}
								
							}
						}).start();
				       }
				   } )
				   .setNegativeButton( "取消", null )
				   .show();
				}
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
		
		// Shows the cached groups from the database right away; the server fetch happens in
		// onResume.
		getallGroup();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the page record under the same name that onPause ends it with.
		MobclickAgent.onPageStart("群组通讯录列表");
		MobclickAgent.onResume(this);
		// Refreshes from the server every time the screen comes back, including the first start
		// after onCreate.
		loadAllGroup();
		
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when there is a saved session and a stored password for the
		// current user. It opens at most once per set flag, because the flag is cleared right
		// after launch; without credentials the flag is simply cleared.
		if(mPreference.containSession() && mPreference.containsPassword(phone)){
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
		MobclickAgent.onPageEnd("群组通讯录列表");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Created on the main thread while the activity is built, so messages posted from worker
	 * threads are handled here on the UI thread. The codes 0, 1, 2, 2324, 2325 and 1537 come only
	 * from server fail_code values passed straight through; the other codes are posted by this
	 * class itself.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
			
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20001:
				// Posted only after saveGroup, so the list is reloaded from the rows just written.
				getallGroup();
				break;
				
			case 20000:
				// After a create, the new group appears only once this fetch saves it and posts
				// 20001.
				loadAllGroup();
				Toast.makeText(GroupContactActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
				break;
				
			case 20002:
				loadAllGroup();
				Toast.makeText(GroupContactActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			
			case 30000:
				// Posted after every fetch, whether it succeeded or failed, so the pull-refresh
				// indicator stops either way.
				group_list.stopRefresh();
				break;
				
			case 20004:
				// The null check keeps a second 20004 from stacking another dialog over the first.
				if (proDialog == null) {
					proDialog = ProgressDialog.show(GroupContactActivity.this, null, "数据加载中...", true, false);
				}
				break;
			case 20003:
				if (proDialog != null) {
					proDialog.dismiss();
					proDialog = null;
				}
				break;
			case 0:
				Toast.makeText(GroupContactActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GroupContactActivity.this, "请输入名称", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(GroupContactActivity.this, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 2324:
				Toast.makeText(GroupContactActivity.this, "群组已存在", Toast.LENGTH_SHORT).show();
				break;
			case 2325:
				Toast.makeText(GroupContactActivity.this, "群组不存在", Toast.LENGTH_SHORT).show();
				break;
			case 40002:
				Toast.makeText(GroupContactActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 40001:
				Toast.makeText(GroupContactActivity.this, "号码不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 1537:
				// Session was taken over by another login: clear local state and return to login
				new AlertDialog.Builder(GroupContactActivity.this)
				.setTitle("警告")
				.setMessage("您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
				.setNegativeButton("确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPreference.removePassword(mPreference.getCurrentUser());
						mPreference.putIsLock(true);
						mPreference.putConfirmBeforeCall(mPreference.getCurrentUser(), false);
						mPreference.putHasNewVersion(false);
						// The lock flag is set to true and then to false, so it ends up false.
						mPreference.putIsLock(false);
						mPreference.putVlanCid("0");
						mPreference.removeSession();
						DataBaseDataManager.getInstance(GroupContactActivity.this).delAllCard();
						DataBaseDataManager.getInstance(GroupContactActivity.this).delAllCompany();
						Intent intent = new Intent(GroupContactActivity.this,LoginActivity.class);
						// CLEAR_TOP removes any activities above an existing login screen in the
						// task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
					}
				}).show();
				break;

			// Catches 40000 from every failed request, and any server fail_code not listed above;
			// all of these show a network-error toast.
			default:
				Toast.makeText(GroupContactActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	/**
	 * Must run on the UI thread because it changes the adapter's list and notifies the adapter;
	 * worker threads reach it through message 20001.
	 */
	private void getallGroup() {
		list.clear();
		list.addAll(dataBaseDataManager.getAllGroup());
		adapter.notifyDataSetChanged();
	}
	
	private void loadAllGroup(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String result = httpDataManager.getAllGroup(sid);
					System.out.println(result);
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.getBoolean("success")){
						// data is read as a string and then parsed a second time as an array.
						JSONArray array = new JSONArray(jsonObject.getString("data"));
						// This local list of database rows hides the adapter's list field of the
						// same name; it is never shown directly.
						ArrayList<ContentValues> list = new ArrayList<ContentValues>();
						for (int i = 0; i < array.length(); i++) {
							Group group = Group.fromJsonObject(array.getJSONObject(i));
							ContentValues values = group.toFixedContentValues4ifeilu();
							list.add(values);
						}
						// Each server group becomes one ContentValues row. An empty array still
						// calls saveGroup, with an empty list.
						dataBaseDataManager.saveGroup(list);
						handler.sendEmptyMessage(20001);
					}else{
						// A fail_code such as 1537 reaches the handler's session-conflict dialog
						// instead of 20001.
						int fail_code = jsonObject.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(40000);
				}
				
				// Sent outside the try, so it follows both the success path and the error path.
				handler.sendEmptyMessage(30000);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_cancel_btn:
			GroupContactActivity.this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
			
		case R.id.group_add_btn:
			// The same three-choice menu as the footer row, shown only while the network is
			// connected.
			if(NetUtil.isNetworkConnected(GroupContactActivity.this)){
				final MyDialog.Builder mbuilder=new MyDialog.Builder(GroupContactActivity.this);
			    MyDialog.buttonMinWidth=300;
			    MyDialog.buttonMinHeight=50;
			    mbuilder.addButton("企业通讯录", 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupContactActivity.this, ChooseFriendsActivity.class);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_up, R.anim.no_animation);
						mbuilder.dismiss();

					}
				})
				.addButton("本地通讯录", 0, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupContactActivity.this, ChooseContactsActivity.class);
						intent.putExtra("STATE", "3");
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.push_up, R.anim.no_animation);
						mbuilder.dismiss();
	
					}
				}).addButton("自定义添加", 0, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						addCustom();
						mbuilder.dismiss();
	
					}
				})
				.addButton(R.string.allcom_op_dialog_button4_str, 0, null)
				.setDialogGravity(Gravity.BOTTOM, true, false)
				.show();
			}else{
				Toast.makeText(GroupContactActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Asks for one name and one phone number, then creates a group on the server and adds that
	 * single contact to it. The name is checked before the phone, so a form with both fields empty
	 * reports only 40002, "name cannot be empty".
	 */
	@SuppressLint("InflateParams") private void addCustom(){
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.new_contact_item, null);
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
								if(mName!=null && !"".equals(mName)){
									if(mPhone!=null && !"".equals(mPhone)){
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													handler.sendEmptyMessage(20004);
													// The group gets a generated name: the text "ID:"
													// followed by the current time in milliseconds.
													// Members are added in a second request that uses
													// the returned groupId.
													String result = httpDataManager.createGroup(sid,"ID:"+System.currentTimeMillis());
													JSONObject jsonObject = new JSONObject(result);
													if(jsonObject.getBoolean("success")){
														JSONObject json = new JSONObject(jsonObject.getString("data"));
														String gid = json.getString("groupId");
														if(gid != null){
															// The member payload is a one-element array of the
															// form [{"name":...,"phone1":...}], read again from
															// the form fields.
															JSONObject mjsonObject = new JSONObject();
									        				try {
									        					mjsonObject.put("name", name.getText().toString());
																mjsonObject.put("phone1", phone.getText()
																		.toString());
									        				} catch (JSONException e) {
																e.printStackTrace();
									        				}
									        				JSONArray jsonArray = new JSONArray();
									        				jsonArray.put(mjsonObject);
															// Reads the session id from preferences again
															// instead of using the sid field.
															String mResult = httpDataManager.addCsoporttags(IfeiluPreference.getInstance(GroupContactActivity.this).getSessionId(), 
																	Integer.parseInt(gid), jsonArray.toString());
															JSONObject resultjson = new JSONObject(mResult);
															if(resultjson.getBoolean("success")){
																handler.sendEmptyMessage(20000);
															}else{
																int fail_code = resultjson.getInt("fail_code");
																handler.sendEmptyMessage(fail_code);
															}
														}else{
															handler.sendEmptyMessage(40000);
														}
														// Dismissed after the outcome message, so the
														// success toast and reload are queued before the
														// dialog closes.
														handler.sendEmptyMessage(20003);
													}else{
														int fail_code = jsonObject.getInt("fail_code");
														handler.sendEmptyMessage(fail_code);
														handler.sendEmptyMessage(20003);
													}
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
									}else{
										handler.sendEmptyMessage(40001);
									}
								}else{
									handler.sendEmptyMessage(40002);
								}
							}
						})
				.setNegativeButton(R.string.myacc_set_pwd_dialog_button2_str, null)
				.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code set by the picker, not on the request code. Case 0 reads
		// "list" as one String and case 1 reads it as an ArrayList<String>. Result code 0 is also
		// RESULT_CANCELED, so a cancelled picker enters case 0 too, but it goes on only if it
		// returned a non-empty list.
		switch (resultCode) {
		case 0:
			if(data != null){
				final String members = data.getStringExtra("list");
				if(members != null && !"".equals(members)){
					// Here the progress dialog is requested on the UI thread before the worker
					// starts; case 1 posts the same message from inside its worker.
					handler.sendEmptyMessage(20004);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								String result = httpDataManager.createGroup(sid,"ID:"+System.currentTimeMillis());
								System.out.println(result);
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject.getBoolean("success")){
									JSONObject json = new JSONObject(jsonObject.getString("data"));
									String gid = json.getString("groupId");
									if(gid != null){
										// Builds the member JSON from stored cards that match the
										// chosen entries, with the new group id passed along.
										final String json2 = dataBaseDataManager.getAllCardJsonByphoneNum(members,gid);
										System.out.println(json2);
										String r = httpDataManager.addCsoporttags(sid,Integer.parseInt(gid), json2);
										System.out.println(r);
										JSONObject resultjson = new JSONObject(r);
										if(resultjson.getBoolean("success")){
											handler.sendEmptyMessage(20000);
										}else{
											int fail_code = resultjson.getInt("fail_code");
											handler.sendEmptyMessage(fail_code);
										}
									}else{
										handler.sendEmptyMessage(40000);
									}
									// Dismissal comes after the outcome, matching the order used
									// in addCustom.
									handler.sendEmptyMessage(20003);
								}else{
									int fail_code = jsonObject.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
									handler.sendEmptyMessage(20003);
								}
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
			if(data != null){
				final ArrayList<String> members = data.getStringArrayListExtra("list");
				// An empty or missing selection does nothing, so no group is created on the
				// server.
				if(members != null && members.size()!=0){
					new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									handler.sendEmptyMessage(20004);
									String result = httpDataManager.createGroup(sid,"ID:"+System.currentTimeMillis());
									System.out.println(result);
									JSONObject jsonObject = new JSONObject(result);
									if(jsonObject.getBoolean("success")){
										JSONObject json = new JSONObject(jsonObject.getString("data"));
										String gid = json.getString("groupId");
										if(gid != null){
											// ContactDao builds the member JSON for the chosen
											// local entries, using the new group id.
											final String json2 = ContactDao.getInstance().getContectJsons(members,gid,GroupContactActivity.this);
											System.out.println("12312121"+json2);
											String r = httpDataManager.addCsoporttags(sid,Integer.parseInt(gid), json2);
											JSONObject resultjson = new JSONObject(r);
											if(resultjson.getBoolean("success")){
												handler.sendEmptyMessage(20000);
											}else{
												int fail_code = resultjson.getInt("fail_code");
												handler.sendEmptyMessage(fail_code);
											}
										}else{
											handler.sendEmptyMessage(40000);
										}
										// Same outcome order as case 0: the result message first,
										// then dismissal.
										handler.sendEmptyMessage(20003);
									}else{
										int fail_code = jsonObject.getInt("fail_code");
										handler.sendEmptyMessage(fail_code);
										handler.sendEmptyMessage(20003);
									}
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
}
