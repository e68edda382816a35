/*
 * Shows a paged list of ColleaguesTalk entries for cid, reading pages from a local database and
 * filling that database from the server. getlist copies up to limit rows from the database into
 * list and clist, refreshes the adapter and sets lastTime to the last row's createDate.
 * downLoadList fetches entries on a worker thread, saves them and posts 88888, so getlist reruns
 * on the main thread. Pull-to-refresh, load-more and returns from the add screen all go through
 * these two methods, with limit shared between them as the shown row count.
 */
package com.bravozo.ifeilu.ifeilu.activity.colleague;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ColleaguesAdapter;
import com.bravozo.ifeilu.ifeilu.bean.ColleaguesTalk;
import com.bravozo.ifeilu.ifeilu.bean.ListTemp;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColleaguesTalkActivity extends FragmentActivity {

	
	private XListView xListView;
	/**
	 * Handed to the adapter in onCreate; getlist clears and refills these same objects rather than
	 * replacing them, then calls notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String,String>>>();
	
	private Button talk_add_tv,talk_back_bt;
	
	private ColleaguesAdapter adapter;
	
	/**
	 * Time cursor for loading older entries: the createDate of the last row getlist loaded, or the
	 * current time in milliseconds when no rows were loaded.
	 */
	private String lastTime;
	
	/**
	 * Static, so it is shared by all instances and keeps its value across activity restarts;
	 * onCreate and every refresh therefore reset it to 10.
	 */
	public static int limit = 10;
	
	public static int ADD_COLLEAGUE = 1;
	public static int REPLY_COLLEAGUE = 2;
	
	private String sid,cid,key,phone;
	
	private DisplayMetrics dm;
	private int width;
	
	private IfeiluPreference mPreference;
	
	private RelativeLayout topTab;
	
	private ListTemp listTemp = new ListTemp();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues_talk);

		dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        width = dm.widthPixels;  
        // Takes the screen width in dp, subtracts 100, divides by three and converts back to
        // pixels; a 360dp-wide screen gives about 86dp per part. The result is only passed to the
        // adapter.
        width = DensityUtil.dip2px(this, (DensityUtil.px2dip(this, width)-100)/3);
        
        mPreference = IfeiluPreference.getInstance(this);
        phone = mPreference.getCurrentUser();
        sid = mPreference.getSessionId();
        key = mPreference.getKey(phone);
        cid = mPreference.getCompany(phone);
        
		talk_add_tv = (Button) findViewById(R.id.talk_add_tv);
		talk_back_bt = (Button) findViewById(R.id.talk_back_bt);
		xListView = (XListView) findViewById(R.id.xListView);
		xListView.setPullLoadEnable(true);
		
		topTab = (RelativeLayout) findViewById(R.id.topTab);
		topTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				xListView.setSelection(0);
			}
		});

		adapter = new ColleaguesAdapter(this,this, list, sid, cid,phone,key,clist,width);
		xListView.setAdapter(adapter);
		
		limit = 10;
		getlist();
		// getlist overwrote limit with the cached row count, so it is reset to keep the reload
		// after the download (88888 calls getlist) at a full page; with 3 cached rows it would
		// otherwise stay 3.
		limit = 10;
		downLoadList(true,System.currentTimeMillis()+"");
		
		xListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// downLoadList starts its own worker thread, so this outer thread only runs the
				// limit reset and the network check off the callback.
				new Thread(new Runnable() {
					@Override
					public void run() {
						limit = 10;
						downLoadList(true, System.currentTimeMillis()+"");
					}
				}).start();
			}
			
			@Override
			public void onLoadMore() {
				// Asks the database for ten more rows than are shown; this local listTemp hides
				// the field of the same name.
				ListTemp listTemp = DataBaseDataManager.getInstance(ColleaguesTalkActivity.this).getTalks(cid,limit+10);
				System.out.println(listTemp.list.size());
				limit = limit+10;
				// If the database returned no more rows than before (say 10, with limit now 20),
				// older entries are downloaded from lastTime. Otherwise (say 14) getlist shows
				// them and sets limit to 14.
				if(listTemp.list.size() <= limit-10){
					downLoadList(false,lastTime);
				}else{
					getlist();
				}
				
			}
		});
		
		talk_add_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ColleaguesTalkActivity.this, AddColleaguesActivity.class);
				intent.putExtra("sid", sid);
				intent.putExtra("cid", cid);
				intent.putExtra("key", key);
				startActivityForResult(intent, ADD_COLLEAGUE);
				overridePendingTransition(R.anim.push_up, R.anim.no_animation);
			}
		});
		
		talk_back_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ColleaguesTalkActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ADD_COLLEAGUE){
			limit = 10;
			downLoadList(true,System.currentTimeMillis()+"");
		}else if(requestCode == REPLY_COLLEAGUE){
			// For REPLY_COLLEAGUE only a non-empty time extra starts a download, a non-refresh one
			// from that time; resultCode is not checked for either request.
			if(data != null){
				String time = data.getStringExtra("time");
				if(time != null && !"".equals(time)){
					downLoadList(false,time);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("同事圈"); // 统计页面
		MobclickAgent.onResume(this);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a stored password exist for the current
		// user and the lock flag is set; the flag ends false in every branch.
		if(mPreference.containSession() && mPreference.containsPassword(phone)){
			if(mPreference.getIsLock()){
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
        MobclickAgent.onPageEnd("同事圈");
        MobclickAgent.onPause(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	public void getlist(){
		list.clear();
		listTemp = DataBaseDataManager.getInstance(this).getTalks(cid,limit);
		list.addAll(listTemp.list);
		clist.clear();
		clist.addAll(listTemp.clist);
		// limit becomes the number of rows actually loaded, which onLoadMore compares against;
		// fewer than 10 rows turns pull-to-load off.
		limit = listTemp.list.size();
		if(listTemp.list.size()<10){
			xListView.setPullLoadEnable(false);
		}else{
			xListView.setPullLoadEnable(true);
		}
		if(limit > 0){
			lastTime = listTemp.list.get(limit-1).get("createDate");
		}else{
			lastTime = System.currentTimeMillis()+"";
		}
		
		adapter.notifyDataSetChanged();
		xListView.stopRefresh();
		xListView.stopLoadMore();
	}
	
	
	public void downLoadList(final Boolean isReflash,final String time){
		System.out.println("--------下载数据--------");
		if(NetUtil.isNetworkConnected(this)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// cid is parsed here, so a non-numeric cid ends in NumberFormatException
						// and message -1.
						String result = HttpDataManager.getInstance(ColleaguesTalkActivity.this).getTenColleagues(sid, Integer.parseInt(cid), time, key);
						System.out.println(result);
						JSONObject json;
							json = new JSONObject(result);
							if(json.getBoolean("success")){
								// 88888 is posted for every success, even when data is the string
								// "null" and nothing is saved, so the list is re-read from the
								// database either way.
								if(!"null".equals(json.getString("data")) && json.getString("data") != null){
									ArrayList<ContentValues> mlist = new ArrayList<ContentValues>();
									JSONArray jsonArray = new JSONArray(json.getString("data"));
									for(int i=0;i<jsonArray.length();i++){
										ColleaguesTalk colleaguesTalk = ColleaguesTalk.fromJsonObject(phone,jsonArray.getJSONObject(i));
										mlist.add(colleaguesTalk.toFixedContentValues4ifeilu());
									}
									// isReflash is true for refreshes from the current time and
									// false for loads from lastTime or a reply time.
									DataBaseDataManager.getInstance(ColleaguesTalkActivity.this).saveColleaguesTalk(phone,mlist, cid, isReflash);
								}
								handler.sendEmptyMessage(88888);
							}else{
								int fail_code = json.getInt("fail_code");
								handler.sendEmptyMessage(fail_code);
							}
							// Stops the pull indicators after success or a server failure. The
							// exception paths send -1 and then stop the indicators too.
							handler.sendEmptyMessage(90000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
						handler.sendEmptyMessage(90000);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
						handler.sendEmptyMessage(90000);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
						handler.sendEmptyMessage(90000);
					}
				}
			}).start();
		}else{
			// Offline, no request is made: a toast is shown and the pull indicators are stopped.
			handler.sendEmptyMessage(40000);
			handler.sendEmptyMessage(90000);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// -1 from the exception paths and any fail_code not listed fall to default and show
			// the network-error toast.
			switch (msg.what) {
			case 40000:
				Toast.makeText(ColleaguesTalkActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				getlist();
				break;
			case 90000:
				xListView.stopRefresh();
				xListView.stopLoadMore();
				break;
			default:
				Toast.makeText(ColleaguesTalkActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(ColleaguesTalkActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 784:
				Toast.makeText(ColleaguesTalkActivity.this, "企业未找到", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
