/*
 * Backs a friend picker that uses the same row layout as the other pickers but never shows
 * headers. getView fills every field itself: the name and phone, a round-cornered avatar fetched
 * by Universal Image Loader from a URL built on the phone number, and a check mark from the
 * isChecked entry. Department rows get a group chat icon and no phone. The caller owns chooseData;
 * notifyDataSetChanged(list) swaps the reference, and getCount and getView follow it.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class ChooseFriendsAdapter extends SimpleAdapter {
	/**
	 * Row key whose value "1" shows check_on; anything else, or no entry, shows check_off.
	 */
	public static final String ISCHECKED = "isChecked";
	private List<HashMap<String, String>> chooseData;
	private Context context;
	private ImageLoader imageLoader;
    private DisplayImageOptions options;

	public ChooseFriendsAdapter(Context context,
			List<HashMap<String, String>> chooseData) {
		// Empty from/to arrays mean SimpleAdapter binds nothing, so getView sets every field
		// itself.
		super(context, chooseData, R.layout.choose_card_item, new String[] {},
				new int[] {});
		this.chooseData = chooseData;
		this.context = context;
        // person_icon is the placeholder while loading, for an empty URI and on failure. Images
        // are cached in memory and on disk, decoded as RGB_565 and drawn with 20 dp rounded
        // corners.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.person_icon)
                .showImageForEmptyUri(R.drawable.person_icon)
                .showImageOnFail(R.drawable.person_icon).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 20))).build();
        // Shared library singleton; init runs against it every time an adapter is constructed.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

    /**
     * A null observer is dropped rather than passed up to the superclass.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

	/**
	 * Only the reference is swapped. getCount and getView read chooseData, so they follow the new
	 * list.
	 */
	public void notifyDataSetChanged(List<HashMap<String, String>> chooseData) {
		this.chooseData = chooseData;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chooseData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final HashMap<String, String> data = chooseData.get(position);
		// A recycled row brings its ViewHolder in its tag; a new row is inflated and its child
		// views are looked up once.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.choose_card_item, parent, false);

		if (convertView == null) {
			holder = new ViewHolder();
			holder.ccInfo = (RelativeLayout) view.findViewById(R.id.cc_info);
            holder.groupView = (TextView) view.findViewById(R.id.cc_group_tv);
			holder.ccIcon_iv = (ImageView) view.findViewById(R.id.ccIcon_iv);
			holder.ccCheck_iv = (ImageView) view.findViewById(R.id.ccCheck_iv);
			holder.ccName_tv = (TextView) view.findViewById(R.id.ccName_tv);
			holder.ccPhone_tv = (TextView) view.findViewById(R.id.ccPhone_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ccName_tv.setText(data.get("name"));
		holder.ccPhone_tv.setText(data.get("phoneNum"));
        // Resets state a recycled view may carry: the info block is shown and the header is always
        // hidden.
        holder.ccInfo.setVisibility(View.VISIBLE);
        holder.groupView.setVisibility(View.GONE);
        
		if ("1".equals(data.get("isdept"))) {
			holder.ccPhone_tv.setVisibility(View.GONE);
			// Cancels any avatar load still pending on this recycled ImageView so a late result
			// cannot replace the group chat icon.
			imageLoader.cancelDisplayTask(holder.ccIcon_iv);
			holder.ccIcon_iv.setImageResource(R.drawable.groupchatb);
		} else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            // The name is capped at 40% of the display width, for example 432 px on a screen 1080
            // px wide.
            holder.ccName_tv.setMaxWidth((int) (width * 0.4));
			// Spaces are removed from the shown phone text only; the URL below is built from the
			// raw phoneNum value.
			holder.ccPhone_tv.setText(holder.ccPhone_tv.getText().toString().replaceAll(" ",""));
			holder.ccPhone_tv.setVisibility(View.VISIBLE);
			// Reset to the placeholder so the previous row's avatar is not shown while this one
			// loads.
			holder.ccIcon_iv.setImageResource(R.drawable.person_icon);
            String mphone = data.get("phoneNum");
            String url = HttpDataManager.getInstance(context).getDomainServerAddr() + "/ifeilu/image/appUserImg/" + mphone + ".png";
            imageLoader.displayImage(url, holder.ccIcon_iv, options, new SimpleImageLoadingListener() {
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
		}
		String isChecked = data.get(ISCHECKED);
		if ("1".equals(isChecked)) {
			holder.ccCheck_iv.setImageResource(R.drawable.check_on);
		} else {
			holder.ccCheck_iv.setImageResource(R.drawable.check_off);
		}
		// 点击效果
        view.setBackgroundResource(R.drawable.list_selected_bg);

		return view;
	}

	/**
	 * Child views cached once per row view and reused whenever that view is recycled.
	 */
	private class ViewHolder{
		RelativeLayout ccInfo = null;
        TextView groupView = null;
		ImageView ccIcon_iv = null;
		TextView ccName_tv = null;
		TextView ccPhone_tv = null;
		ImageView ccCheck_iv  = null;
	}
}
