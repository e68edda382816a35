/*
 * Grid adapter showing one square image for each entry of the given list. Each entry's imagePath
 * is joined to the server address and loaded by Universal Image Loader with caching and a failure
 * placeholder. The cell side length comes from the constructor.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 标签图片网格：每项 imagePath 为服务器上的相对路径，显示为 width x width 的方格
 */
public class TagImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Side length in pixels of each cell, applied as both width and height.
	 */
	private int width;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public TagImageAdapter(Context context, ArrayList<HashMap<String, String>> list, int width) {
		this.context = context;
		this.list = list;
		this.width = width;
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.card_photofail)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no stable id, so the position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_tag_image, parent, false);
			// The size is set only when a view is inflated; recycled views keep the size they were
			// given then.
			convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.tag_image_iv);
		// Example: imagePath "a/b.png" is loaded from "<server address>/a/b.png".
		String url = HttpDataManager.getInstance(context).getDomainServerAddr() + "/"
				+ list.get(position).get("imagePath");
		imageLoader.displayImage(url, image, options);
		return convertView;
	}
}
