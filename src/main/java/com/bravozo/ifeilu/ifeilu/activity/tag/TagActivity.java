/*
 * Shows a paged, pull-to-refresh list of the tags attached to one marked phone number, read from a
 * local database that is filled from a server. getData fetches a page of up to 10 tags on a
 * background thread and stores them; on a refresh it first clears the cached tags for that number.
 * It then posts message 88888 to the handler, which calls setData on the main thread. setData
 * reloads the list from the database and records the paging cursor. The add button and the list's
 * footer row both open a dialog that starts either a picture-and-text or a voice tag screen.
 */
package com.bravozo.ifeilu.ifeilu.activity.tag;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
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
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.adapter.TagAdapter;
import com.bravozo.ifeilu.ifeilu.bean.Tag;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签列表
 */
public class TagActivity extends FragmentActivity implements View.OnClickListener {

	private Button tag_cancel_btn;
	private Button tag_add_bt;
	private XListView tag_list;
	private TagAdapter adapter;
	private String markedphone;
	private String markedName;

	/**
	 * After each setData this holds the number of rows shown. It starts at 10, so the first
	 * setData asks the database for 20 rows.
	 */
	private int limit;
	/**
	 * Time cursor for the next server page, set by setData from the last shown row.
	 */
	private String lastTime;
	/**
	 * Backing list handed to the adapter; setData clears and refills it in place, so it must not
	 * be reassigned.
	 */
	private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
	private DataBaseDataManager dataBaseDataManager;
	private HttpDataManager httpDataManager;

	private IfeiluPreference mPreference;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		// Set before the setData call near the end of onCreate, which first shows whatever tags
		// are already cached.
		limit = 10;
		httpDataManager = HttpDataManager.getInstance(this);
		dataBaseDataManager = DataBaseDataManager.getInstance(this);
		mPreference = IfeiluPreference.getInstance(this);
		markedphone = getIntent().getStringExtra("markphone");
		markedName = getIntent().getStringExtra("markedName");
		tag_cancel_btn = (Button) findViewById(R.id.tag_cancel_btn);
		tag_cancel_btn.setOnClickListener(this);
		tag_add_bt = (Button) findViewById(R.id.tag_add_bt);
		tag_add_bt.setOnClickListener(this);
		tag_list = (XListView) findViewById(R.id.tag_list);
		View mFoot = getLayoutInflater().inflate(R.layout.foot_tag, null,
				false);
		tag_list.addFooterView(mFoot);
		tag_list.setPullRefreshEnable(true);
		tag_list.setPullLoadEnable(true);
		tag_list.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getData(System.currentTimeMillis() + "", true);
			}

			@Override
			public void onLoadMore() {
				// limit here is the number of rows currently shown. The server is asked only when
				// the database holds no more than those limit rows; otherwise the next page
				// comes from local rows alone.
				ArrayList<HashMap<String, String>> temp = dataBaseDataManager
						.getAllTagsByPhone(mPreference.getCurrentUser(),
								markedphone, (limit + 10) + "");
				System.out.println(temp.size());
				if (temp.size() <= limit) {
					getData(lastTime, false);
				} else {
					setData();
				}
			}
		});
		tag_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String tag_id = ((TextView) view.findViewById(R.id.item_tag_id))
						.getText().toString();
				// A clicked row whose item_tag_id text is "foot" is taken as the footer, so it
				// opens the add dialog instead of a tag detail.
				if ("foot".equals(tag_id)) {
					final MyDialog.Builder mbuilder = new MyDialog.Builder(
							TagActivity.this);
					// These are assigned on the MyDialog class, so they also apply to any dialog
					// built after this one.
					MyDialog.buttonMinWidth = 300;
					MyDialog.buttonMinHeight = 50;
					mbuilder.addButton("图文", 0,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											TagActivity.this,
											AddTagActivity.class);
									intent.putExtra("markedphone", markedphone);
									intent.putExtra("markedName", markedName);
									startActivity(intent);
									overridePendingTransition(R.anim.push_up,
											R.anim.no_animation);
									mbuilder.dismiss();
								}
							}).addButton("语音", 0,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											TagActivity.this,
											AddTagVoiceActivity.class);
									intent.putExtra("markedphone", markedphone);
									intent.putExtra("markedName", markedName);
									startActivity(intent);
									overridePendingTransition(R.anim.push_up,
											R.anim.no_animation);
									mbuilder.dismiss();
								}
							})
							.addButton(R.string.allcom_op_dialog_button4_str,
									0, null)
							.setDialogGravity(Gravity.BOTTOM, true, false)
							.show();
				} else {
					Intent intent = new Intent(TagActivity.this,
							TagDetailActivity.class);
					intent.putExtra("tag_id", tag_id);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
		adapter = new TagAdapter(this, arrayList);
		tag_list.setAdapter(adapter);
		setData();
		// 设置动画效果
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		// The set fades in over 100 ms and slides each row down from one row height above over 200
		// ms. With a delay of 0.5, each row starts half the set's length, about 100 ms, after the
		// one before.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		tag_list.setLayoutAnimation(controller);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes from the server on every resume, including the first, so a tag added on
		// another screen shows up on return.
		getData(System.currentTimeMillis() + "", true);
		String phone = mPreference.getCurrentUser();
		// The lock screen opens only when a session and a saved password exist for the current
		// user and the lock flag is set. The flag is cleared in every case, so it fires at most
		// once per setting.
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 88888 also ends the refresh and load-more indicators through setData, which is why
			// getData posts it after errors too.
			case 88888:
				setData();
				break;
			case 20000:
				Toast.makeText(TagActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
				break;
			case 80000:
				Toast.makeText(TagActivity.this, "添加成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 80001:
				Toast.makeText(TagActivity.this, "添加失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(TagActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	public void getData(final String time, final Boolean isFresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = httpDataManager.getOtherTagsByMarked(
							mPreference.getSessionId(), markedphone, time, 10);
					JSONObject jsonObject = new JSONObject(result);
					// Cached tags are deleted only after the server reports success, so a failed
					// refresh keeps the old rows on screen.
					if (jsonObject.getBoolean("success")) {
						if (isFresh) {
							dataBaseDataManager.delTags(markedphone);
						}
						if (jsonObject.getString("data") != null
								&& !"null".equals(jsonObject.getString("data"))) {
							JSONArray jsonArray = new JSONArray(jsonObject
									.getString("data"));
							// This local list shadows the adapter's field of the same name, so the
							// worker thread never touches the list on screen.
							ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
							JSONObject mJson;
							for (int i = 0; i < jsonArray.length(); i++) {
								mJson = jsonArray.getJSONObject(i);
								Tag tag = Tag.fromJsonObject(mJson);
								arrayList.add(tag.toFixedContentValues4ifeilu());
							}
							dataBaseDataManager.saveTags(arrayList, markedphone);
						}
					} else {
						handler.sendEmptyMessage(20000);
					}
					handler.sendEmptyMessage(88888);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(20000);
					handler.sendEmptyMessage(88888);
				}
			}
		}).start();
	}

	public void setData() {
		arrayList.clear();
		// Asks for 10 more rows than are shown now. Example: with 20 rows shown, up to 30 are
		// read; if only 27 exist, limit becomes 27.
		limit += 10;
		ArrayList<HashMap<String, String>> temp = dataBaseDataManager
				.getAllTagsByPhone(mPreference.getCurrentUser(), markedphone,
						limit + "");
		arrayList.addAll(temp);
		limit = temp.size();
		// Fewer than 10 rows in total turns off load-more; otherwise it stays on and onLoadMore
		// decides where the next page comes from.
		if (temp.size() < 10) {
			tag_list.setPullLoadEnable(false);
		} else {
			tag_list.setPullLoadEnable(true);
		}
		if (limit > 0) {
			// tag_markdate must be a numeric millisecond string, or parseLong throws here on the
			// main thread. Example: a last row dated 1500 gives a cursor of 1499, so the next
			// server request starts just below the oldest shown tag.
			lastTime = temp.get(limit - 1).get("tag_markdate");
			lastTime = "" + (Long.parseLong(lastTime) - 1);
		} else {
			// With no rows, the cursor falls back to the current time, the same value a refresh
			// sends.
			lastTime = System.currentTimeMillis() + "";
		}
		adapter.notifyDataSetChanged();
		tag_list.stopRefresh();
		tag_list.stopLoadMore();
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_cancel_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// Builds the same three-button bottom dialog as the footer row; its third button has no
		// listener.
		case R.id.tag_add_bt:
			final MyDialog.Builder mbuilder = new MyDialog.Builder(
					TagActivity.this);
			MyDialog.buttonMinWidth = 300;
			MyDialog.buttonMinHeight = 50;
			mbuilder.addButton("图文", 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TagActivity.this,
							AddTagActivity.class);
					intent.putExtra("markedphone", markedphone);
					intent.putExtra("markedName", markedName);
					startActivity(intent);
					overridePendingTransition(R.anim.push_up,
							R.anim.no_animation);
					mbuilder.dismiss();
				}
			}).addButton("语音", 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TagActivity.this,
							AddTagVoiceActivity.class);
					intent.putExtra("markedphone", markedphone);
					intent.putExtra("markedName", markedName);
					startActivity(intent);
					overridePendingTransition(R.anim.push_up,
							R.anim.no_animation);
					mbuilder.dismiss();
				}
			})
					.addButton(R.string.allcom_op_dialog_button4_str,
							0, null)
					.setDialogGravity(Gravity.BOTTOM, true, false).show();
			break;
		default:
			break;
		}
	}
}
