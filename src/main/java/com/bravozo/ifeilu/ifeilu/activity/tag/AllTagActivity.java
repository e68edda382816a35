/*
 * Shows a paged list of all tags. Rows are fetched from the server ten at a time, stored in the
 * local database, and always displayed from that database. getData runs the request on a worker
 * thread and saves the rows, then posts 88888. The handler then calls setData, which re-reads the
 * database on the UI thread. The shared count field links both steps: it is the server offset for
 * the next page and the row total that setData grows by ten. Tapping a row opens TagDetailActivity
 * for that tag's id.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.adapter.AllTagAdapter;
import com.bravozo.ifeilu.ifeilu.bean.Tag;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTagActivity extends FragmentActivity implements View.OnClickListener {

	private Button all_tag_cancel_btn;
	private XListView all_tag_list;
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;
	private HttpDataManager httpDataManager;
	
	/**
	 * Number of rows currently shown. It is reset to 0 before each refresh and set from the
	 * database result in setData.
	 */
	private int count = 0;
	private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
	private AllTagAdapter adapter;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// 20000 and any unknown code show the network error toast, and 88888 redraws the list from
		// the database.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20000:
				Toast.makeText(AllTagActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			case 80000:
				Toast.makeText(AllTagActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				break;
			case 80001:
				Toast.makeText(AllTagActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				setData();
				break;
			default:
				Toast.makeText(AllTagActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_tag);
		
		count = 0;
		httpDataManager = HttpDataManager.getInstance(this);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		mPreference = IfeiluPreference.getInstance(this);
		
		all_tag_cancel_btn = (Button)findViewById(R.id.all_tag_cancel_btn);
		all_tag_list = (XListView)findViewById(R.id.all_tag_list);
		all_tag_list.setPullLoadEnable(true);
		all_tag_list.setPullRefreshEnable(true);
				
		all_tag_cancel_btn.setOnClickListener(this);
		adapter = new AllTagAdapter(AllTagActivity.this, arrayList);
		all_tag_list.setAdapter(adapter);
		all_tag_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The id is read from the tapped row's TextView instead of from arrayList.
				String tag_id = ((TextView)view.findViewById(R.id.item_tag_id)).getText().toString();
				Intent intent = new Intent(AllTagActivity.this, TagDetailActivity.class);
				intent.putExtra("tag_id", tag_id);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		all_tag_list.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// A refresh fetches from offset 0 with isFresh true, so the cached tags are
				// replaced by the first page.
				count = 0;
				getData(count, true);
			}
			
			@Override
			public void onLoadMore() {
				// A server page from count is fetched only when the local query for count + 10
				// rows returns no more than the count rows shown. Otherwise the database is re-read.
				ArrayList<HashMap<String, String>> temp = dataBaseDataManager.getAllTags(mPreference.getCurrentUser(), (count + 10) + "");
				System.out.println(temp.size());
				if (temp.size() <= count) {
					getData(count, false);
				}else{
					setData();
				}
			}
		});
		
		// Shows whatever rows are already cached before onResume requests fresh data.
		setData();
		
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(80);
		set.addAnimation(animation);

	    // Each row slides down from one of its own heights above its place while fading in over
	    // the shorter 80 ms alpha animation.
	    animation  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	            -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
	    animation.setDuration(160);
	    set.addAnimation(animation);

		// The 0.5 delay staggers the rows, starting each one half an animation duration after the
		// previous row.
		LayoutAnimationController controller = new LayoutAnimationController(set,0.5f);
		all_tag_list.setLayoutAnimation(controller);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen resets paging and reloads the first page, so scrolled-in
		// pages are dropped.
		count = 0;
		getData(count, true);
	}
	
	public void getData(final int start, final Boolean isFresh) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Requests a page of 10 tags starting at offset start.
					String result = httpDataManager.AllTagsPage(mPreference.getSessionId(), start + "", "10");
					System.out.println(result);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						// The cache is cleared only after a successful reply, so a failed refresh
						// keeps the old rows on screen.
						if (isFresh) {
							dataBaseDataManager.delAllTags();
						}

						// If data is null, nothing is saved; on a refresh the cache was already
						// cleared, so the list ends up empty.
						if (jsonObject.getString("data") == null || "null".equals(jsonObject.getString("data"))) {

						}else{
							JSONObject data = new JSONObject(jsonObject.getString("data"));
							JSONArray jsonArray = new JSONArray(data.getString("list"));
							ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject mJson = jsonArray.getJSONObject(i);
								Tag tag = Tag.fromJsonObject(mJson);
								arrayList.add(tag.toFixedContentValues4ifeilu());
							}
							dataBaseDataManager.saveAllTags(arrayList);
						}
					}else{
						// On a failed reply the toast is shown, and 88888 is still sent below, so
						// the list is redrawn and the spinners stop.
						handler.sendEmptyMessage(20000);
					}
					handler.sendEmptyMessage(88888);
				} catch (Exception e) {
					e.printStackTrace();
					// On an exception 88888 is also sent, so the cached rows are redisplayed and the
					// spinners stop.
					handler.sendEmptyMessage(20000);
					handler.sendEmptyMessage(88888);
				}
			}
		}).start();
	}
	
	/**
	 * Grows the requested total by ten and then sets count to the number of rows the database
	 * actually returns. For example, with 10 shown, it asks for 20; if only 13 exist, count
	 * becomes 13 and the list shows those 13.
	 */
	public void setData() {
		arrayList.clear();
		count += 10;
		ArrayList<HashMap<String, String>> temp = dataBaseDataManager.getAllTags(mPreference.getCurrentUser(), count + "");
		count = temp.size();
		arrayList.addAll(temp);
		// This compares the whole total, not the last page, so load-more is turned off only when
		// fewer than 10 rows exist in all; with 13 rows it stays on.
		if (temp.size() < 10) {
			all_tag_list.setPullLoadEnable(false);
		}else{
			all_tag_list.setPullLoadEnable(true);
		}
		adapter.notifyDataSetChanged();
		// Both pull spinners are stopped here, so every getData outcome ends in this call through
		// 88888.
		all_tag_list.stopRefresh();
		all_tag_list.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_tag_cancel_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;

		default:
			break;
		}
	}

}
