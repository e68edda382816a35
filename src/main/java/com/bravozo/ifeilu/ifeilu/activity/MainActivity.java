/*
 * Hosts the main four-page screen and keeps the signed-in session running. On creation it
 * registers a receiver for logout and new-chat broadcasts, binds the XMPP service, and starts the
 * two SIP services if they are not already running. It then builds the pager and tab bar and
 * starts background threads that sync accounts and company status into the database. Background
 * threads and the receiver never touch views directly; they send message codes to the main-thread
 * handler, which updates the chat badge or runs the forced-logout dialog. onStop and onResume
 * share a lock flag in preferences so that returning from the background shows the locker screen.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.fragment.CenterFragment;
import com.bravozo.ifeilu.ifeilu.fragment.ContactFragment;
import com.bravozo.ifeilu.ifeilu.fragment.DialFragment;
import com.bravozo.ifeilu.ifeilu.fragment.IMFragment;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.service.SipService;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private MyPagerAdapter adapter;
	private TextView tab_item_contacts, tab_item_comm, tab_item_dial, tab_item_center;
	private ViewPager main_viewpager;
	private LinearLayout dial_ctrl;
	private ToggleButton dial_ctrl_tbt;
	private ImageView im_magnum, center_magnum;
	/**
	 * Page order is fixed: 0 dial, 1 chat, 2 contacts, 3 center. onClick and onPageSelected
	 * hard-code these indexes.
	 */
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;

	/* ===登出广播接收=== */
	private MyBroadcastReciver broadcastReciver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("dologout"); 
		intentFilter.addAction("NewChat");
		broadcastReciver = new MyBroadcastReciver();  
		registerReceiver(broadcastReciver, intentFilter);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		Intent intent = new Intent(this, XmppService.class);
		// BIND_AUTO_CREATE creates the XMPP service if needed. The connection callbacks are empty,
		// so the binding only keeps the service alive for as long as this activity is bound.
		bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}
		}, Context.BIND_AUTO_CREATE);
		// 启动SipService
		if (!isServiceRunning(this, "com.bravozo.ifeilu.ifeilu.service.SipService")) {
			Intent sip_service_intent = new Intent(getApplicationContext(), SipService.class);
			startService(sip_service_intent);
		}
		//启动电话通信服务
		if (!isServiceRunning(this, "com.bravozo.ifeilu.ifeilu.service.CCISipService")) {
			System.out.println("++++++++++++++++++++++");
			Intent sip_service_intent = new Intent(getApplicationContext(), CCISipService.class);
			startService(sip_service_intent);
		}
		mPreference = IfeiluPreference.getInstance(this);
		main_viewpager = (ViewPager) findViewById(R.id.main_viewpager);
		tab_item_contacts = (TextView) findViewById(R.id.tab_item_contacts);
		tab_item_comm = (TextView) findViewById(R.id.tab_item_comm);
		tab_item_dial = (TextView) findViewById(R.id.tab_item_dial);
		tab_item_center = (TextView) findViewById(R.id.tab_item_center);
		dial_ctrl = (LinearLayout) findViewById(R.id.dial_ctrl);
		dial_ctrl.setVisibility(View.GONE);
		dial_ctrl_tbt = (ToggleButton) findViewById(R.id.dial_ctrl_tbt);
		im_magnum = (ImageView) findViewById(R.id.im_magnum);
		center_magnum = (ImageView) findViewById(R.id.center_magnum);
		if (mPreference.getHasNewVersion()) center_magnum.setVisibility(View.VISIBLE);
		fragmentList.clear();
		fragmentList.add(new DialFragment());// 拨打电话
		fragmentList.add(new IMFragment());// 通信
		fragmentList.add(new ContactFragment());// 联系人
		fragmentList.add(new CenterFragment());// 我的
		adapter = new MyPagerAdapter(getSupportFragmentManager(), fragmentList);
		main_viewpager.setAdapter(adapter);
		main_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Selecting the page that is already current does not fire onPageSelected, so the dial
		// tab's selected state and its control bar are set by hand on the next lines.
		main_viewpager.setCurrentItem(0);
		tab_item_dial.setSelected(true);
		dial_ctrl.setVisibility(View.VISIBLE);
		dial_ctrl_tbt.setSelected(true);
		tab_item_contacts.setOnClickListener(this);
		tab_item_comm.setOnClickListener(this);
		tab_item_dial.setOnClickListener(this);
		tab_item_center.setOnClickListener(this);
		int tab = getIntent().getIntExtra("tab", 0);
		final String url = getIntent().getStringExtra("url");// 新版本下载链接
		if(url != null && !"".equals(url))
			new AlertDialog.Builder(this)
					.setTitle(R.string.mycen_update_version_dialog_title_str)
					.setPositiveButton(
							R.string.mycen_update_version_dialog_button1_str,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri.parse(url);
									Intent it = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(it);
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							R.string.mycen_update_version_dialog_button2_str,
							null).show();
		// Defaults to 0. A value of 1, for example, makes onPageSelected clear the dial tab, hide
		// the dial bar and send 20001 to hide the chat badge.
		main_viewpager.setCurrentItem(tab);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpDataManager mHttpDataManager = HttpDataManager.getInstance(MainActivity.this);
					String jsonString = mHttpDataManager.getCyAccounts(mPreference.getSessionId());
					System.out.println("getCyAccounts " + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					// optBoolean yields false when "success" is missing. In that case nothing is
					// saved, and any parse or network error is only printed.
					boolean success = jsonObject.optBoolean("success");
					if (success) {
						JSONArray data = new JSONArray(jsonObject.optString("data"));
						dataBaseDataManager.saveCCI(data, mPreference.getCurrentUser());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// This return comes after the account thread has already started, so only the company
		// status check below is skipped when auto-update is on.
		if (mPreference.getAutoUpdate(mPreference.getCurrentUser())) return;
		
		// 检查企业信息，并根据情况修改数据库
		new Thread(new Runnable() {
			@Override
			public void run() {
				String session_id = mPreference.getSessionId();
				// Each company row is checked in turn. A normal result string sets either its
				// new-data flag or its state, and any other string leaves the row unchanged.
				Cursor cursor = dataBaseDataManager.getAllCompany(mPreference.getCurrentUser());
				if (cursor.moveToFirst()) {
					do {
						String cId = cursor.getString(cursor.getColumnIndex("cId"));
						String cKey = cursor.getString(cursor.getColumnIndex("cKey"));
						try {
							String result = HttpDataManager.getInstance(MainActivity.this).getCompanyUserStatus(session_id, cId, cKey);
							if ("515".equals(result)) dataBaseDataManager.setHasNewData(cId, "1", cKey);
							if ("516".equals(result)) dataBaseDataManager.setHasNewData(cId, "0", cKey);
							if ("513".equals(result)) dataBaseDataManager.setState(cId, "1");
							if ("514".equals(result)) dataBaseDataManager.setState(cId, "2");
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IfeiluInterfaceException e) {
							// The server's error comment is matched to company states 3, 4 and 5.
							// The logged-in-elsewhere case instead asks the handler to show the
							// logout dialog and stops checking the remaining companies.
							String err = e.getError().getComment();
							if ("企业未找到".equals(err)) dataBaseDataManager.setState(cId, "3");
							if ("企业已停用".equals(err)) dataBaseDataManager.setState(cId, "4");
							if ("企业服务已过期".equals(err)) dataBaseDataManager.setState(cId, "5");
							if ("账号在别处已登录".equals(err)){
								System.out.println("======================账号在别处已登录");
								handler.sendEmptyMessage(40000);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				// Reached after the break as well, because break only leaves the do-while.
				cursor.close();
			}
		}).start(); /* end open thread to update company info*/
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		String phone = mPreference.getCurrentUser();
		// The locker is shown only when both a session and a saved password exist for the current
		// user. Clearing the flag right after starting the locker means it appears once per trip
		// to the background. Without credentials, the flag is simply reset.
		if(mPreference.containSession() && mPreference.containsPassword(phone)){
			if (mPreference.getIsLock())
			{
				Intent intent = new Intent(this, LockerActivity.class);
				startActivity(intent);
				mPreference.putIsLock(false);
			}
		}else{
			mPreference.putIsLock(false);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// This sets the flag that onResume reads. Leaving this activity for another screen of the
		// app keeps the process in the foreground, so it does not lock.
		if(isAppOnForeground() == false) mPreference.putIsLock(true);
	}

	/**
	 * getRunningServices(30) returns at most 30 entries, so a running service that falls outside
	 * them is reported as not running. An empty list returns false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReciver);  
		super.onDestroy();
	}
	
	/**
	 * True only when a process named exactly like the package has foreground importance. A null
	 * process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		boolean isAppOnForeground = false;
		
	      ActivityManager activityManager = 
	         (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); 
	      String packageName = getApplicationContext().getPackageName();
	      
	      List<ActivityManager.RunningAppProcessInfo> appProcesses = 
	         activityManager.getRunningAppProcesses();
	      if (appProcesses == null) {
	         return isAppOnForeground;
	      }
	      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	         if (appProcess.processName.equals(packageName) && 
	            appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            isAppOnForeground = true;
	            break;
	         }
	      }
	      return isAppOnForeground;
	   }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_item_dial:
			main_viewpager.setCurrentItem(0);
			break;
		case R.id.tab_item_comm:
			main_viewpager.setCurrentItem(1);
			break;
		case R.id.tab_item_contacts:
			main_viewpager.setCurrentItem(2);
			break;
		case R.id.tab_item_center:
			main_viewpager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Clears all four tabs, then marks the one for this page. The dial control bar is visible
		 * only on page 0. Opening the chat page also sends 20001 to hide the new-chat badge.
		 */
		@Override
		public void onPageSelected(final int position) {

			tab_item_contacts.setSelected(false);
			tab_item_comm.setSelected(false);
			tab_item_dial.setSelected(false);
			tab_item_center.setSelected(false);
			switch (position) {
			case 0:
				tab_item_dial.setSelected(true);
				dial_ctrl_tbt.setSelected(true);
				dial_ctrl.setVisibility(View.VISIBLE);
				break;
			case 1:
				tab_item_comm.setSelected(true);
				dial_ctrl.setVisibility(View.GONE);
				handler.sendEmptyMessage(20001);
				break;
			case 2:
				tab_item_contacts.setSelected(true);
				dial_ctrl.setVisibility(View.GONE);
				break;
			case 3:
				tab_item_center.setSelected(true);
				dial_ctrl.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * @功能描述 :ViewPagerAdapter
	 * 
	 */
	class MyPagerAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragmentList;

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int index) {
			if (fragmentList == null || fragmentList.size() == 0) {
				return null;
			}
			return fragmentList.get(index);
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}

		/**
		 * Left empty so the base adapter never removes the fragment or saves its state. The four
		 * fragments stay attached however far the user swipes.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 不销毁页面，保留各个Fragment
		}

	}

	private class MyBroadcastReciver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("MyBroadcastReciver" + action);
			// A logout broadcast acts only when its "doST" extra is "out"; any other value is
			// ignored.
			if (action.equals("dologout")) {
				String doST = intent.getStringExtra("doST");
				if("out".equals(doST)){
					handler.sendEmptyMessage(40000);
				}
			}else if(action.equals("NewChat")){
				handler.sendEmptyMessage(20000);
			}
		}  
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20000:
				// The badge is raised only when the chat page is not showing; on page 1 the new
				// message is already visible.
				if(main_viewpager.getCurrentItem() != 1){
					im_magnum.setVisibility(View.VISIBLE);
				}
				break;
			case 20001:
				im_magnum.setVisibility(View.GONE);
				break;
			case 40000:
				// Skipped while the activity is finishing, because a dialog cannot be shown on a
				// window that is being torn down.
				if (!MainActivity.this.isFinishing()) {// 如果正在退出，先不弹提示框
					// Not cancelable, so the only way out is the button. It clears the voice
					// account, password, session and related flags, stops the SIP and XMPP
					// connections and push work, then replaces this screen with the login screen.
					new AlertDialog.Builder(MainActivity.this).setTitle("警告").setMessage("您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 断开语音通讯
									mPreference.putCCISip(mPreference.getCurrentUser(), "");
									Intent sip_service_intent = new Intent(MainActivity.this, CCISipService.class);
									stopService(sip_service_intent);
									mPreference.removePassword(mPreference.getCurrentUser());
									mPreference.putConfirmBeforeCall(mPreference.getCurrentUser(), false);
									mPreference.putHasNewVersion(false);//version
									mPreference.putIsLock(false);
									mPreference.putVlanCid("0");
									mPreference.putIsLogout(true);
									mPreference.removeSession();
									XmppTool.closeConnection();
									XmppService.stopService(MainActivity.this);
									//cancel bind push
									PushManager.stopWork(MainActivity.this);
									Intent intent = new Intent(MainActivity.this, LoginActivity.class);
									startActivity(intent);
									finish();
								}
							}).setCancelable(false).show();
				}
				break;
			}
		}
	};

	/**
	 * A single callback carrying the toggle's checked state.
	 */
	public interface OnToggleBtnClickListener {
		public void OnToggleBtnClick(boolean isChecked);
	}
	
	
}
