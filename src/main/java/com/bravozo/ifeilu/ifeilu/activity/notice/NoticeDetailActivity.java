/*
 * Shows one notice read from the local database by the "id" extra: its title, content and creation
 * time, plus an optional link button and image. The single cursor row decides which optional views
 * appear: a url column that is null, empty or the text "null" hides the button, and the same test
 * on the image column hides the image. Tapping the link opens WebActivity with the url and title;
 * tapping the image opens ShowImagesActivity with a one-item path list. onResume shows the lock
 * screen under the same session, password and flag test used elsewhere.
 */
package com.bravozo.ifeilu.ifeilu.activity.notice;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.WebActivity;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ShowImagesActivity;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 模块：公告通知详细 功能：显示公告详细信息
 */

public class NoticeDetailActivity extends FragmentActivity {
	private TextView notice_detail_cancel_btn, notice_detail_title, notice_detail_time, notice_detail_text;
	private ImageView notice_detail_image;
	private Button notice_detail_web;
	/**
	 * Failed loads show card_photofail, images are cached in memory and on disk, EXIF rotation is
	 * applied, and RGB_565 uses 2 bytes per pixel instead of 4.
	 */
	private DisplayImageOptions options; // 显示用选项
	private ImageLoader imageLoader; // ImageLoader用于下载并缓存
	private String noticeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_notice);
		noticeId = this.getIntent().getStringExtra("id");
		notice_detail_cancel_btn = (TextView) findViewById(R.id.notice_detail_cancel_btn);
		notice_detail_title = (TextView) findViewById(R.id.notice_detail_title);
		notice_detail_time = (TextView) findViewById(R.id.notice_detail_time);
		notice_detail_text = (TextView) findViewById(R.id.notice_detail_text);
		notice_detail_image = (ImageView) findViewById(R.id.notice_detail_image);
		notice_detail_web = (Button) findViewById(R.id.notice_detail_web);
		imageLoader = ImageLoader.getInstance();
		// The loader must be initialised before displayImage is called below.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.card_photofail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		notice_detail_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeDetailActivity.this.finish();
				// Plays the slide-right transition on the way back.
				NoticeDetailActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// If no row matches, only the close below runs and the views keep their layout defaults.
		Cursor cursor = DataBaseDataManager.getInstance(NoticeDetailActivity.this).getNoticeByID(noticeId);
		if (cursor.moveToFirst()) {
			// Final so the link button's listener can pass it to WebActivity.
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			notice_detail_title.setText(title);
			notice_detail_text.setText(cursor.getString(cursor.getColumnIndex("content")));
			// createtime is stored as text holding a number; a non-numeric value throws
			// NumberFormatException here.
			long timeLong = Long.parseLong(cursor.getString(cursor.getColumnIndex("createtime")));
			notice_detail_time.setText(TimeUtil.getDateAndTime(timeLong));
			final String webPath = cursor.getString(cursor.getColumnIndex("url"));
			// Same three-way emptiness test as for the image below.
			if (webPath != null && !"".equals(webPath) && !"null".equals(webPath)) {
				notice_detail_web.setVisibility(View.VISIBLE);
				notice_detail_web.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(NoticeDetailActivity.this, WebActivity.class);
						it.putExtra("path", webPath);
						it.putExtra("title", title);
						// Sent as the literal "Path" together with the url and title.
						it.putExtra("type", "Path");
						NoticeDetailActivity.this.startActivity(it);
						NoticeDetailActivity.this.overridePendingTransition(R.anim.push_up,
								R.anim.no_animation);
					}
				});
			} else {
				notice_detail_web.setVisibility(View.GONE);
			}
			// Final so the image click listener can capture it.
			final String url = cursor.getString(cursor.getColumnIndex("image"));
			if (url != null && !"".equals(url) && !"null".equals(url)) {
				notice_detail_image.setVisibility(View.VISIBLE);
				// The listener callbacks are empty, so loading behaviour comes only from options,
				// including the failure placeholder.
				imageLoader.displayImage(url, notice_detail_image, options, new SimpleImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {

					}

					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}
				}, new ImageLoadingProgressListener() {
					public void onProgressUpdate(String imageUri, View view, int current, int total) {

					}
				});
				notice_detail_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A one-item list, because ShowImagesActivity takes its paths as a list.
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(url);
						Intent intent = new Intent(NoticeDetailActivity.this, ShowImagesActivity.class);
						intent.putExtra("paths", paths);
						startActivity(intent);
						NoticeDetailActivity.this.overridePendingTransition(R.anim.push_up,
								R.anim.no_animation);
					}
				});
			} else {
				notice_detail_image.setVisibility(View.GONE);
			}
		}
		// Closed once after both branches, including when no row was found.
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("公告详情");
		MobclickAgent.onResume(this);
		IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
		String phone = mPreference.getCurrentUser();
		// Opens the lock screen once when a session, a saved password and the lock flag are all
		// present, then clears the flag.
		if (mPreference.containSession() && mPreference.containsPassword(phone)) {
			if (mPreference.getIsLock()) {
				Intent lockerIntent = new Intent(this, LockerActivity.class);
				startActivity(lockerIntent);
				mPreference.putIsLock(false);
			}
		} else {
			// Clears the flag when logged out so it cannot trigger later.
			mPreference.putIsLock(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page tracking started in onResume.
		MobclickAgent.onPageEnd("公告详情");
		MobclickAgent.onPause(this);
	}
}
