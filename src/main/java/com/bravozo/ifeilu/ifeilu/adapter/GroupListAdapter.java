/*
 * Lists group members as cards built from maps of strings, filling in the name, the phone number
 * and a rounded avatar for each row. The constructor fixes the image display options and
 * initialises the ImageLoader singleton, and getView uses both to load every row's avatar from the
 * domain server, keyed by the member's phone number. Tapping a shown phone number opens a bottom
 * dialog that can dial, send a message or close. The hasDetail flag, fixed at construction,
 * decides whether each row's list icon stays visible.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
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

public class GroupListAdapter extends SimpleAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private List<HashMap<String, String>> groupList;
    private Boolean hasDetail;

    public GroupListAdapter(Context context, List<HashMap<String, String>> data, Boolean hasDetail) {
        // The empty from/to arrays mean the superclass binds nothing, so getView fills every field
        // itself.
        super(context, data, R.layout.card_item, new String[]{}, new int[]{});
        this.context = context;
        this.groupList = data;
        this.hasDetail = hasDetail;

        // Loading, an empty URI and a load error all show person_icon. Loaded images are cached in
        // memory and on disk, decoded as RGB_565, and drawn with corners rounded by a 20dp radius
        // converted to pixels for this screen's density.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.person_icon)
                .showImageForEmptyUri(R.drawable.person_icon)
                .showImageOnFail(R.drawable.person_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 20)))
                .build();

        // ImageLoader is a process-wide singleton, and init is called with the default
        // configuration each time a new adapter is built.
        this.imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        this.imageLoader.init(config);
    }

    public int getCount() {
        return groupList == null ? 0 : groupList.size();
    }

    private class ViewHolder {
        ImageView cardIcon = null;
        TextView cardName = null;
        TextView cardPost = null;
        TextView cardPhone = null;
        ImageView list_icon = null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (groupList == null || groupList.size() == 0) {
            // 没有数据时,返回空View
            return view;
        } else {
            view = super.getView(position, convertView, parent);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.cardName = (TextView) view.findViewById(R.id.card_name);
                holder.cardIcon = (ImageView) view.findViewById(R.id.card_icon);
                holder.cardPhone = (TextView) view.findViewById(R.id.card_phone);
                holder.cardPost = (TextView) view.findViewById(R.id.card_post);
                holder.list_icon = (ImageView) view.findViewById(R.id.list_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The post tag value is written, but the view is hidden on every row.
            holder.cardPost.setText(groupList.get(position).get("groupmember_csoporttagId"));
            holder.cardPost.setVisibility(View.GONE);

            holder.cardName.setText(groupList.get(position).get("groupmember_name"));
            // This only hides the icon. Because hasDetail never changes after construction, no
            // branch needs to make it visible again.
            if (!hasDetail) {
                holder.list_icon.setVisibility(View.GONE);
            }
            final String phoneNum = groupList.get(position).get("groupmember_phone1");
            // A missing key and the literal text "null" both hide the phone view. A visible phone
            // gets a fresh click listener on every bind, which replaces the listener left from the
            // row this view showed before.
            if (phoneNum == null || "null".equals(phoneNum)) {
                holder.cardPhone.setVisibility(View.GONE);
            } else {
                holder.cardPhone.setVisibility(View.VISIBLE);
                holder.cardPhone.setText(phoneNum);
                holder.cardPhone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        final MyDialog.Builder builder = new MyDialog.Builder(context);
                        // 设置UI参数
                        MyDialog.buttonMinWidth = 300;
                        MyDialog.buttonMinHeight = 50;
                        // The first two buttons dial or message phoneNum and then dismiss the
                        // dialog. The third button passes a null listener.
                        builder.setTitle(phoneNum)
                                .addButton(R.string.card_phone_dialog_btn1,
                                        0, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                PhoneUtil.dialPhone(context, phoneNum);
                                                builder.dismiss();
                                            }
                                        })
                                .addButton(R.string.card_phone_dialog_btn2,
                                        0, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                PhoneUtil.sendMessage(context, phoneNum);
                                                builder.dismiss();
                                            }
                                        })
                                .addButton(R.string.card_phone_dialog_btn3,
                                        0, null)
                                .setDialogGravity(Gravity.BOTTOM,
                                        true, false).show();
                    }
                });
            }

            // The avatar path is built from the phone value; for example, phone 123 gives the
            // server address plus "/ifeilu/image/appUserImg/123.png". A null phone is concatenated
            // as the text "null".
            String mphone = groupList.get(position).get("groupmember_phone1");
            String userIconUrl = HttpDataManager.getInstance(context).getDomainServerAddr()
                    + "/ifeilu/image/appUserImg/"
                    + mphone + ".png";

            // Every row is bound with the same options, so a recycled view shows person_icon until
            // this row's image arrives.
            this.imageLoader.displayImage(userIconUrl, holder.cardIcon, this.options,
                    new SimpleImageLoadingListener() {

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


        return view;
    }

}
