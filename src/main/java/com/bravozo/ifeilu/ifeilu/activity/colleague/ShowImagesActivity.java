/*
 * Full-screen image browser that pages through the URL list passed as the paths extra, starting at
 * the position extra. A ViewPager backed by the inner ImagesAdapter builds one page per URL and
 * loads it through Universal Image Loader with memory and disk caching. Each page's spinner is
 * shown when its load starts and hidden when it completes or fails. The title shows the current
 * page as "n/total" and is updated by a page listener.
 */
package com.bravozo.ifeilu.ifeilu.activity.colleague;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 图片浏览：paths 为图片地址列表，从第 position 张开始，左右滑动切换
 */
public class ShowImagesActivity extends Activity {

	private ArrayList<String> paths;
	private TextView showimages_title;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_images);
		paths = getIntent().getStringArrayListExtra("paths");
		// A missing extra becomes an empty list, so getCount and the title can call paths.size()
		// without a null check.
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		int position = getIntent().getIntExtra("position", 0);
		// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving the memory
		// of each decoded picture.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		showimages_title = (TextView) findViewById(R.id.showimages_title);
		findViewById(R.id.showimages_back_bt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_animation, R.anim.push_down);
			}
		});
		ViewPager images = (ViewPager) findViewById(R.id.images);
		images.setAdapter(new ImagesAdapter());
		images.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// ViewPager positions are zero-based, so position 2 in a list of 5 shows as "3/5".
				showimages_title.setText((position + 1) + "/" + paths.size());
			}
		});
		images.setCurrentItem(position);
		// The title for the starting page is set directly here rather than left to the listener,
		// which is registered to handle later page changes.
		showimages_title.setText((position + 1) + "/" + paths.size());
	}

	private class ImagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page itself as its key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false because the page is added to the container explicitly further
			// down.
			View page = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.image);
			final ProgressBar loading = (ProgressBar) page.findViewById(R.id.loading);
			imageLoader.displayImage(paths.get(position), image, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loading.setVisibility(View.GONE);
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Reverses instantiateItem: the key object is the page view, so it can be cast and
			// removed directly.
			container.removeView((View) object);
		}
	}
}
