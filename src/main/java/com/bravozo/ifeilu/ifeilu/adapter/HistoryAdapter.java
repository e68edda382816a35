package com.bravozo.ifeilu.ifeilu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.TimeUtil;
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

/**
 * Chat history list with one row per friend or group conversation. Each row shows the last
 * message, time and unread badge, and friend rows also get an avatar from the server.
 */
public class HistoryAdapter extends SimpleAdapter {
    private Context context;
    private List<HashMap<String, String>> historyList;
    private Handler handler;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @SuppressLint("HandlerLeak")
    public HistoryAdapter(Context context, List<HashMap<String, String>> data) {
        super(context, data, R.layout.history_item, new String[]{}, new int[]{});
        this.context = context;
        this.historyList = data;

        // Only a failure image is set, so nothing is shown while loading or for an empty URI.
        // EXACTLY_STRETCHED may scale the bitmap up to the view size. Corners use a 25 dp radius
        // converted to pixels.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.person_icon).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 25)))
                .build();

        // This is the shared ImageLoader; only the first init in the process takes effect.
        this.imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration
                .createDefault(context);
        this.imageLoader.init(config);

        // Handler() binds to the looper of the constructing thread, so the adapter must be built
        // on a thread with a Looper. notifyDataSetChanged then always runs on that thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                getCount();
                notifyDataSetChanged();
                super.handleMessage(msg);
            }
        };
    }

    /**
     * The list reference is replaced at once on the calling thread; the change notice follows
     * later through the handler.
     */
    public void refresh(List<HashMap<String, String>> data) {
        this.historyList = data;
        handler.sendMessage(new Message());
    }

    public int getCount() {
        return historyList == null ? 0 : historyList.size();
    }

    private class ViewHolder {
        TextView history_name = null;
        TextView history_info = null;
        TextView history_type = null;
        TextView history_JID = null;
        TextView history_time = null;
        ImageView history_logo = null;
        TextView history_magnum = null;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (historyList == null || historyList.size() == 0) {
            // 没有数据时,返回空View
            return view;
        } else {
            view = super.getView(position, convertView, parent);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.history_name = (TextView) view.findViewById(R.id.history_name);
                holder.history_info = (TextView) view.findViewById(R.id.history_info);
                holder.history_type = (TextView) view.findViewById(R.id.history_type);
                holder.history_JID = (TextView) view.findViewById(R.id.history_JID);
                holder.history_time = (TextView) view.findViewById(R.id.history_time);
                holder.history_logo = (ImageView) view
                        .findViewById(R.id.history_logo);
                holder.history_magnum = (TextView) view.findViewById(R.id.history_magnum);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // last_chattime must be present and numeric. A null value fails on toString and
            // non-numeric text fails in parseLong.
            long time = Long.parseLong(historyList.get(position).get("last_chattime").toString());
            holder.history_time.setText(TimeUtil.getDateOrTime(time));
            // The unread badge shows the friend_msg text for any value other than null or "0".
            if (!"0".equals(historyList.get(position).get("friend_msg"))
                    && historyList.get(position).get("friend_msg") != null) {
                holder.history_magnum.setVisibility(View.VISIBLE);
                holder.history_magnum.setText(historyList.get(position)
                        .get("friend_msg"));
            } else {
                holder.history_magnum.setVisibility(View.GONE);
            }
            // user_type and friend_jid are kept in hidden views and are not displayed.
            holder.history_type.setText(historyList.get(position).get(
                    "user_type"));
            holder.history_type.setVisibility(View.GONE);
            holder.history_JID.setText(historyList.get(position).get(
                    "friend_jid"));
            holder.history_JID.setVisibility(View.GONE);
            // Any user_type other than "friend" is treated as a group chat, which gets the fixed
            // groupchatb icon and the "groupchat" last message.
            if ("friend".equals(historyList.get(position).get("user_type"))) {
                holder.history_name.setText(historyList.get(position).get(
                        "friend_name"));
                holder.history_info.setText(DataBaseDataManager.getInstance(context).
                        getLastChatByOneToOne(IfeiluPreference.getInstance(context).getCurrentUser(),
                                historyList.get(position).get("friend_jid"), "chat"));

                // JID 前11位为手机号
                String mphone = historyList.get(position).get(
                        "friend_jid").substring(0, 11);
                // mphone is the first 11 characters of friend_jid, so friend_jid must be non-null
                // and at least that long, or substring throws before this line.
                String userIconUrl = HttpDataManager.getInstance(context).getDomainServerAddr()
                        + "/" + "ifeilu/image/appUserImg/" + mphone + ".png";

                // The listeners do nothing; the only fallback image comes from options and applies
                // on failure.
                this.imageLoader.displayImage(userIconUrl,
                        holder.history_logo, this.options,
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

            } else {
                this.imageLoader.cancelDisplayTask(holder.history_logo);
                holder.history_logo.setImageResource(R.drawable.groupchatb);
                holder.history_name.setText(historyList.get(position).get("friend_name"));
                holder.history_info.setText(DataBaseDataManager.getInstance(context).
                        getLastChatByOneToOne(IfeiluPreference.getInstance(context).getCurrentUser(),
                                historyList.get(position).get("friend_jid"), "groupchat"));
            }
        }


        return view;
    }

}
