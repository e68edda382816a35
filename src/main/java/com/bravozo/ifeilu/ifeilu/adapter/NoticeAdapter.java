/*
 * Binds rows of a notice cursor to notice_item views, grouping them under day headers and choosing
 * each row's text and tap behaviour from the content it carries. The constructor prepares the
 * shared ImageLoader and display options. swapCursor keeps a private cursor reference in step with
 * the base adapter, so getCount and getView read the same rows. getView reuses a ViewHolder stored
 * in the view's tag and reads the previous row's createtime to decide whether to show a date
 * header. It then picks one of four text and click behaviours and, when an image column is set,
 * switches the row to its image layout.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.WebActivity;
import com.bravozo.ifeilu.ifeilu.activity.notice.NoticeDetailActivity;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class NoticeAdapter extends SimpleCursorAdapter {
	/**
	 * Kept alongside the base adapter's cursor so getCount and getView can read rows directly;
	 * getView repositions it on every call.
	 */
	private Cursor cursor;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Context context;

	public NoticeAdapter(Context context, Cursor cursor) {
		// The from and to arrays are empty, so the base class only inflates notice_item and binds
		// no columns; all binding is done by hand in getView.
		super(context, R.layout.notice_item, cursor, new String[] {},
				new int[] {}, 0);
		this.cursor = cursor;

		imageLoader = ImageLoader.getInstance();

		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Failed loads show card_photofail; RGB_565 stores two bytes per pixel instead of four,
		// halving the memory of row bitmaps.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.card_photofail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The click handlers in getView cast this to Activity for the slide transition, so the
		// adapter must be built with an Activity context.
		this.context = context;
	}
	
	@Override
	public Cursor swapCursor(Cursor c) {
		// Updating the field before delegating makes getCount and getView switch to the new cursor
		// together with the base adapter; a null cursor makes getCount report zero rows.
		cursor = c;
		return super.swapCursor(c);
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Guards against a missing or empty cursor before any row is read.
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}

		// Because from and to are empty, the base call inflates a new notice_item when convertView
		// is null and otherwise hands back convertView, so the holder lookup below matches the
		// returned view.
		View view = super.getView(position, convertView, parent);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			holder.notice_title = (TextView) view
					.findViewById(R.id.notice_title);
			holder.notice_time = (TextView) view.findViewById(R.id.notice_time);
			holder.notice_text = (TextView) view.findViewById(R.id.notice_text);
			holder.notice_id = (TextView) view.findViewById(R.id.notice_id);
			holder.notice_image = (ImageView) view
					.findViewById(R.id.notice_image);
			holder.notice_rl = (RelativeLayout) view
					.findViewById(R.id.notice_rl);
			holder.notice_rl_tv = (TextView) view
					.findViewById(R.id.notice_rl_tv);
			holder.notice_ll = (LinearLayout) view.findViewById(R.id.notice_ll);
			holder.notice_image_tv = (TextView) view
					.findViewById(R.id.notice_image_tv);
			holder.notice_image_rl = (RelativeLayout) view
					.findViewById(R.id.notice_image_rl);
			holder.notice_line = view.findViewById(R.id.notice_line);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both are reset because a recycled view may still have them hidden from an earlier row
		// that had an image.
		holder.notice_line.setVisibility(View.VISIBLE);
		holder.notice_text.setVisibility(View.VISIBLE);
		//返回指定游标位置的值
		long lastTime;
		// The date header shows when this row's day differs from the previous row's; row 0 is
		// compared against time 0, so it gets a header unless its own day equals that of time 0.
		// For example, if rows 4 and 5 were created on the same day, row 5 hides its header, while
		// row 6 from the next day shows one. createtime is stored as text, and a non-numeric value
		// makes Long.parseLong throw.
		if (position == 0) {
			lastTime = 0;
		} else {
			cursor.moveToPosition(position - 1);
			lastTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("createtime")));
		}
		// Must follow the read of the previous row, since every column below is taken from the
		// cursor's current position.
		cursor.moveToPosition(position);
		final String title = cursor.getString(cursor.getColumnIndex("title"));
		String content = cursor.getString(cursor.getColumnIndex("content"));
		final String id = cursor.getString(cursor.getColumnIndex("id"));
		final String webPath = cursor.getString(cursor.getColumnIndex("url"));
		final String webData = cursor.getString(cursor.getColumnIndex("htmlcontent"));
		holder.notice_title.setText(title);
		long timeLong = Long.parseLong(cursor.getString(cursor.getColumnIndex("createtime")));
		if (TimeUtil.getDate2(lastTime).equals(TimeUtil.getDate2(timeLong))) {
			holder.notice_rl.setVisibility(View.GONE);
		} else {
			holder.notice_rl.setVisibility(View.VISIBLE);
			holder.notice_rl_tv.setText(TimeUtil.getDate2(timeLong));
		}
		holder.notice_time.setText(TimeUtil.getHourAndMin2(timeLong));
		// The listener is reassigned on every bind, replacing the one a recycled view carried. In
		// order of priority: non-empty content opens the detail screen by id; otherwise a url
		// opens WebActivity in Path mode; otherwise any htmlcontent other than the text null opens
		// it in Data mode; otherwise a placeholder is shown and the detail screen still opens by
		// id.
		if (content != null && !"".equals(content)) {
			holder.notice_text.setText(content);
			holder.notice_text.setTextColor(context.getResources().getColor(R.color.text_color));
			holder.notice_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							NoticeDetailActivity.class);
					intent.putExtra("id", id);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		} else if (webPath != null && !"".equals(webPath)) {
			holder.notice_text.setText("[网页链接]");
			holder.notice_text.setTextColor(context.getResources().getColor(R.color.gray));
			holder.notice_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(context, WebActivity.class);
					it.putExtra("path", webPath);
					it.putExtra("type", "Path");
					it.putExtra("title", title);
					context.startActivity(it);
					((Activity) context).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		} else if(webData != null && !"".equals(webData) && !"null".equals(webData)){
			holder.notice_text.setText("[网页链接]");
			holder.notice_text.setTextColor(context.getResources().getColor(R.color.gray));
			holder.notice_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(context, WebActivity.class);
					it.putExtra("path", webData);
					it.putExtra("type", "Data");
					it.putExtra("title", title);
					context.startActivity(it);
					((Activity) context).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}else {
			holder.notice_text.setText("暂无内容");
			holder.notice_text.setTextColor(context.getResources().getColor(R.color.gray));
			holder.notice_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							NoticeDetailActivity.class);
					intent.putExtra("id", id);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}
		holder.notice_id.setText(id);
		// A non-empty image value other than the text null switches the row to its image layout:
		// the separate text line and divider are hidden, and the content, if any, moves to the
		// caption under the image.
		String url = cursor.getString(cursor.getColumnIndex("image"));
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			holder.notice_image_rl.setVisibility(View.VISIBLE);
			holder.notice_line.setVisibility(View.GONE);
			holder.notice_text.setVisibility(View.GONE);
			if (content != null && !"".equals(content)) {
				holder.notice_image_tv.setVisibility(View.VISIBLE);
				holder.notice_image_tv.setText(content);
			}else {
				holder.notice_image_tv.setVisibility(View.GONE);
			}
			// Loads into this row's ImageView through the shared ImageLoader, using the memory and
			// disk caching set in the constructor.
			imageLoader.displayImage(url, holder.notice_image, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
						}
					});
		} else {
			// Hidden so a recycled view does not keep a previous row's picture area.
			holder.notice_image_rl.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById; it is
	 * filled once, when a new view is inflated.
	 */
	private class ViewHolder {
		TextView notice_title = null;
		TextView notice_text = null;
		TextView notice_time = null;
		TextView notice_id = null;
		ImageView notice_image = null;
		RelativeLayout notice_rl;
		TextView notice_rl_tv;
		LinearLayout notice_ll = null;
		TextView notice_image_tv = null;
		RelativeLayout notice_image_rl = null;
		View notice_line = null;
	}
}
