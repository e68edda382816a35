/*
 * Renders a list of tag maps into item_tag rows, filling every field by hand because the
 * SimpleAdapter base is given no bindings. Each row shows the tag id and the time of day from
 * "tag_markdate". It also shows a date header whenever its date differs from the row above, so
 * equal dates group together only when they sit next to each other in the list. The row's text and
 * icon come from the JSON in "tag_content": a fixed icon for text and voice, and a remotely loaded
 * rounded thumbnail for images. The constructor builds the display options and sets up the shared
 * ImageLoader that getView uses.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签列表的适配器
 */
public class AllTagAdapter extends SimpleAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;



	public AllTagAdapter(Context context,
			ArrayList<HashMap<String, String>> list) {
		// Empty from/to arrays mean super only inflates or reuses the layout and binds nothing.
		super(context, list, R.layout.item_tag, new String[] {}, new int[] {});
		this.list = list;
		this.context=context;
		// Shows the tagging drawable while loading or for an empty URI and card_photofail on
		// failure. Images are cached in memory and on disk, corners are rounded with a 40dp radius
		// converted to pixels, and RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.tagging)
		.showImageForEmptyUri(R.drawable.tagging)
		.showImageOnFail(R.drawable.card_photofail)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 40)))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		imageLoader = ImageLoader.getInstance();
		// Initialises the process-wide ImageLoader with a default configuration built from this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (list != null) {
			itemView = super.getView(position, convertView, parent);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				viewHolder.item_tag_id = (TextView) itemView
						.findViewById(R.id.item_tag_id);
				viewHolder.item_tag_time = (TextView) itemView
						.findViewById(R.id.item_tag_time);
				viewHolder.item_tag_content = (TextView) itemView
						.findViewById(R.id.item_tag_content);
				viewHolder.item_tag_image = (ImageView) itemView
						.findViewById(R.id.item_tag_image);
				viewHolder.item_tag_rl = (RelativeLayout) itemView
						.findViewById(R.id.item_tag_rl);
				viewHolder.item_tag_rl_tv = (TextView) itemView
						.findViewById(R.id.item_tag_rl_tv);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			HashMap<String, String> item = list.get(position);
			viewHolder.item_tag_id.setText(item.get("tag_id"));
			// Parsed with Long.parseLong below, so a missing or non-numeric value throws
			// NumberFormatException.
			String time=item.get("tag_markdate");	
			// Show the date header only when the date differs from the previous item
			if(position==0){
				viewHolder.item_tag_rl.setVisibility(View.VISIBLE);
				viewHolder.item_tag_rl_tv.setText(TimeUtil.getDate2(Long.parseLong(time)));
			}else{
				// Compares the formatted date strings of the previous and current rows, so two
				// rows share a header exactly when getDate2 prints the same text for both.
				String mtime=list.get(position-1).get("tag_markdate");
				if(TimeUtil.getDate2(Long.parseLong(mtime)).equals(TimeUtil.getDate2(Long.parseLong(time)))){
				
					viewHolder.item_tag_rl.setVisibility(View.GONE);
				}else{
					viewHolder.item_tag_rl.setVisibility(View.VISIBLE);
					viewHolder.item_tag_rl_tv.setText(TimeUtil.getDate2(Long.parseLong(time)));
				}
			}
			// The time of day comes from the same timestamp that drives the header.
			viewHolder.item_tag_time.setText(TimeUtil.getHourAndMin2(Long
					.parseLong(time)));
			String content=item.get("tag_content");
			// A recycled ImageView may still have a load pending for an earlier row; cancelling it
			// stops that image from landing in this row.
			imageLoader.cancelDisplayTask(viewHolder.item_tag_image);
			// tag_content is expected to be JSON whose "type" is Plain, Image or Voice. Content
			// that is not JSON, or lacks a key, falls to the catch.
			try {
				JSONObject jsonObject=new JSONObject(content);
				String type=jsonObject.getString("type");
				if("Plain".equals(type)){
					String textvalue=jsonObject.getString("textValue");
					viewHolder.item_tag_content.setText(textvalue);
					viewHolder.item_tag_image.setVisibility(View.VISIBLE);
					viewHolder.item_tag_image.setImageResource(R.drawable.tag_text);
				}else if("Image".equals(type)){
					String textvalue=jsonObject.getString("textValue");
					viewHolder.item_tag_content.setText(textvalue);

					viewHolder.item_tag_image.setVisibility(View.VISIBLE);
					// imgPaths is re-parsed from its string form and only the first path is used,
					// joined to the server address with a "/". An empty array makes get(0) throw
					// JSONException, which sends the row to the catch.
					JSONArray jsonArray=new JSONArray(jsonObject.get("imgPaths").toString());
					String ImageUrl=jsonArray.get(0).toString();
					HttpDataManager dataManager=HttpDataManager.getInstance(context);
					 ImageUrl=dataManager.getDomainServerAddr()+"/"+ImageUrl;
					// All of the loading and progress callbacks are empty, so display is left
					// entirely to the options.
					imageLoader.displayImage(ImageUrl,viewHolder.item_tag_image, options,	new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							
								}
							}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {

						}
					});
					
				}else if("Voice".equals(type)){
					// Voice tags carry no text to show, so a fixed label and the voice icon stand
					// in.
					viewHolder.item_tag_content.setText("[语音备忘]");
					viewHolder.item_tag_image.setVisibility(View.VISIBLE);
					viewHolder.item_tag_image.setImageResource(R.drawable.tag_voice);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The raw content string is shown as text with the text icon, the same look as a
				// Plain tag.
				viewHolder.item_tag_content.setText(content);
				viewHolder.item_tag_image.setVisibility(View.VISIBLE);
				viewHolder.item_tag_image.setImageResource(R.drawable.tag_text);
			}	
		}
		return itemView;
	}
	/**
	 * Holds the row's views, found once and kept as the row's tag so that recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		/** * 标记ID */
		TextView item_tag_id;

		/** * 标记内容 */
		TextView item_tag_content;

		/** * 标记时间 */
		TextView item_tag_time;
		
		TextView item_tag_rl_tv;

		ImageView item_tag_image;
		RelativeLayout item_tag_rl;

	}
}
