/*
 * Lists projects in three swipeable fragment pages (AllProjectFragment, JoinProjectFragment,
 * MyProjectFragment), chosen by tab buttons, with a back button and an add button that opens
 * AddProjectActivity. In onCreate, the company id, phone and session id are read from preferences
 * for the current user and later passed to the add screen. The pager listener restyles the tabs on
 * each page change. The pager returns to page 1 on every resume, and each resume runs the same
 * lock-screen check as DetailProjectActivity.
 */
package com.bravozo.ifeilu.ifeilu.activity.project;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.SwipeBackActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.fragment.AllProjectFragment;
import com.bravozo.ifeilu.ifeilu.fragment.JoinProjectFragment;
import com.bravozo.ifeilu.ifeilu.fragment.MyProjectFragment;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目管理
 *
 */
public class ProjectAllActivity extends SwipeBackActivity implements View.OnClickListener{

	private Button addProject;
	private Button project_all;
	private Button project_my;
	private Button project_join;
	private Button project_back_tv;
	/**
	 * Filled once in onCreate from preferences keyed by the current user, and forwarded to
	 * AddProjectActivity.
	 */
	public String cid;//公司Id
	public String phone;
	public String sid;

	private ViewPager viewPager;
	private myPagerAdapter adapter;
	/**
	 * The page order All, Join, My fixes the indexes the tab buttons use: 0, 1 and 2.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_project);
		IfeiluPreference ifeiluPreference=IfeiluPreference.getInstance(this);
		// getCompany is keyed by the current user, so cid belongs to whoever is logged in when the
		// screen is created.
		cid=ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser());
		phone=IfeiluPreference.getInstance(this).getCurrentUser();
		sid=IfeiluPreference.getInstance(this).getSessionId();

		viewPager=(ViewPager)findViewById(R.id.project_viewpager);
		addProject=(Button)findViewById(R.id.project_add_tv);
		project_all=(Button)findViewById(R.id.project_all);
		project_my=(Button)findViewById(R.id.project_my);
		project_join=(Button)findViewById(R.id.project_join);
		project_back_tv=(Button)findViewById(R.id.project_back_tv);
		
		// Cleared before filling so the adapter sees exactly these three pages in this order.
		fragmentList.clear();
		fragmentList.add(new AllProjectFragment());
		fragmentList.add(new JoinProjectFragment());
		fragmentList.add(new MyProjectFragment());
		adapter=new myPagerAdapter(getSupportFragmentManager(),fragmentList);
		viewPager.setAdapter(adapter);
		// Registered before setCurrentItem(1) below, so the move from page 0 to page 1 goes
		// through onPageSelected, which styles the tabs for page 1.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        project_my.setTextColor(Color.parseColor("#399AD5"));
			viewPager.setCurrentItem(1);
		
		
		addProject.setOnClickListener(this);
		project_all.setOnClickListener(this);
		project_my.setOnClickListener(this);
		project_join.setOnClickListener(this);
		project_back_tv.setOnClickListener(this);
		
		
		
	}
	
	
	
	
	
	@Override
	public void onResume() {
		 // Forces page 1 before super.onResume on every resume, so returning from another screen
		 // lands on JoinProjectFragment.
		 viewPager.setCurrentItem(1);
		super.onResume();
		/** 友盟统计 **/
		MobclickAgent.onResume(this);

		/** 加锁界面 **/
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// Same rule as the detail screen: with no session or no saved password the lock flag is
		// cleared; otherwise a set flag opens LockerActivity once and is cleared.
		if (!mPreference.containSession()
				|| !mPreference.containsPassword(phone)) {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.project_back_tv:
			finish();
			ProjectAllActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.project_add_tv:
			// Unlike the edit launched from DetailProjectActivity, no pId or project fields are
			// passed, only company, session and phone.
			Intent intent=new Intent(ProjectAllActivity.this,AddProjectActivity.class);
			intent.putExtra("cId", cid);
			intent.putExtra("sId",sid);
			intent.putExtra("phone", phone);
			startActivity(intent);
		    this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		
			
		// Tab buttons follow the fragmentList order: all goes to 0, join to 1, my to 2.
		case R.id.project_all:
			viewPager.setCurrentItem(0);
			break;
		case R.id.project_join:
			viewPager.setCurrentItem(1);
			break;

		case R.id.project_my:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// Resets all three tabs to black on white, then highlights only the one for the
			// selected page.
			project_my.setTextColor(Color.BLACK);
			project_my.setBackgroundColor(Color.WHITE);
			project_all.setTextColor(Color.BLACK);
			project_all.setBackgroundColor(Color.WHITE);
			project_join.setTextColor(Color.BLACK);
			project_join.setBackgroundColor(Color.WHITE);
			switch (arg0) {
			case 0:

				project_all.setTextColor(Color.parseColor("#49b5fe"));
				project_all.setBackgroundResource(R.drawable.btn_sml_normal);
				break;
			case 1:

				project_join.setTextColor(Color.parseColor("#49b5fe"));
				project_join.setBackgroundResource(R.drawable.btn_sml_normal);
				break;

			case 2:
				project_my.setTextColor(Color.parseColor("#49b5fe"));
				project_my.setBackgroundResource(R.drawable.btn_sml_normal);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Uses FragmentStatePagerAdapter, unlike the detail screen's FragmentPagerAdapter. With
	 * destroyItem empty, the base class neither removes pages that scroll away nor saves their
	 * state.
	 */
	class myPagerAdapter extends FragmentStatePagerAdapter{
		private List<Fragment> fragmentList;
		public myPagerAdapter(FragmentManager fm,List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList=fragmentList;
		}
		@Override
		public Fragment getItem(int arg0) {
			// Positions are bounded by getCount, so get stays within the list; an empty list
			// yields null.
			return fragmentList != null && fragmentList.size() != 0 ? fragmentList.get(arg0) : null;
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}
		
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
		}
	};
	/**
	 * 当页面不可见时输出
	 */
	@Override
	protected void onPause() {
		// Closes the analytics period opened in onResume.
		super.onPause();
		/** 友盟统计 **/
		MobclickAgent.onPause(this);
	}
}
