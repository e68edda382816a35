/*
 * Shows one picture full screen. onCreate turns the picPath extra into a server URL and hands it
 * to Universal Image Loader, whose listener shows a progress bar while the image loads. The cancel
 * button closes the screen with a slide-out animation. onResume and onPause report the page to
 * Umeng analytics. onResume also opens the lock screen once when a logged-in user has the lock
 * flag set.
 */
package com.bravozo.ifeilu.ifeilu.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.LockerActivity;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class ShowTagPicActivity extends Activity {

	private ImageView show_pic_img;
	private Button show_pic_cancel_btn;
	private ProgressBar bar;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private String path;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpic);
		show_pic_img = (ImageView) findViewById(R.id.show_pic_img);
		show_pic_cancel_btn = (Button) findViewById(R.id.show_pic_cancel_btn);
		bar = (ProgressBar) findViewById(R.id.show_pic_progress);
		show_pic_cancel_btn.setOnClickListener(clickListener);
		path = getIntent().getStringExtra("picPath");
		// Failed loads show card_photofail, results are cached in memory and on disk, and RGB_565
		// uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.card_photofail)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		imageLoader = ImageLoader.getInstance();
		// init runs on the shared singleton, with the library's default configuration, each time
		// this screen is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The name before the first dot loses its last six characters, and the second
		// dot-separated segment is put back as the extension. For example, "abc_small.jpg" gives p
		// "abc_small" (9 chars), which is trimmed to "abc" and rebuilt as "abc.jpg". Only the
		// first two segments are used.
		String p = path.split("\\.")[0];
		// A name of six characters or fewer before the dot loads nothing, so the image view and
		// progress bar stay as the layout set them.
		if (p.length()>6) {
			path = p.substring(0,p.length()-6)+"."+path.split("\\.")[1];
			// The rebuilt relative name is joined to the server domain with a slash.
			path = HttpDataManager.getInstance(this).getDomainServerAddr()+"/"+path;
			System.out.println("----"+path);
			imageLoader.displayImage(path, show_pic_img, options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                	bar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                	// On failure the view is still made visible, and it holds the card_photofail
                	// drawable from the options.
                	bar.setVisibility(View.GONE);
					show_pic_img.setVisibility(View.VISIBLE);                	
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                	bar.setVisibility(View.GONE);
					show_pic_img.setVisibility(View.VISIBLE);                	
                }
}, new ImageLoadingProgressListener(){
    // Progress updates are received but not shown.
    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        }
    });
			}
	}

	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
			// The override comes right after finish so that the exit slides to the right.
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);		
		}};
		@Override
		protected void onResume() {
			super.onResume();
			/**
			 * 友盟
			 */
			MobclickAgent.onPageStart("显示图片");
			MobclickAgent.onResume(this);
			IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
			String phone = mPreference.getCurrentUser();
			// The lock screen opens only when a session exists, a password is stored for the
			// current user and the lock flag is set. The flag is then cleared, so the lock opens
			// once per setting.
			if (mPreference.containSession()&&mPreference.containsPassword(phone)) {
				if (mPreference.getIsLock()) {// 开启锁
					Intent lockerIntent = new Intent(this,LockerActivity.class);
					startActivity(lockerIntent);
					mPreference.putIsLock(false);
				}
			}else{
				// Without a session or password the flag is cleared anyway, so an old flag cannot
				// bring up the lock later.
				mPreference.putIsLock(false);
			}
		}
		@Override
		protected void onPause() {
			super.onPause();
			/**
			 * 友盟
			 */
			MobclickAgent.onPageEnd("显示图片");
			MobclickAgent.onPause(this);	
		}
}
