/*
 * Shows a floating system-alert overlay for an incoming call, with one swipeable page per contact
 * card showing name, department, post, company, the incoming number and a rounded avatar loaded by
 * URL. One shared instance keeps a single container view, a page list and a pager adapter; show
 * rebuilds the page list and attaches the container to the window, and close detaches it. The
 * adapter reads this object's cards and incomingNumber when it builds each page, so show sets them
 * before the pager's adapter is set. A preference gates display, and a 3- or 6-character number is
 * narrowed to one card matching the stored cid and key.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one instance exists per process, created by getInstance; its overlay view is inflated once
 * and reused by every call to show.
 */
@SuppressLint("InflateParams")
public class CallNotifyDialog {

    private WindowManager wm;
    private LayoutInflater inflater;
    /**
     * Root of the overlay; the same view object is added to and removed from the window manager on
     * each show and close.
     */
    private View containView;
    DialogPageAdapter adapter;
    /**
     * The same list object the adapter holds, so clearing or filling it here changes the adapter's
     * pages directly.
     */
    private ArrayList<View> pageViews;
    /**
     * Read by position in the adapter, so it must line up one-to-one with pageViews, including
     * after narrowing.
     */
    private List<TCard> cards;
    private HttpDataManager httpDataManager;
    private ImageLoader imageLoader;
    private String incomingNumber;
    private String phone1;
    private IfeiluPreference mPreference;
    private DisplayImageOptions options;
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CallNotifyDialog instance;


    /**
     * 单例模式，返回操作类的实例
     */
    public static CallNotifyDialog getInstance(Context context) {

        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            synchronized (CallNotifyDialog.class) {
                if (instance == null) {
                    instance = new CallNotifyDialog(context);
                }
            }
        }
        return instance;

    }

    private CallNotifyDialog(Context context) {

        // The window manager and inflater come from the application context rather than the passed
        // one.
        wm = (WindowManager) context.getApplicationContext().getSystemService(
            Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containView = inflater.inflate(R.layout.activity_call_notify_dialog,
            null);
        mPreference = IfeiluPreference.getInstance(context);
        pageViews = new ArrayList<View>();
        adapter = new DialogPageAdapter(pageViews);
        httpDataManager = HttpDataManager.getInstance(context);
        // Avatars show the person icon while loading, for an empty URL and on failure, are cached
        // in memory and on disk, decoded as RGB_565 and drawn with 13dp rounded corners.
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.person_icon) 
            .showImageForEmptyUri(R.drawable.person_icon) 
            .showImageOnFail(R.drawable.person_icon) 
            .cacheInMemory(true) 
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(
                new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 13F)))
            .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

    }

    public WindowManager.LayoutParams getLayoutParam() {

        // The FLAG_BLUR_BEHIND given here is replaced by the flags assignment below, which makes
        // the window unfocusable and lets touches outside it reach the windows beneath.
        LayoutParams wmParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Top of the screen, full width, height of its content, 90% opaque; TYPE_SYSTEM_ALERT
        // places it over other apps' windows and needs the system alert window permission.
        wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.windowAnimations = 0;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                         | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.alpha = 0.9f;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;
        return wmParams;

    }

    public void show(final List<TCard> cards, String incomingNumber) {

        Log.d("CallNotifyDailog", "window show!");
        this.cards = cards;
        this.incomingNumber = incomingNumber;
        // phone1 starts as the incoming number and may be replaced below. Each page builds its
        // avatar URL from its own card's phone1.
        phone1 = incomingNumber;
        if (mPreference.getShowCallNotify()) {
            ViewPager viewPager = (ViewPager) containView
                .findViewById(R.id.dialog_pages);
            // Old pages are removed from the pager directly, because destroyItem does nothing and
            // getItemPosition keeps existing pages, so notifying the adapter alone would not drop
            // them.
            viewPager.removeAllViews();
            pageViews.clear();
            // A container that is hidden but still attached is removed first, so the window
            // manager never gets the same view added twice.
            if (!containView.isShown()) {
                if (containView.getParent() != null) {
                    wm.removeView(containView);
                }
                wm.addView(containView, getLayoutParam());
            }
            // With null or empty cards the overlay is closed, so no empty pager stays on screen.
            if (cards == null || cards.size() == 0) {
                close();
                return;
            } else {

                Boolean isvlan = false;
                String vlancid = mPreference.getVlanCid();
                String vlankey = mPreference.getVlanKey();
                System.out.println(vlancid + "-------" + vlankey);
                // Narrowing branch: a stored cid other than "0" and an incoming number 3 or 6
                // characters long. For example, incoming "801" matches only a card whose short
                // number is "801" and whose cid and key equal the stored values.
                if (!"0".equals(vlancid)
                    && (incomingNumber.length() == 3 || incomingNumber
                    .length() == 6)) {
                    // Only the first matching card is kept; cards is narrowed to a one-element
                    // sublist so that adapter position 0 reads that card.
                    for (int i = 0; i < cards.size(); i++) {
                        if (incomingNumber.equals(cards.get(i).getShortNum())
                            && vlancid.equals(cards.get(i).getCid())
                            && vlankey.equals(cards.get(i).getKey())) {
                            isvlan = true;
                            this.cards = cards.subList(i, i + 1);
                            phone1 = cards.get(i).getPhone1();
                            pageViews
                                .add(inflater.inflate(R.layout.activity_dailog,
                                    null));
                            adapter.notifyDataSetChanged(pageViews);
                            viewPager.setAdapter(adapter);
                            break;
                        }

                    }
                    // The cancel button closes the overlay in both branches; each show sets a new
                    // listener, replacing the earlier one.
                    ImageView iv = (ImageView) containView
                        .findViewById(R.id.callreCancle_iv);
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            close();

                        }
                    });
                    // With no matching card the overlay, already added above, is closed and
                    // nothing is shown.
                    if (!isvlan) {
                        close();
                    }
                    return;

                } else {
                    // Every card gets its own page in list order; the loop leaves phone1 set to
                    // the last card's phone1.
                    for (int i = 0; i < cards.size(); i++) {
                        phone1 = cards.get(i).getPhone1();
                        pageViews.add(inflater.inflate(R.layout.activity_dailog,
                            null));
                    }
                    ImageView iv = (ImageView) containView
                        .findViewById(R.id.callreCancle_iv);
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            close();

                        }
                    });
                    // Setting the adapter again makes the pager build its pages from the refilled
                    // list through instantiateItem.
                    adapter.notifyDataSetChanged(pageViews);
                    viewPager.setAdapter(adapter);
                }
            }
        } else {
            close();
        }
    }

    /**
     * Does nothing unless the container is currently shown; otherwise it empties the shared page
     * list, notifies the adapter and detaches the container from the window.
     */
    public void close() {

        if (containView.isShown()) {
            System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
            pageViews.clear();
            adapter.notifyDataSetChanged(pageViews);
            wm.removeView(containView);
        }

    }

    /**
     * Pages come from a list shared with the dialog. Each page's text and avatar are read from the
     * dialog's cards and incomingNumber when the page is instantiated.
     */
    class DialogPageAdapter extends PagerAdapter {

        /**
         * Set from the dialog's own pageViews list, so both refer to one list.
         */
        ArrayList<View> pageViews;

        public DialogPageAdapter(ArrayList<View> mypageViews) {

            pageViews = mypageViews;

        }

        @Override
        public int getCount() {

            // The page count follows the shared list, so it drops to zero as soon as show or close
            // clears it.
            return pageViews.size();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == object;

        }

        @Override
        public int getItemPosition(Object object) {

            // The default keeps every existing page in place on notifyDataSetChanged; show relies
            // on removeAllViews and a fresh setAdapter instead.
            return super.getItemPosition(object);

        }

        @Override
        public void destroyItem(View container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(pageViews.get(position));

            // 姓名
            String name = String.valueOf(cards.get(position).getName());
            // String.valueOf gives the text "null" for a null field, so that text is caught and
            // shown as empty; the three fields below are handled the same way.
            if (name == null || "null".equals(name)) {
                name = "";
            }
            ((TextView) pageViews.get(position).findViewById(R.id.showName))
                .setText(name);

            // 所属部门
            String pName = String.valueOf(cards.get(position).getParentName());
            if (pName == null || "null".equals(pName)) {
                pName = "";
            }
            ((TextView) pageViews.get(position).findViewById(R.id.showPName))
                .setText(pName);

            // 职位
            String psot = String.valueOf(cards.get(position).getPost());
            if (psot == null || "null".equals(psot)) {
                psot = "";
            }
            ((TextView) pageViews.get(position).findViewById(R.id.showPost))
                .setText(psot);

            // 公司名称
            String company = String.valueOf(cards.get(position).getCompanyName());

            if (company == null || "null".equals(company)) {
                company = "";
            }
            ((TextView) pageViews.get(position).findViewById(R.id.showCom))
                .setText(company);

            ((TextView) pageViews.get(position).findViewById(R.id.showNum))
                .setText(incomingNumber);
            // 显示用户头像
            String url = httpDataManager.getDomainServerAddr()
                         + "/ifeilu/image/appUserImg/" + cards.get(position).getPhone1() + ".png";

            // Avatar URL is server address + "/ifeilu/image/appUserImg/" + the card's phone1 +
            // ".png". The listeners do nothing.
            imageLoader.displayImage(url, (ImageView) pageViews.get(position)
                .findViewById(R.id.callreIcon_iv), options,
                new SimpleImageLoadingListener() {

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
            // The page view is also the key object later checked by isViewFromObject.
            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {

            // No pager state is saved, and restoreState ignores whatever it receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        public void notifyDataSetChanged(ArrayList<View> mypageViews) {

            // Notifies before swapping the list; every caller in this class passes the list the
            // adapter already holds, so the swap leaves it unchanged.
            super.notifyDataSetChanged();
            pageViews = mypageViews;

        }
    }

}
