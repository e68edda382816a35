/*
 * Opens a company's card list inside a fragment. The id and key from the launching intent select a
 * stored card. Its lv, rv and cId values, together with the parent id, name and key, become the
 * arguments of a CardListFragment added to the frame. When no card matches, "-1" is passed for the
 * parent id, lv, rv and cid.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.fragment.CardListFragment;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.umeng.analytics.MobclickAgent;

public class CompanyListActivity extends FragmentActivity {
	private DataBaseDataManager dataBaseDataManager;
	/**
	 * 上一个企业/企业文件夹id
	 */
	private String parentID;
	/**
	 * 上一个企业/企业文件夹名称
	 */
	private String parentName;
	/**
	 * 上一个企业/企业文件夹routeKey
	 */
	private String routeKey;
	/**
	 * 返回键
	 */
	public TextView addcomCancel_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		parentID = getIntent().getStringExtra("id");
		parentName = getIntent().getStringExtra("name");
		routeKey = getIntent().getStringExtra("key");
		dataBaseDataManager = DataBaseDataManager
				.getInstance(CompanyListActivity.this);

		// Runs only on first creation. After a restore the fragment manager re-adds the saved
		// fragment itself, so adding here would duplicate it.
		if (savedInstanceState == null) {
			Fragment newFragment = new CardListFragment();
			System.out.println(parentName + "    " + parentID + "    "
					+ routeKey);
			Cursor c = dataBaseDataManager.getCardByID(parentID, routeKey);
			Bundle args;
			// The name and key are passed through unchanged in both branches; only the id and card
			// values differ.
			if (c.moveToFirst()) {
				args = new Bundle();
				args.putString("parentID", parentID);
				args.putString("parentName", parentName);
				args.putString("routeKey", routeKey);
				args.putString("lv", c.getString(c.getColumnIndex("lv")));
				args.putString("rv", c.getString(c.getColumnIndex("rv")));
				args.putString("cid", c.getString(c.getColumnIndex("cId")));

				newFragment.setArguments(args);
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.companyframe, newFragment).commit();
			} else {
				// No stored card for this id and key, so "-1" stands in for the parent id and the
				// card values.
				args = new Bundle();
				args.putString("parentID", "-1");
				args.putString("parentName", parentName);
				args.putString("routeKey", routeKey);
				args.putString("lv", "-1");
				args.putString("rv", "-1");
				args.putString("cid", "-1");

				newFragment.setArguments(args);
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.companyframe, newFragment).commit();
			}

			// Closed after either branch, once its values are copied into the bundle.
			c.close();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("企业通讯录");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference=IfeiluPreference.getInstance(this);
		String phone= mPreference.getCurrentUser();
		// As on other resumes, the lock flag is cleared without a session or password, or else a
		// set flag opens the lock screen once.
		if (!mPreference.containSession()
				|| !mPreference.containsPassword(phone)) {
			mPreference.putIsLock(false);
		} else {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(CompanyListActivity.this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("企业通讯录");
		MobclickAgent.onPause(this);
	}
}
