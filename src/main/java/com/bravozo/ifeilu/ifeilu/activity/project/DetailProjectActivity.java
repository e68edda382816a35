/*
 * Shows one project's detail screen: a header with the project name and remaining time, three
 * swipeable fragment pages (DynamicFragment, MembersFragment, InfoProjectFragment), and action
 * buttons whose visibility depends on the selected page and on whether the current user created
 * the project. Project ids and the session id arrive as intent extras in onCreate, and every
 * action reuses them. The page listener keeps the selected index in temp, and that index decides
 * what the add button does. Database and network work runs on plain threads. Those threads report
 * back only through integer codes posted to handler, so toasts, view updates and finishing happen
 * on the main thread; the refresh thread also writes the shared time field before posting its
 * code.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.SwipeBackActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.fragment.DynamicFragment;
import com.bravozo.ifeilu.ifeilu.fragment.InfoProjectFragment;
import com.bravozo.ifeilu.ifeilu.fragment.MembersFragment;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DetailProjectActivity extends SwipeBackActivity implements
		View.OnClickListener {
	private TextView project_detail_name, project_detail_time;
	private Button project_dynamic, project_members, project_info,
			project_detail_back, project_detail_add, project_detail_ed,
			project_detail_del;
	private ViewPager vp;
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Filled once from intent extras in onCreate. time holds the end date as a millisecond count
	 * in string form, and onResume overwrites it from the local database.
	 */
	private String cid, phone, pid, pname, time, sid, creater;
	public static final long ONE_HOUR = 60 * 60 * 1000l;
	public static final long ONE_MINUTE = 60 * 1000l;
	/**
	 * ONE_DAY is built from the long ONE_MINUTE, so the whole chain stays in long arithmetic.
	 * ONE_YEAR = 12 × 30 days = 31,104,000,000 ms, which is beyond int range, and it counts 360
	 * days rather than a calendar year.
	 */
	public static final long ONE_DAY = 24 * 60 * ONE_MINUTE;
	public static final long ONE_MONTH = 30 * ONE_DAY;
	public static final long ONE_YEAR = 12 * ONE_MONTH;
	/**
	 * Index of the selected page, written by onPageSelected. It starts at 0 to match
	 * setCurrentItem(0) and chooses the add button's action.
	 */
	private int temp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_project);
		// Keys are read with exact case (cId, pId, sId). creater and time must be present, because
		// settime parses time and the creator check below calls equals on creater.
		cid = getIntent().getStringExtra("cId");
		phone = getIntent().getStringExtra("phone");
		pid = getIntent().getStringExtra("pId");
		pname = getIntent().getStringExtra("pname");
		sid = getIntent().getStringExtra("sId");
		time = getIntent().getStringExtra("time");
		creater = getIntent().getStringExtra("creater");

		project_dynamic = (Button) this.findViewById(R.id.project_dynamic);
		project_dynamic.setOnClickListener(this);
		// The first tab is highlighted by hand because setting page 0 while it is already current
		// does not change the selection, so onPageSelected does not style it.
		project_dynamic.setTextColor(Color.parseColor("#49b5fe"));
		project_members = (Button) this.findViewById(R.id.project_members);
		project_members.setOnClickListener(this);
		project_info = (Button) this.findViewById(R.id.project_info);
		project_info.setOnClickListener(this);
		project_detail_add = (Button) this
				.findViewById(R.id.project_detail_add);
		project_detail_add.setOnClickListener(this);
		project_detail_back = (Button) this
				.findViewById(R.id.project_detail_back);
		project_detail_back.setOnClickListener(this);
		project_detail_name = (TextView) this
				.findViewById(R.id.project_detail_name);
		project_detail_name.setText(pname);
		project_detail_ed = (Button) this.findViewById(R.id.project_detail_ed);
		project_detail_ed.setOnClickListener(this);
		project_detail_del = (Button) this
				.findViewById(R.id.project_detail_del);
		project_detail_del.setOnClickListener(this);
		// Delete starts hidden and is shown only on the info page, and only to the creator.
		project_detail_del.setVisibility(View.GONE);
		project_detail_time = (TextView) this
				.findViewById(R.id.project_detail_time);
		// Shows the remaining time from the intent value at once; onResume replaces it with the
		// stored end date about a second later.
		settime();
		// Editing is offered only when the logged-in phone equals the creator's phone.
		if (!creater.equals(phone)) {
			project_detail_ed.setVisibility(View.GONE);
		}
		vp = (ViewPager) this.findViewById(R.id.dynamic_viewpager);
		fragmentList.add(new DynamicFragment());
		fragmentList.add(new MembersFragment());
		fragmentList.add(new InfoProjectFragment());
		vp.setAdapter(new myPagerAdapter(getSupportFragmentManager(),
				fragmentList));
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
		vp.setCurrentItem(0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Waits one second on a background thread, reloads the project's endDate from the local
		// database, then posts code 20000 so settime runs on the main thread. The label therefore
		// follows the stored end date every time the screen resumes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				HashMap<String, String> map = DataBaseDataManager.getInstance(
						DetailProjectActivity.this).getProject(pid);
				// Written from the worker thread; settime reads it on the main thread once the
				// 20000 message arrives.
				time = map.get("endDate");
				System.out.println(time);
				handler.sendEmptyMessage(20000);
			}
		}).start();
		/** 友盟统计 **/
		MobclickAgent.onResume(this);

		/** 加锁界面 **/
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		// The lock flag is cleared when there is no session or no saved password for this user.
		// Otherwise, a set flag opens LockerActivity once and is then cleared, so the next resume
		// does not reopen it.
		String phone = mPreference.getCurrentUser();
		if (!mPreference.containSession() || !mPreference.containsPassword(phone)) {
			mPreference.putIsLock(false);
		} else {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the analytics period opened in onResume.
		MobclickAgent.onPause(this);
	}
	@Override
	public void onClick(View v) {
		// The three tab buttons map to pages 0, 1 and 2, the same order as fragmentList.
		switch (v.getId()) {
		case R.id.project_dynamic:
			vp.setCurrentItem(0);
			break;
		case R.id.project_members:
			vp.setCurrentItem(1);
			break;
		case R.id.project_info:
			vp.setCurrentItem(2);
			break;
		case R.id.project_detail_back:
			finish();
			this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.project_detail_add:
			// The add action follows the current page. Page 0 opens AddDynamicActivity;
			// onPageSelected hides the button on the other pages.
			switch (temp) {
			case 0:
				Intent intent = new Intent(DetailProjectActivity.this,
						AddDynamicActivity.class);
				intent.putExtra("pid", pid);
				intent.putExtra("cid", cid);
				// The extras for AddDynamicActivity use lower-case keys, unlike the keys this
				// activity reads, and parentId is fixed to "0".
				intent.putExtra("parentId", "0");
				intent.putExtra("phone", phone);
				intent.putExtra("sid", sid);
				startActivity(intent);
				this.overridePendingTransition(R.anim.push_up,
						R.anim.no_animation);
				break;

			case 1:
				new Thread(new Runnable() {
					@Override
					public void run() {
					}
				}).start();
				break;

			default:
				break;
			}
			break;
		case R.id.project_detail_ed:
			// Reads the stored project from the local database and forwards its fields, together
			// with the ids, to AddProjectActivity. ProjectAllActivity opens the same screen with
			// only cId, sId and phone.
			Intent intent = new Intent(this, AddProjectActivity.class);
			HashMap<String, String> mMap = DataBaseDataManager.getInstance(this)
					.getProject(pid);
			intent.putExtra("sId", sid);
			intent.putExtra("cId", cid);
			intent.putExtra("pId", pid);
			intent.putExtra("name", pname);
			intent.putExtra("target", mMap.get("target"));
			intent.putExtra("startDate", mMap.get("startDate"));
			intent.putExtra("endDate", mMap.get("endDate"));
			intent.putExtra("visibility", mMap.get("visibility"));
			intent.putExtra("members", mMap.get("members"));
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.project_detail_del:
			// Deletion needs confirmation. The negative button has no listener, so it only
			// dismisses the dialog.
			new AlertDialog.Builder(this)
					.setTitle("删除项目")
					.setMessage("确定删除该项目吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The network call runs off the main thread and its outcome
									// comes back only as a handler code: 88888 on success, the
									// server's fail_code on refusal, 77777 when the call or JSON
									// parsing throws.
									new Thread(new Runnable() {
										@Override
										public void run() {
											String result;
											try {
												// pid is parsed as an int here. A non-numeric value
												// goes to the NumberFormatException branch, which
												// only prints the trace and posts no message.
												result = HttpDataManager
														.getInstance(
																DetailProjectActivity.this)
														.deleteProject(
																sid,
																Integer.parseInt(pid));
												JSONObject json = new JSONObject(
														result);
												if (json.getBoolean("success")) {
													handler.sendEmptyMessage(88888);
												} else { // 此处为删除失败原因
													int fail_code = json
															.getInt("fail_code");
													// fail_code becomes msg.what directly, so handler's
													// cases 1, 2, 2049, 0 and its default branch decide
													// which toast appears.
													handler.sendEmptyMessage(fail_code);
												}
											} catch (InterruptedException e1) {
												e1.printStackTrace();
											} catch (NumberFormatException e1) {
												e1.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
												System.out
														.println(e.getMessage());
												handler.sendEmptyMessage(77777);

											}
										}
									}).start();
								}
							}).setNegativeButton("取消", null).show();
		default:
			break;
		}

	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Resets all three tab buttons to black on white and records the page in temp. It then
		 * highlights the chosen tab and shows only the buttons that page allows.
		 */
		@Override
		public void onPageSelected(int arg0) {
			project_dynamic.setTextColor(Color.BLACK);
			project_dynamic.setBackgroundColor(Color.WHITE);
			project_members.setTextColor(Color.BLACK);
			project_members.setBackgroundColor(Color.WHITE);
			project_info.setTextColor(Color.BLACK);
			project_info.setBackgroundColor(Color.WHITE);
			temp = arg0;
			switch (arg0) {
			case 0:

				project_dynamic.setTextColor(Color.parseColor("#49b5fe"));
				project_dynamic.setBackgroundResource(R.drawable.btn_sml_normal);
				project_detail_add.setVisibility(View.VISIBLE);
				project_detail_del.setVisibility(View.GONE);
				project_detail_ed.setVisibility(View.GONE);
				break;
			case 1:
				project_members.setTextColor(Color.parseColor("#49b5fe"));
				project_members.setBackgroundResource(R.drawable.btn_sml_normal);
				project_detail_add.setVisibility(View.GONE);
				project_detail_del.setVisibility(View.GONE);
				project_detail_ed.setVisibility(View.GONE);
				break;
			case 2:
				project_info.setTextColor(Color.parseColor("#49b5fe"));
				project_info.setBackgroundResource(R.drawable.btn_sml_normal);
				project_detail_add.setVisibility(View.GONE);
				// For other users, edit and delete stay hidden, since onCreate and pages 0 and 1
				// leave them GONE.
				if (creater.equals(phone)) {
					project_detail_del.setVisibility(View.VISIBLE);
					project_detail_ed.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
		}

	}

	class myPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList;

		public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int arg0) {
			// Pages come straight from the shared list by position, and getCount bounds the
			// positions the pager asks for. An empty list yields null.
			return fragmentList != null && fragmentList.size() != 0 ? fragmentList
					.get(arg0) : null;
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}

		/**
		 * Left empty, so the base class never detaches a page that scrolls out of range, and all
		 * three fragments stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
		}
	}

	/**
	 * Turns the gap between the end time and now into a label in the largest unit that fits,
	 * truncating by integer division. Example: a gap of 5,400,000 ms (90 minutes) is at least
	 * ONE_HOUR but under ONE_DAY, so 5,400,000 / 3,600,000 = 1 and the label shows 1 hour left.
	 */
	private void settime() {
		long intervel;
		// Long.parseLong throws if time is null or not a number, so the end date must be stored as
		// a millisecond count.
		long inttervel = Long.parseLong(time) - System.currentTimeMillis();
		String updateAtValue;
		// A negative gap means the end date has passed. Gaps under one minute get a fixed
		// near-expiry label instead of a count of 0.
		if (inttervel < 0) {
			updateAtValue = "项目已过期";
		} else if (inttervel < ONE_MINUTE) {
			updateAtValue = "即将过期";
		} else if (inttervel < ONE_HOUR) {
			intervel = inttervel / ONE_MINUTE;
			updateAtValue = "剩余" + intervel + "分钟";

		} else if (inttervel < ONE_DAY) {
			intervel = inttervel / ONE_HOUR;
			updateAtValue = "剩余" + intervel + "小时";

		} else if (inttervel < ONE_MONTH) {
			intervel = inttervel / ONE_DAY;
			updateAtValue = "剩余" + intervel + "天";

		} else if (inttervel < ONE_YEAR) {
			// Months are 30-day blocks. Example: 45 days = 3,888,000,000 ms, and 3,888,000,000 /
			// 2,592,000,000 = 1 month.
			intervel = inttervel / ONE_MONTH;
			updateAtValue = "剩余" + intervel + "个月";
		} else {
			intervel = inttervel / ONE_YEAR;
			updateAtValue = "剩余" + intervel + "年";
		}
		project_detail_time.setText(updateAtValue);
	}

	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main looper and handleMessage may touch views and finish the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes 88888, 77777 and 20000 are posted by this activity's own threads. Any other
			// value is a fail_code passed through from the delete reply: 1, 2, 2049 and 0 get
			// specific toasts, and the rest get a generic failure toast.
			switch (msg.what) {
			case 2049:
				Toast.makeText(DetailProjectActivity.this, "项目未找到", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(DetailProjectActivity.this, "参数列表不正确", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(DetailProjectActivity.this, "权限不足", Toast.LENGTH_SHORT).show();
				break;
			case 88888:
				Toast.makeText(DetailProjectActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				// The local record is removed only after the server confirms. The screen then
				// closes with the same slide-out the back button uses.
				DataBaseDataManager.getInstance(DetailProjectActivity.this)
						.delProject(pid);
				finish();
				DetailProjectActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
				break;
			case 20000:
				settime();
				break;
			case 0:
				Toast.makeText(DetailProjectActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			case 77777:
				Toast.makeText(DetailProjectActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(DetailProjectActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

}
