/*
 * Binds the rows of a cursor into list items in one of two modes, chosen by isSearch: a call log
 * list or a search result list. In call log mode each row's name and number are matched against
 * stored cards or phone contacts. The match picks the label, the avatar, the call type icon and
 * the screen that a tap on the detail icon opens. In search mode the cursor holds count local
 * contact rows first, then company card rows, and headers mark the start of each block and each
 * change of company or key. Callers use the four-argument swapCursor so the kept cursor, mode,
 * count and search text change together.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.contact.ContactDetailActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.dao.CallLogDao;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Uses SimpleCursorAdapter only to inflate and recycle call_log_item views; getView fills every
 * field by hand.
 */
public class CallLogAdapter extends SimpleCursorAdapter {
    private Context context;
    /**
     * This is the same cursor the superclass holds, kept here so getItemViewType and getView can
     * move to any row, including the one before the current row.
     */
    private Cursor callLogCursor;
    /**
     * Unboxed at each check, so it must hold a non-null value before rows are shown.
     */
    private Boolean isSearch;
    /**
     * Text to highlight in each search result's number; read only in search mode.
     */
    private String searchText;
    /**
     * Current user read from preferences once and passed to every company name lookup.
     */
    private String phone;
    /**
     * Number of local contact rows at the head of a search cursor; rows from this index on are
     * company rows. Only swapCursor sets it, so until then it is 0 and every search row is treated
     * as a company row.
     */
    private int count;
    private DataBaseDataManager dataBaseDataManager;
    private HttpDataManager httpDataManager;
    private CallLogDao callLogDao;
    private ImageLoader imageLoader;
    /**
     * One set of display options shared by all avatar loads in this adapter.
     */
    private DisplayImageOptions options;

    public CallLogAdapter(Context context, Cursor date, Boolean isSearch, String searchText) {
        // The from and to arrays are empty, so the superclass binds no columns itself. Flags 0
        // registers no content observer, so new data arrives only through swapCursor.
        super(context, R.layout.call_log_item, date, new String[]{}, new int[]{}, 0);
        this.context = context;
        this.callLogCursor = date;
        this.isSearch = isSearch;
        this.searchText = searchText;
        this.phone = IfeiluPreference.getInstance(context).getCurrentUser();
        dataBaseDataManager = DataBaseDataManager.getInstance(context);
        httpDataManager = HttpDataManager.getInstance(context);
        callLogDao = CallLogDao.getInstance();

        // While loading, for an empty URL and on failure, avatars show the default person icon.
        // They are cached in memory and on disk, decoded as RGB_565, and drawn with corners
        // rounded by 20dp converted to pixels.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.person_icon)
                .showImageForEmptyUri(R.drawable.person_icon)
                .showImageOnFail(R.drawable.person_icon)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 20)))
                .build();
        imageLoader = ImageLoader.getInstance();
        // The loader is a shared singleton, initialized here with the default configuration before
        // any displayImage call from this adapter.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Sets the cursor, mode, local row count and search text together so the next bind reads one
     * consistent state. It then hands the cursor to the superclass and returns that call's result.
     */
    public Cursor swapCursor(Cursor c, Boolean isSearch, int count, String searchText) {
        this.callLogCursor = c;
        this.count = count;
        this.isSearch = isSearch;
        this.searchText = searchText;
        return super.swapCursor(c);
    }

    /**
     * Skips a null observer so the superclass never receives one; a non-null observer is removed
     * as usual.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }

    }

    /**
     * Four types, matching the values 0 to 3 from getItemViewType, so the list keeps a separate
     * pool of recycled views for each.
     */
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Classifies a row for recycling: every search row is 0, and a call log number containing "@"
     * is 3. A row with no usable name whose number has no stored card is 1, and any other row is
     * 2. This moves the shared cursor, so getView moves it again before reading.
     */
    public int getItemViewType(int position) {
        int itemType = 2;
        // 搜索
        if (isSearch) {
            itemType = 0;
        } else {
            callLogCursor.moveToPosition(position);
            String name = callLogCursor.getString(callLogCursor
                    .getColumnIndex("name"));
            String number = callLogCursor.getString(callLogCursor
                    .getColumnIndex("number"));
            if (number.contains("@")) {
                itemType = 3;
            } else {
                // A name stored as the text "null" counts as missing, like an empty one. Because
                // of the &&, the card lookup by number runs only for a missing name.
                if ((TextUtils.isEmpty(name) || "null".equals(name))
                        && !dataBaseDataManager.getphoneNumIsCard(number)) {
                    itemType = 1;
                }
            }
        }
        return itemType;
    }

    /**
     * The superclass inflates or reuses the item view, and this method then fills it from
     * callLogCursor. Any field that a branch changes is reset or set again on every call, because
     * a recycled view may still show an earlier row.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // moveToFirst skips binding when the cursor is empty and resets the position moved by
        // super.getView and getItemViewType. Each branch below moves to its own row before
        // reading.
        if (callLogCursor != null && callLogCursor.moveToFirst()) {
            final ViewHolder holder;

            // A null convertView means the superclass just inflated v. The holder is built once
            // and stored as its tag, and a reused view brings its holder back through that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.callLogName = (TextView) v.findViewById(R.id.call_log_name);
                holder.callLogNumber = (TextView) v
                        .findViewById(R.id.call_log_number);
                holder.callLogType = (ImageView) v
                        .findViewById(R.id.call_log_type);
                holder.callLogTime = (TextView) v.findViewById(R.id.call_log_time);
                holder.callLogToContact = (ImageView) v
                        .findViewById(R.id.call_log_to_contact);
                holder.call_group_tv = (TextView) v.findViewById(R.id.call_group_tv);
                holder.call_log_icon = (ImageView) v.findViewById(R.id.call_log_icon);
                holder.call_group_rl = (RelativeLayout) v.findViewById(R.id.call_group_rl);

                // The video and network call badges are plain views because only their visibility
                // changes.
                holder.call_log_video = v.findViewById(R.id.call_log_video);
                holder.call_log_voip = v.findViewById(R.id.call_log_voip);
                holder.video_name = (TextView) v.findViewById(R.id.video_name);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Resets the parts that only some branches set, so a reused view keeps no badge, video
            // account name or hidden header layout from an earlier row.
            holder.call_group_rl.setVisibility(View.VISIBLE);
            holder.call_log_video.setVisibility(View.GONE);
            holder.call_log_voip.setVisibility(View.GONE);
            holder.video_name.setText("");
            // Cancels any avatar load still bound to this icon, so an image requested for an
            // earlier row cannot appear after the view is reused.
            imageLoader.cancelDisplayTask(holder.call_log_icon);
            if (isSearch) {
                // 搜索
                holder.callLogType.setVisibility(View.GONE);
                holder.callLogTime.setVisibility(View.GONE);

                holder.call_log_icon.setImageResource(R.drawable.person_icon);
                String cid = "";
                String lastkey = "";
                holder.call_group_tv.setVisibility(View.GONE);
                // 返回个人数据
                if (position == 0) {
                    holder.call_group_tv.setVisibility(View.VISIBLE);
                    holder.call_group_tv.setText("个人");
                }
                String name;
                String number;
                final String contact_id;
                // Rows from count on are company cards, which use the card columns and open the
                // card detail screen.
                if (position >= count) {
                    // After the first company row, the previous row's cId and key are read so a
                    // header appears only when either changes. With count 3, for example, row 3
                    // always gets a header, and row 4 gets one only if its cId or key differs from
                    // row 3's.
                    if (position > count) {
                        callLogCursor.moveToPosition(position - 1);
                        cid = callLogCursor.getString(callLogCursor
                                .getColumnIndex("cId"));
                        lastkey = callLogCursor.getString(callLogCursor
                                .getColumnIndex("key"));
                    }
                    // Return to the current row after reading the previous one.
                    callLogCursor.moveToPosition(position);

                    holder.video_name.setText(callLogCursor.getString(callLogCursor
                            .getColumnIndex("cyAcc")));
                    // 返回公司数据
                    name = callLogCursor.getString(callLogCursor
                            .getColumnIndex("name"));
                    final String key = callLogCursor.getString(callLogCursor
                            .getColumnIndex("key"));

                    if (position == count
                            || !cid.equals(callLogCursor.getString(callLogCursor
                            .getColumnIndex("cId")))
                            || !key.equals(lastkey)) {
                        holder.call_group_tv.setVisibility(View.VISIBLE);
                        cid = callLogCursor.getString(callLogCursor
                                .getColumnIndex("cId"));
                        // Header text is the company name found by company id, current user and
                        // key.
                        holder.call_group_tv.setText(dataBaseDataManager
                                .getCompanyNameByID(cid, phone, key));
                    }
                    IfeiluPreference mPreference = IfeiluPreference
                            .getInstance(context);
                    // The column shown as the number is chosen per user, company and key in
                    // preferences, and a stored "null" is treated as no choice.
                    String comset = mPreference.getUserCompanyDefaultNumField(
                            mPreference.getCurrentUser(), callLogCursor
                                    .getString(callLogCursor
                                            .getColumnIndex("cId")), key);
                    if ("null".equals(comset)) {
                        comset = "";
                    }

                    // A field name not in the cursor, an empty one included, gives index -1, so
                    // the number is shown empty.
                    int numIndex = callLogCursor.getColumnIndex(comset);
                    number = numIndex == -1 ? "" : callLogCursor.getString(numIndex);
                    holder.call_log_icon.setImageResource(R.drawable.person_icon);
                    // Only rows whose isDept is "0" load a remote avatar; other rows show the
                    // group icon. The URL joins the server address, a fixed image path, the row's
                    // phone1 and ".png", so phone1 13800000000 ends the URL in 13800000000.png.
                    if ("0".equals(callLogCursor.getString(callLogCursor
                            .getColumnIndex("isDept")))) {
                        final String url = new StringBuilder(String.valueOf(httpDataManager
                                .getDomainServerAddr())).append(
                                "/ifeilu/image/appUserImg/").append(
                                callLogCursor.getString(callLogCursor
                                        .getColumnIndex("phone1")))
                                .append(".png").toString();
                        imageLoader.displayImage(url, holder.call_log_icon,
                                options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {

                                    }
                                }, new ImageLoadingProgressListener() {
                                    @Override
                                    public void onProgressUpdate(
                                            String imageUri, View view,
                                            int current, int total) {
                                    }
                                });
                    } else {
                        holder.call_log_icon.setImageResource(R.drawable.group_icon);
                    }
                    // The card id and key are held in finals so the listener opens this row's card
                    // even after the view is bound again later.
                    contact_id = callLogCursor.getString(callLogCursor
                            .getColumnIndex("id"));
                    holder.callLogToContact
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            PersonDetailActivity.class);
                                    intent.putExtra("id", contact_id);
                                    intent.putExtra("key", key);
                                    context.startActivity(intent);
                                    ((Activity) context).overridePendingTransition(
                                            R.anim.push_left_in,
                                            R.anim.push_left_out);
                                }
                            });
                    holder.callLogName.setText(name);
                } else {// 本地匹配
                    // Local contact rows read the phone_ columns and open the device contact
                    // screen by contact id.
                    callLogCursor.moveToPosition(position);
                    name = callLogCursor.getString(callLogCursor
                            .getColumnIndex("phone_name"));
                    number = callLogCursor.getString(callLogCursor
                            .getColumnIndex("phone_num"));
                    contact_id = callLogCursor.getString(callLogCursor
                            .getColumnIndex("phone_contactid"));
                    holder.callLogToContact
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            ContactDetailActivity.class);
                                    intent.putExtra("contact_id", contact_id);
                                    context.startActivity(intent);
                                    ((Activity) context).overridePendingTransition(
                                            R.anim.push_left_in,
                                            R.anim.push_left_out);
                                }
                            });
                    holder.callLogName.setText(name);
                }
                // A missing number or the text "null" becomes empty, so the substring search below
                // never runs on null.
                if ("null".equals(number) || number == null) {
                    number = "";
                }
                // Highlights the first match of the search text in the number. For example, number
                // 13800138000 and search 0013 give tStart 4 and tEnd 8, which colors characters 4
                // to 7. With no match the plain number is shown.
                int tStart = number.indexOf(searchText);
                if (tStart == -1) {
                    holder.callLogNumber.setText(number);
                } else {
                    int tEnd = tStart + searchText.length();
                    SpannableStringBuilder style = new SpannableStringBuilder(
                            number);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at
                    // either end of the match.
                    style.setSpan(
                            new ForegroundColorSpan(context.getResources()
                                    .getColor(R.color.title_bg_color)), tStart,
                            tEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.callLogNumber.setText(style);
                }
                holder.callLogNumber.setVisibility(View.VISIBLE);
            } else {
                // Call log rows read number, name, date and type from the current row, and
                // CallLogDao formats the date for display.
                callLogCursor.moveToPosition(position);
                // 显示数据
                final String number = callLogCursor.getString(callLogCursor
                        .getColumnIndex("number"));
                String name = callLogCursor.getString(callLogCursor
                        .getColumnIndex("name"));// 联系人姓名
                String datetime = callLogCursor.getString(callLogCursor
                        .getColumnIndex("date"));// 通话时间
                String type = callLogCursor.getString(callLogCursor
                        .getColumnIndex("type"));// 通话类型

                // Call log mode never shows group headers.
                holder.call_group_tv.setVisibility(View.GONE);
                holder.callLogType.setVisibility(View.VISIBLE);
                holder.callLogName.setText(name);
                holder.callLogTime.setVisibility(View.VISIBLE);
                holder.callLogTime.setText(callLogDao.formatDate(context,
                        datetime));
                holder.call_log_icon.setImageResource(R.drawable.person_icon);
                // A named row is either an "@" number linked to a card or a phone contact. Rows
                // without a name are looked up as cards by number in the else branch.
                if (!TextUtils.isEmpty(name) && !"null".equals(name)) {

                    // Read again into a final so the click listener can use it when tapped.
                    final String contactName = callLogCursor.getString(callLogCursor
                            .getColumnIndex("name"));
                    if (!TextUtils.isEmpty(contactName)) {
                        // An "@" row is matched to a card by its name, not its number. If no card
                        // matches, the name itself goes into the avatar URL and the detail icon
                        // does nothing.
                        if (number.contains("@")) {
                            // 这是一个名片，需要进行匹配
                            String tempPhone = name;
                            Cursor cursor = dataBaseDataManager.getCardByphoneNum(name);
                            if (cursor.moveToFirst()) {
                                holder.callLogName.setText(cursor.getString(cursor
                                        .getColumnIndex("name")));
                                tempPhone = cursor.getString(cursor
                                        .getColumnIndex("phone1"));
                                final String cardId = cursor
                                        .getString(cursor
                                                .getColumnIndex("id"));
                                final String mkey = cursor
                                        .getString(cursor
                                                .getColumnIndex("key"));
                                holder.callLogToContact
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    View v) {
                                                Intent intent = new Intent(
                                                        context,
                                                        PersonDetailActivity.class);
                                                intent.putExtra(
                                                        "id",
                                                        cardId);
                                                intent.putExtra(
                                                        "key",
                                                        mkey);
                                                context.startActivity(intent);
                                                ((Activity) context)
                                                        .overridePendingTransition(
                                                                R.anim.push_left_in,
                                                                R.anim.push_left_out);
                                            }
                                        });
                            } else {
                                // Clears any listener a recycled view still carries from an
                                // earlier row.
                                holder.callLogToContact
                                        .setOnClickListener(null);
                            }
                            // Closed once its values are copied, before the avatar load starts.
                            cursor.close();
                            final String url = new StringBuilder(String.valueOf(httpDataManager
                                    .getDomainServerAddr())).append(
                                    "/ifeilu/image/appUserImg/").append(
                                    tempPhone).append(".png").toString();
                            imageLoader
                                    .displayImage(
                                            url,
                                            holder.call_log_icon,
                                            options,
                                            new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(
                                                        String imageUri,
                                                        View view) {

                                                }

                                                @Override
                                                public void onLoadingFailed(
                                                        String imageUri,
                                                        View view,
                                                        FailReason failReason) {
                                                }

                                                @Override
                                                public void onLoadingComplete(
                                                        String imageUri,
                                                        View view,
                                                        Bitmap loadedImage) {

                                                }
                                            },
                                            new ImageLoadingProgressListener() {
                                                @Override
                                                public void onProgressUpdate(
                                                        String imageUri,
                                                        View view,
                                                        int current,
                                                        int total) {
                                                }
                                            });
                            // Numbers with the video suffix get the video badge and label; every
                            // other "@" number gets the network call badge and label.
                            if (number.contains("@onecc.me")) {
                                holder.call_log_video.setVisibility(View.VISIBLE);
                                holder.callLogNumber.setText(number + " - 视频");
                            } else {
                                holder.call_log_voip.setVisibility(View.VISIBLE);
                                holder.callLogNumber.setText(number + " - 网络电话");
                            }
                        } else {
                            // Other named rows are phone contacts, labeled as personal.
                            holder.callLogNumber.setText(number + " - 个人");
                            holder.callLogToContact
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The contact id is found by name at tap time, not
                                            // when the row is bound.
                                            String contactId = ContactDao
                                                    .getInstance().queryContactsByName(
                                                            context,
                                                            contactName);
                                            Intent intent = new Intent(
                                                    context,
                                                    ContactDetailActivity.class);
                                            intent.putExtra("contact_id",
                                                    contactId);
                                            context.startActivity(intent);
                                            ((Activity) context)
                                                    .overridePendingTransition(
                                                            R.anim.push_left_in,
                                                            R.anim.push_left_out);

                                        }
                                    });
                        }
                    }
                    // Named rows always show the number line, whichever branch above set its text.
                    holder.callLogNumber.setVisibility(View.VISIBLE);
                } else {
                    // 非联系人
                    Cursor cursor = dataBaseDataManager.getCardByphoneNum(number);
                    // A card found by number fills the name, the number with its company name, the
                    // video account name, the avatar and a tap to the card detail. An empty number
                    // never takes this path, even if the lookup returns rows.
                    if (cursor.moveToFirst() && !number.equals("")) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        final String cardId = cursor.getString(cursor
                                .getColumnIndex("id"));
                        String mcid = cursor.getString(cursor
                                .getColumnIndex("cId"));
                        final String mkey = cursor.getString(cursor
                                .getColumnIndex("key"));
                        // The same company name lookup the search headers use, keyed by the card's
                        // cId and key and the current user.
                        String companyName = dataBaseDataManager
                                .getCompanyNameByID(mcid, phone, mkey);

                        final String phone1 = cursor.getString(cursor
                                .getColumnIndex("phone1"));
                        holder.callLogName.setText(name);
                        holder.callLogNumber.setText(number + " - "
                                + companyName);
                        holder.video_name.setText(cursor.getString(cursor
                                .getColumnIndex("cyAcc")));
                        // As in search mode, only isDept "0" cards load a phone1 avatar; other
                        // cards show the group icon.
                        if ("0".equals(cursor.getString(cursor
                                .getColumnIndex("isDept")))) {

                            final String url = new StringBuilder(
                                    String.valueOf(httpDataManager.getDomainServerAddr()))
                                    .append("/ifeilu/image/appUserImg/")
                                    .append(phone1).append(".png").toString();
                            imageLoader
                                    .displayImage(
                                            url,
                                            holder.call_log_icon,
                                            options,
                                            new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(
                                                        String imageUri,
                                                        View view) {

                                                }

                                                @Override
                                                public void onLoadingFailed(
                                                        String imageUri,
                                                        View view,
                                                        FailReason failReason) {
                                                }

                                                @Override
                                                public void onLoadingComplete(
                                                        String imageUri,
                                                        View view,
                                                        Bitmap loadedImage) {

                                                }
                                            },
                                            new ImageLoadingProgressListener() {
                                                @Override
                                                public void onProgressUpdate(
                                                        String imageUri,
                                                        View view,
                                                        int current,
                                                        int total) {
                                                }
                                            });
                        } else {
                            holder.call_log_icon
                                    .setImageResource(R.drawable.group_icon);
                        }
                        holder.callLogToContact
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                context,
                                                PersonDetailActivity.class);
                                        intent.putExtra("id", cardId);
                                        intent.putExtra("key", mkey);
                                        context.startActivity(intent);
                                        ((Activity) context)
                                                .overridePendingTransition(
                                                        R.anim.push_left_in,
                                                        R.anim.push_left_out);
                                    }
                                });
                    } else {
                        // Without a card, an empty number or one starting with "-" shows as a
                        // private number, and any other number is shown as the name itself. The
                        // second line always reads unknown number.
                        if (number.equals("") || number.startsWith("-")) {
                            name = "私人号码";
                            holder.callLogName.setText(name);
                        } else {
                            holder.callLogName.setText(number);
                        }
                        holder.callLogNumber.setText("未知号码");
                        // For an unmatched number, the detail icon opens the call, message and
                        // add-contact dialog.
                        holder.callLogToContact
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDetailDialog(number);
                                    }
                                });
                    }
                    // Closed on both paths once the card's values are read.
                    cursor.close();
                }
                // Type codes 1, 2 and 3 pick the incoming, outgoing and missed icons. Any other
                // code, null included, shows the new-call icon.
                if ("1".equals(type)) {// 接听
                    holder.callLogType.setImageResource(R.drawable.calllog_incoming);
                } else if ("2".equals(type)) {// 拨出
                    holder.callLogType.setImageResource(R.drawable.calllog_outgoing);
                } else if ("3".equals(type)) {// 未接
                    holder.callLogType.setImageResource(R.drawable.calllog_missed);
                } else {
                    holder.callLogType.setImageResource(R.drawable.calllog_new);
                }
            }
        }
        return v;
    }

    /**
     * Shows a bottom dialog titled with the number and four buttons: dial, send a message, add as
     * a contact, and a fourth with no listener. Each of the first three closes the dialog after
     * its action. An empty number or the text "null" shows nothing.
     */
    private void showDetailDialog(final String number) {
        if (!TextUtils.isEmpty(number) && !"null".equals(number)) {
            // Final so the button listeners can dismiss the dialog this builder shows.
            final MyDialog.Builder builder = new MyDialog.Builder(context);
            // buttonMinWidth is static on MyDialog, so it is set on the class before this dialog
            // is built.
            MyDialog.buttonMinWidth = 300;
            builder.setTitle(number)
                    .addButton(R.string.call_log_dialog_btn1, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneUtil.dialPhone(context, number);
                            builder.dismiss();
                        }
                    })
                    .addButton(R.string.call_log_dialog_btn2, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PhoneUtil.sendMessage(context, number);
                            builder.dismiss();
                        }
                    })
                    .addButton(R.string.call_log_dialog_btn3, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PhoneUtil.openAddContact(context, number);
                            builder.dismiss();
                        }
                    })
                    .addButton(R.string.call_log_dialog_btn4, 0, null)
                    .setDialogGravity(Gravity.BOTTOM, true, false)
                    .show();
        }
    }

    /**
     * Item views found once per inflated view and kept as its tag, so a rebind skips findViewById.
     */
    private class ViewHolder {
        TextView callLogName = null;
        TextView callLogNumber = null;
        ImageView callLogType = null;
        TextView callLogTime = null;
        ImageView callLogToContact = null;
        /**
         * Group header text, shown only in search mode.
         */
        TextView call_group_tv = null;
        /**
         * Avatar target of the asynchronous loads; its pending load is cancelled on every bind.
         */
        ImageView call_log_icon = null;
        /**
         * Container whose visibility every bind resets to visible.
         */
        RelativeLayout call_group_rl = null;
        /**
         * Badge shown only for "@" call log rows without the video suffix.
         */
        View call_log_voip = null;
        /**
         * Badge shown only for call log numbers with the video suffix.
         */
        View call_log_video = null;
        /**
         * Holds a card's cyAcc value and is cleared on every bind.
         */
        TextView video_name = null;
    }
}
