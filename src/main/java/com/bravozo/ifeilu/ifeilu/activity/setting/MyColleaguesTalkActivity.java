/*
 * Shows the current company's colleague posts in a pull-to-refresh list whose rows always come
 * from the local database. Downloads fetch pages of 10 posts from the server at an offset, save
 * them through DataBaseDataManager, and then ask the main thread via handler to reload the list
 * from the database. The static limit is shared by getlist, load-more and refresh: it is both the
 * number of rows to read and the next download offset. On resume it may cover itself with
 * LockerActivity.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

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
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.colleague.AddColleaguesActivity;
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

public class MyColleaguesTalkActivity extends FragmentActivity {

	private Button talk_add_tv;
	private Button talk_back_bt;
	/**
	 * Request code for AddColleaguesActivity; onActivityResult reloads the first page whatever
	 * code or result comes back.
	 */
	public static int ADD_COLLEAGUE = 1;
	public static int REPLY_COLLEAGUE = 2;
	private ListTemp listTemp = new ListTemp();
	/**
	 * The adapter holds these two lists, so getlist refills them in place with clear and addAll
	 * instead of replacing them.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String, String>>>();
	private RelativeLayout topTab;
	private TextView talk_title_tv;
	private XListView xListView;
	private ColleaguesAdapter adapter;
	private IfeiluPreference mPreference;
	private String phone;
	private String sid;
	private String cid;
	private String key;
	private int width;
	private DisplayMetrics dm;
	/**
	 * Static, so every instance of this screen shares it; it is reset to 10 before each first-page
	 * download.
	 */
	public static int limit = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues_talk);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// Screen width in dp minus 110, split three ways and turned back into pixels for the
		// adapter; for example, a 360 dp screen gives about (360 - 110) / 3 ≈ 83 dp.
		width = DensityUtil.dip2px(this,
				(DensityUtil.px2dip(MyColleaguesTalkActivity.this, width) - 110)
						/ 3);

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
		talk_title_tv = (TextView) findViewById(R.id.talk_title_tv);
		talk_title_tv.setText("我的动态");

		topTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title bar scrolls back to the first post.
				xListView.setSelection(0);
			}
		});

		adapter = new ColleaguesAdapter(this, this, list, sid, cid, phone, key,
				clist, width);
		xListView.setAdapter(adapter);
		limit = 10;
		// Cached rows show at once from the database. getlist then sets limit to the number of
		// rows read, so limit is reset before the fresh download.
		getlist();
		limit = 10;
		downLoadList(true, "0");
		xListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				new Thread(new Runnable() {

					@Override
					public void run() {
						limit = 10;
						downLoadList(true, "0");
					}
				}).start();

			}

			@Override
			public void onLoadMore() {

				// Asks the database for limit + 10 rows. If it holds no more than limit rows, the
				// next server page is downloaded from offset limit, for example "10" when limit is
				// 10. Otherwise the list is reread from the database. In both cases limit then
				// grows by 10.
				ListTemp temp = DataBaseDataManager.getInstance(
						MyColleaguesTalkActivity.this).getTalks(cid,
						limit + 10);
				System.out.println(temp.list.size());
				if (temp.list.size() <= limit) {
					downLoadList(false, limit + "");
				} else {
					getlist();
				}
				limit += 10;

			}
		});
		talk_add_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyColleaguesTalkActivity.this,
						AddColleaguesActivity.class);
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
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result, including cancel, so the list is refreshed after returning from the
		// add screen.
		limit = 10;
		downLoadList(true, "0");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("同事圈");
		MobclickAgent.onResume(this);
		String phone = mPreference.getCurrentUser();
		// The lock opens only when a session and a password both exist and the lock flag is set.
		// The flag is then cleared so the lock shows once, and it is also cleared when there is no
		// session or password.
		if (mPreference.containSession()
				&& mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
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
		MobclickAgent.onPageEnd("同事圈");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Codes 784 and 1 arrive as the server's fail_code; 40000 is sent locally when there
			// is no network.
			case 784:
				Toast.makeText(MyColleaguesTalkActivity.this, "企业未找到",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(MyColleaguesTalkActivity.this, "参数列表不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 40000:
				Toast.makeText(MyColleaguesTalkActivity.this, "请先连接网络",
						Toast.LENGTH_SHORT).show();
				break;
			case 90000:
				// Every download ends with 90000, both on success and on failure, so the refresh
				// and load-more spinners always stop.
				xListView.stopRefresh();
				xListView.stopLoadMore();
				break;
			case 88888:
				getlist();
				break;
			// Covers -1 from the catch blocks and any fail_code without its own case.
			default:
				xListView.stopRefresh();
				xListView.stopLoadMore();
				Toast.makeText(MyColleaguesTalkActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	// 读取list
	public void getlist() {
		// Reads up to limit rows and then sets limit to the count actually read. With 7 rows,
		// limit becomes 7 and load-more is turned off because fewer than 10 came back.
		list.clear();
		listTemp = DataBaseDataManager.getInstance(this).getTalks(cid, limit);
		list.addAll(listTemp.list);
		clist.clear();
		clist.addAll(listTemp.clist);
		limit = listTemp.list.size();
		if (listTemp.list.size() < 10) {
			xListView.setPullLoadEnable(false);
		} else {
			xListView.setPullLoadEnable(true);
		}

		adapter.notifyDataSetChanged();
		xListView.stopRefresh();
		xListView.stopLoadMore();
	}

	// 下载数据
	public void downLoadList(final Boolean isReflash, final String start) {

		System.out.println("--------下载数据--------");
		if (NetUtil.isNetworkConnected(this)) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String result = HttpDataManager
								.getInstance(MyColleaguesTalkActivity.this)
								.colleaguesTalkPage(sid, cid, key, start, "10");
						System.out.println(result);
						// The reply is expected to carry a boolean "success"; on true the posts
						// are in data.list, on false an int "fail_code" is sent to handler.
						JSONObject json = new JSONObject(result);
						if (json.getBoolean("success")) {
							// 接收到数据开始解析
							ArrayList<ContentValues> mlist = new ArrayList<ContentValues>();

							JSONArray jsonArray = json.getJSONObject("data")
									.getJSONArray("list");
							for (int i = 0; i < jsonArray.length(); i++) {
								ColleaguesTalk colleaguesTalk = ColleaguesTalk
										.fromJsonObject(phone,
												jsonArray.getJSONObject(i));
								// Each post is parsed with the current user's phone and turned
								// into database values before the whole batch is saved at once.
								mlist.add(colleaguesTalk
										.toFixedContentValues4ifeilu());
							}
							DataBaseDataManager.getInstance(
									MyColleaguesTalkActivity.this)
									.saveColleaguesTalk(phone, mlist, cid,
											isReflash);
							// getlist touches the adapter and views, so the reload goes through
							// handler to the main thread instead of running here on the worker
							// thread.
							handler.sendEmptyMessage(88888);

						} else {
							int fail_code = json.getInt("fail_code");
							handler.sendEmptyMessage(fail_code);
						}
						handler.sendEmptyMessage(90000);

					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					}
				}
			}).start();
		} else {
			handler.sendEmptyMessage(40000);
			handler.sendEmptyMessage(90000);
		}

	}

}
