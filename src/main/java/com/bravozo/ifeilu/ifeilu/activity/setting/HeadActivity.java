/*
 * Shows the current user's avatar at full size, with a back button that closes the screen. The
 * image URL is built from the server address and the logged-in phone number as
 * "<server>/ifeilu/image/appUserImg/<phone>.png" and loaded through Universal Image Loader.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 显示当前用户的头像大图
 */
public class HeadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head);
		findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			}
		});
		// The default person icon replaces the picture both when the URL is empty and when loading
		// fails, and loaded images are cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.person_icon)
				.showImageOnFail(R.drawable.person_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		String phone = IfeiluPreference.getInstance(this).getCurrentUser();
		// Example: for phone 123 the URL ends in /ifeilu/image/appUserImg/123.png.
		String url = HttpDataManager.getInstance(this).getDomainServerAddr()
				+ "/ifeilu/image/appUserImg/" + phone + ".png";
		imageLoader.displayImage(url, (ImageView) findViewById(R.id.my_head_iv), options);
	}
}
