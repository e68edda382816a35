/*
 * Binds contact-card rows from a database cursor into a list, one row per card. The base
 * SimpleCursorAdapter first copies the mapped columns into each row's views. getView then reads
 * those bound views and further cursor columns to style the row. A row is styled either as a
 * department or as a person with a clickable phone number and a remote avatar. When isComm is
 * true, a company-name header appears above each row whose cId differs from the previous row's.
 * The cursor is kept in both this class and the base adapter, so replacements go through the
 * two-argument swapCursor.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class CardListAdapter extends SimpleCursorAdapter {

	private Context context;
	/**
	 * getCount and getView read this field, not the base adapter's cursor, so it must stay the
	 * same object the base adapter binds from.
	 */
	private Cursor cardData;
	/**
	 * When true, rows can show a company header; when false, every header is hidden.
	 */
	private Boolean isComm;
	private DataBaseDataManager dataBaseDataManager;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private IfeiluPreference mPreference; // Preference 管理

	/**
	 * Caches the row's child views and is stored as the row tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		RelativeLayout cardInfo = null;
		TextView groupView = null;
		TextView cardIsDept = null;
		ImageView cardIcon = null;
		TextView cardName = null;
		TextView cardPost = null;
		TextView cardPhone = null;
		ImageView listIcon = null;
	}
	
	
	
	public CardListAdapter(Context context, Cursor cardData, Boolean isComm) {
		
		// Maps seven cursor columns to views in card_item by array position; flag 0 registers no
		// content observer, so data changes only appear after a swap.
		super(context, R.layout.card_item, cardData, new String[] { "id",
				"isDept", "name", "post",
				"lv", "rv", "key" },
				new int[] { R.id.card_id, R.id.card_isDept, R.id.card_name, R.id.card_post,
						R.id.card_lv, R.id.card_rv, R.id.card_item_key }, 0);
		this.context = context;
		this.cardData = cardData;
		this.isComm = isComm;
		this.dataBaseDataManager = DataBaseDataManager.getInstance(this.context);
		
        /** 头像 **/
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.person_icon)
				.showImageForEmptyUri(R.drawable.person_icon)
				.showImageOnFail(R.drawable.person_icon).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context,20)))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with default settings before any
		// displayImage call.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		
	}

	/**
	 * Updates isComm and the local cursor together with the base cursor, so header logic and row
	 * count follow the new data.
	 */
	public Cursor swapCursor(Cursor cursor, Boolean isComm){
		this.isComm = isComm;
		this.cardData = cursor;
		
		return super.swapCursor(cursor);
	}
	
	@Override
	public int getCount() {
		// A null cursor yields zero rows instead of throwing.
		if (cardData != null) {
			return cardData.getCount();
		} else {
			return 0;
		}
		
	}

	@SuppressWarnings("deprecation")
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = null;
		
		// On an empty cursor moveToFirst fails, nothing is built and null is returned.
		if(cardData != null && cardData.moveToFirst()){
			
			// The base call moves the cursor to this position and binds the mapped columns, so
			// cardIsDept and cardPost hold this row's text before being read below.
			rowView = super.getView(position, convertView, parent);
			ViewHolder holder;
			String ID = "";
			
			if (convertView == null) {
				holder = new ViewHolder();
				holder.cardInfo = (RelativeLayout)rowView.findViewById(R.id.card_info);
				holder.groupView = (TextView) rowView.findViewById(R.id.card_group_tv);
				holder.cardIsDept = (TextView)rowView.findViewById(R.id.card_isDept);
				holder.cardIcon = (ImageView)rowView.findViewById(R.id.card_icon);
				holder.cardName = (TextView)rowView.findViewById(R.id.card_name);
				holder.cardPost = (TextView)rowView.findViewById(R.id.card_post);
				holder.cardPhone = (TextView)rowView.findViewById(R.id.card_phone);
				holder.listIcon = (ImageView) rowView.findViewById(R.id.list_icon);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Reads the previous row's cId for the header check; at position 0 ID stays empty, so
			// the first row gets a header when isComm is set unless its own cId is empty.
			if (position != 0) {
				cardData.moveToPosition(position-1);
				ID = cardData.getString(cardData.getColumnIndex("cId"));
			}
			// Moves back to the current row; every column read below depends on this step.
			cardData.moveToPosition(position);
			
			holder.cardInfo.setVisibility(View.VISIBLE);
			
			final String cid = cardData.getString(cardData.getColumnIndex("cId"));
			final String key = cardData.getString(cardData.getColumnIndex("key"));
			
			// Clears any click listener left on a recycled header view.
			holder.groupView.setOnClickListener(null);
			if (isComm && (!ID.equals(cid))) {  //判断是显示公司还是个人， true显示企业
				String name = dataBaseDataManager.getCompanyNameByID(
						cardData.getString(cardData.getColumnIndex("cId")), 
						IfeiluPreference.getInstance(context).getCurrentUser(), key);
				holder.groupView.setText(name);
				holder.groupView.setVisibility(View.VISIBLE);
				
			}else {
				holder.groupView.setVisibility(View.GONE);
			}
			
			//获取企业电话默认设置的默认返回项
			mPreference = IfeiluPreference.getInstance(context);
			 String comset = mPreference.getUserCompanyDefaultNumField(mPreference.getCurrentUser(), 
					 cardData.getString(cardData.getColumnIndex("cId")),key);
			 // A stored text "null" counts as no preference.
			 if("null".equals(comset)){
				 comset = "";
			 }
			// comset names a cursor column; for example "phone1" takes the number from that
			// column, while an empty or unknown name gives -1 and a null phoneNum.
			int comsetIndex = TextUtils.isEmpty(comset) ? -1 : cardData.getColumnIndex(comset);
			final String phoneNum = comsetIndex >= 0 ? cardData.getString(comsetIndex) : null;
			final String phone1 = cardData.getString(cardData.getColumnIndex("phone1"));
			final String isOpenfire = cardData.getString(cardData.getColumnIndex("openfireState"));
			final String name = cardData.getString(cardData.getColumnIndex("name"));
			final String ccisip = cardData.getString(cardData.getColumnIndex("cyAcc"));
			
			System.out.println("-------------------------------" + ccisip);
			
			// Department status comes from the text the base adapter bound into card_isDept, where
			// "1" means a department.
			String isDept = holder.cardIsDept.getText().toString();
			
			if ("1".equals(isDept)) { //真为单位，假为个人
				holder.cardName.setTextSize(18);
				int width = ((WindowManager) context.getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
				// Department names may use 80% of the screen width, e.g. 864 px on a 1080 px
				// display.
				holder.cardName.setMaxWidth((int) (width*0.8));
				// Cancels any pending avatar load on this recycled view so it cannot overwrite the
				// group icon.
				imageLoader.cancelDisplayTask(holder.cardIcon);
				holder.cardIcon.setImageResource(R.drawable.group_icon);
				holder.cardPost.setVisibility(View.GONE);
				holder.cardPhone.setVisibility(View.GONE);
				holder.listIcon.setVisibility(View.GONE);
				
			}else{
				int width = ((WindowManager) context.getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
				// Person names are capped at 30% of the width, e.g. 324 px on a 1080 px display.
				holder.cardName.setMaxWidth((int) (width*0.3));
				holder.cardName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.card_name_person_text_size));
				
				holder.cardIcon.setImageResource(R.drawable.person_icon);
				String post = holder.cardPost.getText().toString();
				
				if (!TextUtils.isEmpty(post) && !"null".equals(post)) {
					holder.cardPost.setVisibility(View.VISIBLE);
				}else {
					holder.cardPost.setVisibility(View.GONE);
				}
				// A number is shown only when the preferred column exists and is neither empty nor
				// the text "null".
				if (!TextUtils.isEmpty(phoneNum) && !"null".equals(phoneNum)&& phoneNum != null) {
					holder.cardPhone.setText(phoneNum);
					//判断是否是自己，是自己则不添加事件
					if (!phone1.equals(IfeiluPreference.getInstance(context).getCurrentUser())) {
						
							// The listener captures this row's final values, so a click on a
							// recycled view uses the data from its latest bind.
							holder.cardPhone.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									PhoneUtil.showPhoneDialog(context, phoneNum, cid, isOpenfire, name, phone1,key,ccisip);
								}

							});

					}else {
						holder.cardPhone.setOnClickListener(null);
					}
					
				}else{
					// Clears both text and listener so a recycled row keeps no earlier number or
					// click action.
					String phone = "";
					holder.cardPhone.setText(phone);
					holder.cardPhone.setOnClickListener(null);
				}
				holder.cardPhone.setVisibility(View.VISIBLE);
				holder.listIcon.setVisibility(View.VISIBLE);
				
				
				//显示出名片头像
				String mphone = cardData.getString(cardData.getColumnIndex("phone1"));
				// The avatar URL is the server domain plus a fixed path and the card's phone1
				// value with ".png"; loading, empty URI and failure all show person_icon through
				// options.
				String url = HttpDataManager.getInstance(context).getDomainServerAddr() + "/" 
						+ "ifeilu/image/appUserImg/" + mphone + ".png";
				
				// The loading and progress callbacks are empty, so display relies on options
				// alone.
				imageLoader.displayImage(url, holder.cardIcon, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current,
							int total) {
					}
				});
				
			}
		}
		// Is null when the cursor was null or empty.
		return rowView;
	}
}
