/*
 * Binds a list of tag records, each a map holding tag_id, tag_markdate and tag_content, to
 * item_tag rows grouped under month headers. The constructor sets up rounded image display options
 * and the shared ImageLoader. getView reuses a holder from the view tag and compares this row's
 * month with the previous row's to show or hide the header. It then parses tag_content as JSON to
 * show text, an image loaded from the server, or a voice marker, and falls back to the raw text
 * when parsing fails.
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

public class TagAdapter extends SimpleAdapter {
	//定义泛型集合list
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * 用于将数据绑定到ListView上
	 * @param context
	 * @param list
	 */
	public TagAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		super(context, list, R.layout.item_tag, new String[] {}, new int[] {});
		this.list = list;
		this.context = context;
		// Rows show the tagging drawable while an image loads or when its URI is empty, and
		// card_photofail on error; images are drawn with 40dp rounded corners, converted to pixels
		// for the screen density.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tagging)
				.showImageForEmptyUri(R.drawable.tagging)
				.showImageOnFail(R.drawable.card_photofail)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 40.0F)))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (list == null) {
			return null;
		}

		// With empty from and to, the base SimpleAdapter only inflates item_tag or hands back
		// convertView; every field below is bound by hand.
		View view = super.getView(position, convertView, parent);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			holder.item_tag_id = (TextView) view.findViewById(R.id.item_tag_id);
			holder.item_tag_time = (TextView) view.findViewById(R.id.item_tag_time);
			holder.item_tag_content = (TextView) view.findViewById(R.id.item_tag_content);
			holder.item_tag_image = (ImageView) view.findViewById(R.id.item_tag_image);
			holder.item_tag_rl = (RelativeLayout) view.findViewById(R.id.item_tag_rl);
			holder.item_tag_rl_tv = (TextView) view.findViewById(R.id.item_tag_rl_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> hashMap = list.get(position);
		holder.item_tag_id.setText(hashMap.get("tag_id"));
		String time = hashMap.get("tag_markdate");
		// The first row always shows its month header; later rows show it only when their month
		// differs from the previous row's. For example, marks dated March, March and April show
		// headers on rows 0 and 2 only. tag_markdate must be a numeric time, or Long.parseLong
		// throws.
		if (position == 0) {
			holder.item_tag_rl.setVisibility(View.VISIBLE);
			holder.item_tag_rl_tv.setText(TimeUtil.getMonth(Long.parseLong(time)));
		}else {
			//如果Position不为零，即当前不是第一个，则拿到前一个标签的时间
			String mtime = list.get(position - 1).get("tag_markdate");
			if (TimeUtil.getMonth(Long.parseLong(mtime)).equals(TimeUtil.getMonth(Long.parseLong(time)))) {
				holder.item_tag_rl.setVisibility(View.GONE);
			}else {
				holder.item_tag_rl.setVisibility(View.VISIBLE);
				holder.item_tag_rl_tv.setText(TimeUtil.getMonth(Long.parseLong(time)));
			}
		}
		holder.item_tag_time.setText(TimeUtil.getDateAndTime(Long.parseLong(time)));
		String content = hashMap.get("tag_content");
		// Cancels any image load still pending for this recycled ImageView, so it cannot overwrite
		// the icon or image set for this row.
		imageLoader.cancelDisplayTask(holder.item_tag_image);
		try {
			// The JSON type field picks the display: Plain shows textValue with the text icon,
			// Image shows textValue with the first entry of imgPaths, and Voice shows a fixed
			// voice label with its icon.
			JSONObject jsonObject = new JSONObject(content);
			String type = jsonObject.getString("type");
			if ("Plain".equals(type)) {
				String text = jsonObject.getString("textValue");
				holder.item_tag_content.setText(text);
				holder.item_tag_image.setVisibility(View.VISIBLE);
				holder.item_tag_image.setImageResource(R.drawable.tag_text);
			}else if ("Image".equals(type)) {
				String text = jsonObject.getString("textValue");
				holder.item_tag_content.setText(text);
				holder.item_tag_image.setVisibility(View.VISIBLE);
				// imgPaths is parsed again from its string form; an empty array makes get(0) throw
				// JSONException, which lands in the fallback below.
				JSONArray array = new JSONArray(jsonObject.get("imgPaths").toString());
				String path = array.get(0).toString();
				//path为相对路径，需拼接域名服务器地址
				String url = HttpDataManager.getInstance(context).getDomainServerAddr() + "/" + path;
				
				imageLoader.displayImage(url, holder.item_tag_image, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						
					}
				});
			}else if ("Voice".equals(type)) {
				holder.item_tag_content.setText("[语音备忘]");
				holder.item_tag_image.setVisibility(View.VISIBLE);
				holder.item_tag_image.setImageResource(R.drawable.tag_voice);
			}
		} catch (JSONException e) {
			// Content that is not JSON, or lacks type or textValue, is shown as raw text with the
			// text icon.
			e.printStackTrace();
			holder.item_tag_content.setText(content);
			holder.item_tag_image.setVisibility(View.VISIBLE);
			holder.item_tag_image.setImageResource(R.drawable.tag_text);
		}

		return view;
	}

	/**
	 * Holds the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView item_tag_id;
		TextView item_tag_time;
		TextView item_tag_content;
		ImageView item_tag_image;
		RelativeLayout item_tag_rl;
		TextView item_tag_rl_tv;
	}
}
