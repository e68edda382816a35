/*
 * Shows the about screen: a back control, two buttons that open web pages through ACTION_VIEW, a
 * contact button that offers the company phone number, and the app version when one is stored. One
 * shared click listener routes every control by view id, and onResume applies the lock-screen
 * check before the screen is used.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity {

	private TextView aboutCancel_btn;
	private Button aboutContactUs_btn;
	private Button aboutVisitWebsite_btn;
	private Button about_ys_btn;

	/**
	 * One listener for all four controls, chosen by the clicked view's id; the back control is a
	 * TextView but is handled the same way.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.aboutCancel_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.about_ys_btn:
				// Opens a fixed page in whichever app handles viewing that URI.
				Uri muri = Uri.parse("http://website.example/propto.html");
				Intent mit = new Intent(Intent.ACTION_VIEW, muri);
				mit.setAction(Intent.ACTION_VIEW);
				startActivity(mit);
				break;
			case R.id.aboutVisitWebsite_btn:
				// The site address is read from string resources.
				Uri uri = Uri.parse(getResources().getString(R.string.about_company_website_str));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setAction(Intent.ACTION_VIEW);
				startActivity(it);
				break;
			case R.id.aboutContactUs_btn:
				String companyMobile = getResources().getString(R.string.about_company_mobile_str);
				// Passes the company number from resources to PhoneUtil, which shows the call
				// dialog.
				PhoneUtil.showTelDialog(AboutActivity.this, companyMobile);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		aboutCancel_btn = (TextView) findViewById(R.id.aboutCancel_btn);
		aboutContactUs_btn = (Button) findViewById(R.id.aboutContactUs_btn);
		aboutVisitWebsite_btn = (Button) findViewById(R.id.aboutVisitWebsite_btn);
		about_ys_btn = (Button) findViewById(R.id.about_ys_btn);
		aboutCancel_btn.setOnClickListener(onClickListener);
		aboutContactUs_btn.setOnClickListener(onClickListener);
		aboutVisitWebsite_btn.setOnClickListener(onClickListener);
		about_ys_btn.setOnClickListener(onClickListener);
		String versionName = IfeiluPreference.getInstance(this).getCurrentVersionName();
		// An empty name or the literal text "null" skips the label and leaves the layout's own
		// text.
		if (!TextUtils.isEmpty(versionName) && !"null".equals(versionName)) {
			TextView version = (TextView) findViewById(R.id.my_vc);
			String vc = "版本  v" + versionName;
			version.setText(vc);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("关于"); // 统计页面
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// Opens the lock screen once when a session and password are stored and the lock flag is
		// set; otherwise the flag is cleared without locking.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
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
		MobclickAgent.onPageEnd("关于");
		MobclickAgent.onPause(this);
	}

}
