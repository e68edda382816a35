/*
 * Manages a group's whitelist of contacts: it shows the current entries, deletes one on
 * long-press, and adds entries from a directory picker, the device contacts, or a typed name and
 * number. Each server call runs on a new background thread and reports its outcome by sending an
 * integer code to the one main-thread handler. That handler shows toasts, opens or closes a
 * progress dialog, and starts reloads. The list field backs the adapter and is only swapped on the
 * main thread before the adapter is notified. The session id and the group id from the launching
 * intent go into every request.
 */
package com.bravozo.ifeilu.ifeilu.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseContactsActivity;
import com.bravozo.ifeilu.ifeilu.activity.ChooseFriendsActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.GroupListAdapter;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.MyDialog.Builder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupWhiteContactActivity extends FragmentActivity implements OnClickListener{

	private Button group_white_cancel_btn,group_white_add_btn;
	private ListView group_white_list;
	private GroupListAdapter adapter;
	/**
	 * Backing data for the adapter; each map holds the keys groupmember_phone1, groupmember_name
	 * and groupmember_csoporttagId filled by loadAllGroup.
	 */
	private List<HashMap<String, String>> list;
	/**
	 * Session id read once at construction and sent with every add, load and delete request.
	 */
	private String sid;
	private HttpDataManager httpDataManager;
	/**
	 * Group id taken from the launching intent as a string; it is parsed to int per request, so a
	 * missing or non-numeric value ends in code 40000 or, in addCustom, a direct 40000 send.
	 */
	private String gid;
	/**
	 * Progress dialog opened by code 20004 and closed by 20003; replaced each time 20004 arrives.
	 */
	private Builder builder;
	
	public GroupWhiteContactActivity() {
		sid=IfeiluPreference.getInstance(this).getSessionId();
		list=new ArrayList<HashMap<String,String>>();
		httpDataManager=HttpDataManager.getInstance(GroupWhiteContactActivity.this);
	}
	
	/**
	 * Wires the buttons and list, then calls getallGroup, which only notifies the still-empty
	 * adapter; the first real load happens in onResume, which runs after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_white_contact);
		gid=getIntent().getStringExtra("gid");
		group_white_cancel_btn=(Button)findViewById(R.id.group_white_cancel_btn);
		group_white_cancel_btn.setOnClickListener(this);
		
		group_white_add_btn=(Button)findViewById(R.id.group_white_add_btn);
		group_white_add_btn.setOnClickListener(this);
		
		group_white_list=(ListView)findViewById(R.id.group_white_list);
		adapter=new GroupListAdapter(this, list, false);
		group_white_list.setAdapter(adapter);
		group_white_list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The id passed to the delete call is read from the row's card_post text view, so
				// it depends on what the adapter displays in that field.
				String mid=((TextView)view.findViewById(R.id.card_post)).getText().toString();
				new AlertDialog.Builder(GroupWhiteContactActivity.this).setTitle("删除该记录").
				setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Runs off the main thread; success posts 20005, which reloads
									// the list and toasts, while a server failure forwards its
									// fail_code to the handler.
									String result=HttpDataManager.getInstance(GroupWhiteContactActivity.this).deleteWhiteGroups(sid, Integer.parseInt(gid), mid);
									System.out.println(result);
									JSONObject resultjson=new JSONObject(result);
									if (resultjson.getBoolean("success")) {
										handler.sendEmptyMessage(20005);
									}else {
										int fail_code=resultjson.getInt("fail_code");
										handler.sendEmptyMessage(fail_code);
									}
								}catch (NumberFormatException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(40000);
								} 
								catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(40000);
								}
							}
						}).start();
					}
				}).setNegativeButton("取消", null).show();
				return true;
			}
		});
		getallGroup();
	}

	/**
	 * Fetches the whitelist on a fresh thread and builds a separate list, so the adapter's data is
	 * never touched off the main thread.
	 */
	private void loadAllGroup(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result=HttpDataManager.getInstance(GroupWhiteContactActivity.this).getTWhiteGroups(sid, Integer.parseInt(gid));
					System.out.println(result);
					JSONObject jsonObject=new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						final List<HashMap<String, String>> loaded=new ArrayList<HashMap<String,String>>();
						System.out.println(jsonObject.getString("data"));
						// A JSON null or the literal text "null" leaves loaded empty, so the
						// visible list is cleared rather than left stale.
						if(jsonObject.getString("data")!=null&&!jsonObject.getString("data").equals("null")){
							JSONArray array=new JSONArray(jsonObject.getString("data"));
								System.out.println(array.length());
								for (int i = 0; i < array.length(); i++) {
									JSONObject object=(JSONObject)array.get(i);
									HashMap<String, String> hashMap=new HashMap<String, String>();
									hashMap.put("groupmember_phone1", object.getString("phone1"));
									hashMap.put("groupmember_name", object.getString("name"));
									hashMap.put("groupmember_csoporttagId", object.getString("id"));
									loaded.add(hashMap);
								}
						}
						// The swap is posted before code 20001 is sent; both land on the same
						// main-thread queue in that order, so the data is replaced before
						// notifyDataSetChanged runs.
						handler.post(new Runnable() {
							@Override
							public void run() {
								list.clear();
								list.addAll(loaded);
							}
						});
						handler.sendEmptyMessage(20001);
					}else {
						int fail_code=jsonObject.getInt("fail_code");
						handler.sendEmptyMessage(fail_code);
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(40000);
				}
			}
		}).start();
	}
	
	/**
	 * Reloads on every resume, which also refreshes the list after returning from a picker screen.
	 * If a session and a stored password exist for the current user and the lock flag is set, the
	 * locker screen opens and the flag is cleared; without a session or password, the flag is
	 * simply cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadAllGroup();
		MobclickAgent.onPageStart("群组白名单");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		 String phone = mPreference.getCurrentUser();
			if(mPreference.containSession() && mPreference.containsPassword(phone)){
				if (mPreference.getIsLock()) {
					Intent lockerIntent = new Intent(this, LockerActivity.class);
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
		MobclickAgent.onPageEnd("群组白名单"); 
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Single dispatcher for all background results, running on the main thread. Codes 20000 to
	 * 20005 are local signals. The small codes and 2324, 1537 and 2325 are server fail codes, each
	 * shown as its own toast. 40001 and 40002 are local validation errors. Anything else,
	 * including 40000, falls to the default network-error toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Add succeeded: reloads from the server. The progress dialog is closed separately by
			// the 20003 that each add thread sends afterwards.
			case 20000:
				loadAllGroup();
				Toast.makeText(GroupWhiteContactActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				break;
			case 20001:
				getallGroup();
				break;
			case 20003:
				if (builder!=null) {
					builder.dismiss();
				}
				break;
			case 20004:
				// A new builder replaces the field each time, so only the most recent progress
				// dialog can be dismissed by 20003.
				builder=new Builder(GroupWhiteContactActivity.this);
				ProgressBar progressBar=new ProgressBar(GroupWhiteContactActivity.this);
				progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				builder.addModule(progressBar).setTitle("添加中...请稍候...").show(); 
				break;
			case 20005:
				loadAllGroup();
				Toast.makeText(GroupWhiteContactActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			case 2324:
				Toast.makeText(GroupWhiteContactActivity.this, "群组已存在", Toast.LENGTH_SHORT).show();
				break;
			case 1537:
				Toast.makeText(GroupWhiteContactActivity.this, "SID匹配失败", Toast.LENGTH_SHORT).show();
				break;
			case 2325:
				Toast.makeText(GroupWhiteContactActivity.this, "群组不存在", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(GroupWhiteContactActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GroupWhiteContactActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(GroupWhiteContactActivity.this, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 40001:
				Toast.makeText(GroupWhiteContactActivity.this, "号码不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 40002:
				Toast.makeText(GroupWhiteContactActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(GroupWhiteContactActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Only tells the adapter to redraw from the list; it must run on the main thread, which is why
	 * loads reach it through code 20001.
	 */
	private void getallGroup(){
		System.out.println("reflash");
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_white_cancel_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.group_white_add_btn:
			// The chooser is offered only when a network is connected; otherwise just a toast is
			// shown.
			if(NetUtil.isNetworkConnected(this)){ 
				final MyDialog.Builder mbuilder = new MyDialog.Builder(this);	
				// These sizes are assigned on the MyDialog class rather than on this builder, so
				// they stay set for any later MyDialog.
				MyDialog.buttonMinWidth = 300;
				MyDialog.buttonMinHeight = 50;
				// Request code 0. Results are told apart by the result code in onActivityResult,
				// not by this request code.
				mbuilder.addButton("企业通讯录", 0, new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupWhiteContactActivity.this, ChooseFriendsActivity.class);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_up, R.anim.no_animation);
						mbuilder.dismiss();
					}
				}).
				addButton("本地通讯录", 0, new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupWhiteContactActivity.this, ChooseContactsActivity.class);
						intent.putExtra("STATE", "3");
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.push_up, R.anim.no_animation);
						mbuilder.dismiss();
					}}).
		        addButton("自定义添加", 0, new OnClickListener(){
		        	public void onClick(View v) {
		        		addCustom();
		        		mbuilder.dismiss();
		        	}
		        }).addButton(R.string.allcom_op_dialog_button4_str, 0, null).
				setDialogGravity(Gravity.BOTTOM, true, false).show();
			}else{
				Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Asks for a name and a number in a dialog and posts them as a one-entry array to the same add
	 * call used by the pickers.
	 */
	@SuppressLint("InflateParams")
    private void addCustom(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(R.layout.new_contact_item, null);
		final EditText name = (EditText)textEntryView.findViewById(R.id.new_contact_name);
		final EditText phone = (EditText)textEntryView.findViewById(R.id.new_contact_phone);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(textEntryView).
		setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					String mPhone = phone.getText().toString();
					String mName = name.getText().toString();
					// The name is checked before the phone, so if both are empty only code 40002,
					// the name message, is shown.
					if(mName!=null&&!"".equals(mName)){
						if(mPhone!=null&&!"".equals(mPhone)){
							// The progress dialog opens before the thread starts. Every path
							// through the thread then sends 20003 to close it.
							handler.sendEmptyMessage(20004);
							new Thread(new Runnable() 
							{
								@Override 
								public void run()
								{
									try{
										if(gid!=null){
											JSONObject mjsonObject =new JSONObject(); 
											try {
												// Both fields are read again from the EditTexts
												// inside the thread, not taken from mPhone and mName
												// checked above.
												mjsonObject.put("name", name.getText().toString());
												mjsonObject.put("phone1", phone.getText().toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											JSONArray jsonArray=new JSONArray();
											jsonArray.put(mjsonObject);
											String mResult = httpDataManager.addWhiteGroups(sid, Integer.parseInt(gid),jsonArray.toString());
											JSONObject resultjson=new JSONObject(mResult);
											if (resultjson.getBoolean("success")) {
												handler.sendEmptyMessage(20000);
											}else {
												int fail_code=resultjson.getInt("fail_code");
												handler.sendEmptyMessage(fail_code);
											}
										}else {
											handler.sendEmptyMessage(40000);
										}
										// Sent after the result code, so on success the dialog
										// closes after the reload has started.
										handler.sendEmptyMessage(20003);
									}
									catch(NumberFormatException e){
										e.printStackTrace();
										handler.sendEmptyMessage(20003);
										handler.sendEmptyMessage(40000);
									}
									catch (Exception e) {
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
		}).setNegativeButton(R.string.myacc_set_pwd_dialog_button2_str, null).show();
	}
	
	/**
	 * Dispatches on resultCode. Code 0 carries comma-joined strings, and code 1 carries lists of
	 * contact ids and names. Each branch builds a JSON array of entries and posts it with
	 * addWhiteGroups on a background thread, with the same progress and result codes as addCustom.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 0:	
			if (data!=null) {
				String mem=data.getStringExtra("list");
				if(mem!=null&&!"".equals(mem)){
					// substring(1) drops the first character of each string. For example, list
					// ",111,222" and names ",A,B" become "111,222" and "A,B", which split into
					// pairs 111/A and 222/B. An empty or null "list" skips the branch, but "names"
					// is not checked before substring.
					final String members=data.getStringExtra("list").substring(1);
				    final String names=data.getStringExtra("names").substring(1);
				    handler.sendEmptyMessage(20004);
				    new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String tmembers=members;
								String tnames=names;
								String[] stringmembers=tmembers.split(",");
								String[] stringnames=tnames.split(",");
								JSONArray jsonArray=new JSONArray();
								// The loop runs over the names count and indexes the members array
								// with the same index, so both arrays must have at least that many
								// elements.
								for (int i = 0; i < stringnames.length; i++) {
									System.out.println(stringmembers[i]);
									JSONObject jsonObject=new JSONObject(); 
									try {
										jsonObject.put("phone1", stringmembers[i]);
										// Each entry carries the group id and fixed id 0, position
										// 0 and status 1 alongside the phone and name.
										jsonObject.put("createTime", null);
										jsonObject.put("groupId", gid);
										jsonObject.put("id", 0);
										jsonObject.put("modifyTime", null);
										jsonObject.put("name", stringnames[i]);
										jsonObject.put("position", 0);
										jsonObject.put("status", 1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									jsonArray.put(jsonObject);
								}
								String result=httpDataManager.addWhiteGroups(sid, Integer.parseInt(gid), jsonArray.toString());
								JSONObject resultjson=new JSONObject(result);
								if (resultjson.getBoolean("success")) {
									handler.sendEmptyMessage(20000);
								}else {
									int fail_code=resultjson.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
								}
							
								// Sent on success and on server failure alike. The catch blocks
								// send it before 40000, so the dialog closes before the error
								// toast.
								handler.sendEmptyMessage(20003);
							}catch (NumberFormatException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							} 
							catch (Exception e) {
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
			if (data!=null) {
				 final ContentResolver resolver = getContentResolver();
				 // Here list holds contact ids, which are used below as CONTACT_ID values, not
				 // phone numbers.
				 final ArrayList<String> members = data.getStringArrayListExtra("list");
				 final ArrayList<String> names = data.getStringArrayListExtra("names");
				 if(members!=null&&!"".equals(members)){
					 handler.sendEmptyMessage(20004);
					 new Thread(new Runnable() 
					 {
						@Override 
						public void run()
						{
							try{
								JSONArray jsonArray=new JSONArray();
								// One contacts query per selected contact. The name comes from
								// names at the same index, so names must be at least as long as
								// members.
								for(int i=0;i<members.size();i++) {
									String phoneNum ="";
									// 查询联系人数据
									Cursor cursor = null;
									Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
							        String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,  
									        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
									        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,  
									        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
									        ContactsContract.CommonDataKinds.Phone.NUMBER, 
									        ContactsContract.CommonDataKinds.Phone.TYPE };  
									// Selects every phone row of the contact. The loop below keeps
									// the first number that is non-empty after spaces are removed.
									// For example, "138 0000 1111" becomes "13800001111"; a
									// contact with no such number is sent with an empty phone1.
									cursor = resolver.query(uri, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? ", new String[]{members.get(i)} , null);
									
									if (cursor.moveToFirst()) {
										do {
											String phone  = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
											phone = phone.replaceAll(" ", "");
											if(phone!=null&&!"".equals(phone)){
												phoneNum = phone;
												break;
											}
										} while (cursor.moveToNext());
									}
									// Closed after each query so that cursors do not pile up
									// across a long selection.
									cursor.close(); 
									JSONObject jsonObject=new JSONObject(); 
									System.out.println(members.get(i));
									try {
										jsonObject.put("phone1", phoneNum);
										jsonObject.put("createTime", null);
										jsonObject.put("groupId", gid);
										jsonObject.put("id", 0);
										jsonObject.put("modifyTime", null);
										jsonObject.put("name", names.get(i));
										jsonObject.put("position", 0);
										jsonObject.put("status", 1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									jsonArray.put(jsonObject);
								}
								// All selected contacts go in one request; a server failure
								// forwards its fail_code and no entries are reported individually.
								String result=httpDataManager.addWhiteGroups(sid, Integer.parseInt(gid), jsonArray.toString());
								JSONObject resultjson=new JSONObject(result);
								if (resultjson.getBoolean("success")) {
									handler.sendEmptyMessage(20000);
								}else {
									int fail_code=resultjson.getInt("fail_code");
									handler.sendEmptyMessage(fail_code);
								}
								
								handler.sendEmptyMessage(20003);
							}catch (NumberFormatException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(20003);
								handler.sendEmptyMessage(40000);
							} 
							catch (Exception e) {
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
