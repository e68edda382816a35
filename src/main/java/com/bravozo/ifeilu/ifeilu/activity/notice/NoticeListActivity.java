/*
 * Shows the current user's company notices from the local database in a pull-to-refresh list,
 * paging through them and fetching older ones from the server when local rows run out. Server
 * fetches run on a plain thread that writes notices into the database and then posts message
 * 10000, whose handler restarts loader 0. The loader's background query returns at most limit
 * rows, which onLoadFinished swaps into the adapter. The static limit is the shared page size:
 * onCreate, refresh, load-more and onLoadFinished reset or grow it, and MyListLoader reads it, so
 * it must be set before a loader restart.
 */
package com.bravozo.ifeilu.ifeilu.activity.notice;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.NoticeAdapter;
import com.bravozo.ifeilu.ifeilu.bean.TNotice;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private XListView notice_list_lv;
	private Button notice_cancel_btn;
	private NoticeAdapter adapter;
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * Row count the loader asks for; static so the static MyListLoader can read it, and so shared
	 * by every instance of this screen. Starts at 10 and grows in steps of 10.
	 */
	private static int limit;
	private String cid;
	private IfeiluPreference ifeiluPreference;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by getData's thread whether the fetch succeeded or not, so the list always
			// re-queries and onLoadFinished stops both spinners.
			case 10000:
				// 重新加载CursorLoader
				getSupportLoaderManager().restartLoader(0, null, NoticeListActivity.this);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		notice_cancel_btn = (Button) findViewById(R.id.notice_cancel_btn);
		notice_list_lv = (XListView) findViewById(R.id.notice_list_lv);
		// Load-more starts off and is switched on by onLoadFinished once a query returns at least
		// 10 rows.
		notice_list_lv.setPullLoadEnable(false);
		notice_list_lv.setPullRefreshEnable(true);
		ifeiluPreference = IfeiluPreference.getInstance(this);
		cid = ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser());
		dataBaseDataManager = DataBaseDataManager.getInstance(this);

		limit = 10;

		notice_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		adapter = new NoticeAdapter(this, null);
		notice_list_lv.setAdapter(adapter);
		
		
		// 初始化CursorLoader
		getSupportLoaderManager().initLoader(0, null, this);

		// Uses the current time as the cutoff and replaces all local notices, as a pull-down
		// refresh does.
		getData(System.currentTimeMillis() + "", true);

		notice_list_lv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				limit = 10;
				getData(System.currentTimeMillis() + "", true);
			}

			@Override
			public void onLoadMore() {
				// Asks for one row more than the list holds, so a count above the old limit shows
				// that unshown local rows exist. With limit 10, an 11-row result raises limit to
				// 20 and just restarts the loader; 10 or fewer rows sends a server request
				// instead.
				Cursor cursor = dataBaseDataManager.getAllNotices(cid, limit + 1, ifeiluPreference.getKey(ifeiluPreference.getCurrentUser()));
				// 此处只读取分页查询所需要的条目总数
				limit = limit + 10;
				if (cursor.getCount() > limit - 10) {
					getSupportLoaderManager().restartLoader(0, null, NoticeListActivity.this);
				} else {
					// 本地数据不足时，从最后一条的时间之前向服务器请求
					cursor.moveToLast();
					String time = cursor.getString(cursor.getColumnIndex("updatetime"));
					long timeL = Long.parseLong(time);
					timeL = timeL - 1;
					getData(timeL + "", false);
				}
				cursor.close();
			}
		});
	}

	/**
	 * time is the upper bound sent to the server; isReflash true clears the bulletin table before
	 * saving, false appends. The clear happens only after the response parses as a JSON array, so
	 * a failed request keeps the old rows.
	 */
	private void getData(final String time, final Boolean isReflash) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String notice = HttpDataManager.getInstance(NoticeListActivity.this).getBulletinsByDate(ifeiluPreference.getSessionId(),
							ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser()), time,
							ifeiluPreference.getKey(ifeiluPreference.getCurrentUser()));
					JSONArray jsonArray = new JSONArray(notice);
					if (isReflash) {
						dataBaseDataManager.delBulletin();
					}
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// If any element fails to convert, the catch skips saveBulletin and
						// nothing from this response is stored.
						TNotice tNotice = TNotice.fromJsonObject(cid, jsonObject, ifeiluPreference.getKey(ifeiluPreference.getCurrentUser()));
						ContentValues values = tNotice.toFixedContentValues4ifeilu();
						list.add(values);
					}
					dataBaseDataManager.saveBulletin(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 发送消息回主线程，主要是为了刷新listView
				handler.sendEmptyMessage(10000);
			}
		}).start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MyListLoader(this, cid);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swapping hands back the previous cursor, closed here unless the loader redelivered the
		// same one.
		Cursor oldCursor = adapter.swapCursor(cursor);
		if (oldCursor != null && oldCursor != cursor) {
			oldCursor.close();
		}
		// Keeps limit equal to what is shown: 23 rows sets limit to 23, so the next load-more asks
		// for 24; fewer than 10 rows resets it to 10.
		if (cursor.getCount() >= 10) {
			notice_list_lv.setPullLoadEnable(true);
			limit = cursor.getCount();
		} else {
			limit = 10;
		}
		notice_list_lv.stopLoadMore();
		notice_list_lv.stopRefresh();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	// 加载的自定义Loader,需要实现分页查询所需要的所有记录
	public static class MyListLoader extends AsyncTaskLoader<Cursor> {
		/**
		 * Queries off the main thread with cid, the current user's key, and the activity's static
		 * limit as it stands at load time.
		 */
		private String cid;
		private DataBaseDataManager dataBaseDataManager;
		private IfeiluPreference mPreference;

		public MyListLoader(Context context, String cid) {
			super(context);
			this.cid = cid;
			dataBaseDataManager = DataBaseDataManager.getInstance(context);
			mPreference = IfeiluPreference.getInstance(context);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Forces a fresh query on every start instead of reusing an earlier result.
			forceLoad();
		}

		@Override
		public Cursor loadInBackground() {
			// 获取分页需要的数据
			Cursor c = dataBaseDataManager.getAllNotices(this.cid, limit, mPreference.getKey(mPreference.getCurrentUser()));
			return c;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("公告列表"); // 统计页面
		MobclickAgent.onResume(this);

		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();

		// With a stored session and password and the lock flag set, opens the lock screen once and
		// clears the flag; without them the flag is only cleared.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			mPreference.putIsLock(false);
		}
		// Re-queries on each resume so rows saved while the screen was hidden appear.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("公告列表");
		MobclickAgent.onPause(this);
	}
	
}
