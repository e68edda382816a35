/*
 * Shows the locally stored contacts in a list fed by a Loader-produced Cursor, with a search box,
 * an A-Z side bar and a floating letter overlay. Text typed into the search box becomes
 * `condition`; each change restarts loader 0, whose onCreateLoader builds a MyListLoader that
 * either queries all local phones or searches for that text. onLoadFinished swaps the cursor into
 * the adapter and builds an AlphabetIndexer for the side bar only when no search is active.
 * Deleting a contact through the long-press dialog runs on a background thread and reports back
 * through mHandler messages 0 and 1, which show a progress dialog, then dismiss it and reload; a
 * "LocalFlash" broadcast also reloads. The overlay is added to the WindowManager in
 * onActivityCreated and removed in onDestroyView, so those two calls must stay paired.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.contact.ContactDetailActivity;
import com.bravozo.ifeilu.ifeilu.adapter.ContactListCursorAdapter;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.MyLetterListView;
import com.bravozo.ifeilu.ifeilu.view.MySelector;
import com.umeng.analytics.MobclickAgent;

public class LocalContactListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private ListView personList; // 列表控件
    private MyLetterListView letterpersonList; // A-Z列表
    private AlphabetIndexer indexer; // A-Z 查询索引
    private ContactListCursorAdapter adapter; // cursor 适配器
    private TextView overlay; // 对话框首字母textView
    private OverlayThread overlayThread; // 显示首字母对话框
    private EditText contacts_search_et;
    private ImageView contacts_Search_clear; // 清除搜索文本
    private MyBroadcastReciver broadcastReciver; // 广播接收者

    /**
     * Section letters handed to AlphabetIndexer; a character's position in this string is its
     * section number, so '#' is section 0 and 'A' is section 1.
     */
    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Runs OverlayThread on a delay to hide the letter overlay after the side bar is touched.
     */
    private Handler handler = new Handler();

    /**
     * Non-null only while a delete is in progress; message 0 creates it and message 1 dismisses it
     * and sets it back to null.
     */
    private ProgressDialog proDialog;

    private View view; // View

    /**
     * Null means no search is active; MyTextWatcher maps empty text to null, so this field never
     * holds an empty string.
     */
    private String condition; // 搜索条件

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cursor_contact_list,
                container, false);
        personList = (ListView) view.findViewById(R.id.list_fragment_contactlist);
        contacts_search_et = (EditText) view.findViewById(R.id.contacts_search_et);
        contacts_Search_clear = (ImageView) view.findViewById(R.id.contacts_Search_clear);
        letterpersonList = (MyLetterListView) view.findViewById(R.id.sideBar);

        // Each new view starts without a search, so the first load after it lists all contacts.
        condition = null;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        overlayThread = new OverlayThread();
        proDialog = null;

        // 注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        // Only this custom action is admitted; any broadcast carrying it restarts the loader
        // through MyBroadcastReciver.
        intentFilter.addAction("LocalFlash");
        if (broadcastReciver == null)
            broadcastReciver = new MyBroadcastReciver();
        // Registered on the activity; onDestroy unregisters the same receiver object.
        getActivity().registerReceiver(broadcastReciver, intentFilter);
        /**
         * 初始化搜索框颜色
         */
        int default_color = getResources().getColor(R.color.search_default_color);
        int unfocused_color = getResources().getColor(R.color.search_focus_color);
        int border_color = getResources().getColor(R.color.search_border_color);

        // Builds the search box background from the default and focus colours with a 4 dp corner
        // value, then wraps it in the border colour with 4 dp for each of the four entries; dip2px
        // turns dp into pixels for this screen.
        LayerDrawable selector = MySelector.getBorderBg(
                MySelector.getRoundCornerSelector(default_color,
                        unfocused_color, new float[] { DensityUtil.dip2px(
                                getActivity(), 4) }), border_color, new int[] {
                DensityUtil.dip2px(getActivity(), 4),
                DensityUtil.dip2px(getActivity(), 4),
                DensityUtil.dip2px(getActivity(), 4),
                DensityUtil.dip2px(getActivity(), 4) }, new float[] { 0 });
        MySelector.setBorderBg(contacts_search_et, selector);
        /**
         * 初始化Overlay
         */
        initOverlay(getActivity());
        /**
         * 初始化文本变化监听器
         */
        contacts_search_et.addTextChangedListener(new MyTextWatcher());

        contacts_Search_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires MyTextWatcher, which maps empty text to null, hides this
                // button and restarts the loader when a search was active.
                contacts_search_et.setText(""); // 设置搜索文本为空
                condition = null;
            }
        });

        // 初始化adapter
        adapter = new ContactListCursorAdapter(getActivity(), null, false);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        personList.setAdapter(adapter);

        personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id) {
                // The contact id is read from the text of the row's contactList_id view rather
                // than from position or row id, so the adapter must write the id into that view.
                TextView textView = (TextView) itemView
                        .findViewById(R.id.contactList_id);
                String contact_id = textView.getText().toString();
                Intent intent = new Intent(getActivity(),
                        ContactDetailActivity.class);
                intent.putExtra("contact_id", contact_id);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        personList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                    int position, long id) {
                // Long-press opens a three-button dialog; the first button edits and the second
                // deletes the contact whose id is read from the row.
                final ContactDao contactDao = ContactDao.getInstance();
                TextView textView = (TextView) itemView
                        .findViewById(R.id.contactList_id);
                final String contact_id = textView.getText().toString();
                final MyDialog.Builder builder = new MyDialog.Builder(getActivity());
                builder.setTitle(R.string.contact_long_click_title)
                        // 编辑联系人按钮
                        .addButton(R.string.contact_long_click_btn1,
                                0,
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        PhoneUtil.openEditContact(getActivity(),contact_id);
                                        builder.dismiss();
                                    }
                                })
                        // 删除联系人按钮
                        .addButton(R.string.contact_long_click_btn2,
                                0, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Message 0 is queued before the delete so the progress
                                        // dialog appears while deleteByContactId and copyphone run
                                        // off the main thread; message 1 follows only after both
                                        // return, and mHandler then closes the dialog and reloads
                                        // on the main thread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                mHandler.sendEmptyMessage(0);
                                                contactDao.deleteByContactId(
                                                        getActivity(), contact_id);
                                                DataBaseDataManager
                                                        .getInstance(getActivity())
                                                        .copyphone(getActivity());
                                                mHandler.sendEmptyMessage(1);
                                            }
                                        }).start();
                                        // The dialog closes immediately while the delete thread
                                        // keeps running.
                                        builder.dismiss();
                                    }
                                })
                        .addButton(R.string.contact_long_click_btn3,
                                0, null).show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        // 激活加载器
        getLoaderManager().initLoader(0, null, this);

    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so handleMessage runs there
     * rather than on the delete thread.
     */
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The null check stops a second dialog from opening when two deletes overlap.
                    if (proDialog == null) {
                        // 等待界面
                        proDialog = ProgressDialog.show(getActivity(), null,
                                "正在更新通讯录...", true, false);
                    }
                    break;
                case 1:
                    if (proDialog != null) {
                        proDialog.dismiss();
                        proDialog = null;
                    }
                    // Reloads so the deleted contact disappears from the list.
                    getLoaderManager().restartLoader(0, null,
                            LocalContactListFragment.this);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // 激活加载器
        getLoaderManager().initLoader(0, null, this);
        // Paired with onPageEnd in onPause so the page's time is counted between resume and pause.
        MobclickAgent.onPageStart("本地通讯录"); // 统计页面
    }

    /**
     * Removes the overlay that onActivityCreated added for this view; a new one comes with the next view.
     */
    @Override
    public void onDestroyView() {
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        super.onDestroyView();
    }

    /**
     * 卸载广播接收者。
     */
    public void onDestroy() {
        getActivity().unregisterReceiver(broadcastReciver);
        super.onDestroy();
    }

    /**
     * Static, so it holds no reference to the fragment; search mode and text are fixed at
     * construction, which is why a new search needs restartLoader to build a new loader.
     */
    public static class MyListLoader extends AsyncTaskLoader<Cursor> {
        private DataBaseDataManager dataBaseDataManager;
        private Boolean isSearch;
        private String data;

        public MyListLoader(Context context, Boolean isSearch, String data) {
            super(context);
            this.isSearch = isSearch;
            this.data = data;
            dataBaseDataManager = DataBaseDataManager.getInstance(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached here, so every start runs a fresh query.
            forceLoad();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = null;

            // isSearch is unboxed here; onCreateLoader always passes a non-null value.
            if (isSearch) {
                c = dataBaseDataManager.getSearchLocalPhone(data);
            } else {
                c = dataBaseDataManager.getAllLocalPhone();
            }

            return c;
        }

        /**
         * Closing here keeps cancelled queries from leaking cursors, since onLoadFinished never
         * receives them.
         */
        @Override
        public void onCanceled(Cursor data) {
            // A load that was cancelled or superseded before it finished is shown nowhere.
            if (data != null) {
                data.close();
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Search mode is on exactly when `condition` is non-null; typing "li" gives a search for
        // "li", and clearing the box gives the full list.
        Boolean isSearch = false;
        if (condition == null) {
            isSearch = false;
        } else {
            isSearch = true;
        }
        return new MyListLoader(getActivity(), isSearch, condition);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int count;
        Cursor old;
        // The side bar and its indexer are set up only for the full list; search results get
        // neither.
        if (condition == null) {
            // An empty result leaves the hint as plain "搜索" and hides the side bar.
            if (data.moveToFirst()) {
                letterpersonList.setVisibility(View.VISIBLE);
                count = data.getCount();
                // With 120 rows the hint reads "搜索|共120个联系人".
                contacts_search_et.setHint("搜索|共" + count + "个联系人");
                // AlphabetIndexer binary-searches the phone_pinyin column, so the cursor must be
                // sorted by that column for letter jumps to land correctly.
                indexer = new AlphabetIndexer(data,
                        data.getColumnIndex("phone_pinyin"),
                        alphabet);
                adapter.setIndexer(indexer);
                letterpersonList.setOnTouchingLetterChangedListener(new LetterListViewListener());
            } else {
                contacts_search_et.setHint("搜索");
                letterpersonList.setVisibility(View.GONE);
            }
            old = adapter.swapCursor(data, false);
        } else {
            old = adapter.swapCursor(data, true);
        }
        // The cursor the adapter showed before is closed; the side bar's indexer holds it only
        // while the bar is hidden.
        if (old != null && old != data) {
            old.close();
        }

        // Each new result is shown from its first row.
        personList.setSelection(0);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing, and closes it.
        Cursor old = adapter.swapCursor(null, false);
        if (old != null) {
            old.close();
        }
    }

    /**
     * 初始化overlay 作用为首字母的显示
     */
    private void initOverlay(Context context) {
        // 获取对话框
        overlay = (TextView) LayoutInflater.from(context).inflate(
                R.layout.overlay, null);
        // 隐藏对话框
        overlay.setVisibility(View.INVISIBLE);
        // Wrap-content window that is neither touchable nor focusable, so touches and key input
        // still reach the list underneath; translucent format lets the overlay's background show
        // through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // 添加overlay到windowManager
        windowManager.addView(overlay, lp);
    }

    // 覆写 onPause 完成统计调用
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("本地通讯录"); // 统计页面
    }

    /**
     * 
     * 内部类 监听A-Z列表
     * 
     */
    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s, int choose) {
            if (s != null) {
                // getPositionForSection maps the side bar's index to the first row of that
                // section; the indexer is set only in list mode, when the bar is visible.
                int position = indexer.getPositionForSection(choose);
                personList.setSelectionFromTop(position, -1);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide first means the overlay stays until one second after
                // the last letter change: touching A at 0 ms and B at 500 ms hides it at 1500 ms.
                handler.removeCallbacks(overlayThread);
                // 延迟一秒后执行，让overlay为不可见
                handler.postDelayed(overlayThread, 1000);
            }
        }

    }

    /**
     * 
     * 内部类 设置overlay不显示
     * 
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            // GONE here versus INVISIBLE in initOverlay; either way setVisibility(VISIBLE) brings
            // it back on the next touch.
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * 模糊搜索文本框变化监听事件。
     */
    private class MyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            // Empty text counts as no search.
            String newFilter = !TextUtils.isEmpty(value) ? value : null;
            // Unchanged search state returns early, so setting the same text again does not
            // reload.
            if ((condition == null && newFilter == null)
                    || (condition != null && condition.equals(newFilter))) {
                return;
            }
            // Entering a search hides the side bar and drops the indexer; leaving it does not show
            // the bar here, since onLoadFinished does that once the full list proves non-empty.
            if (newFilter != null) {
                letterpersonList.setVisibility(View.GONE);
                indexer = null;
            }
            condition = newFilter;
            if (condition == null) {
                contacts_Search_clear.setVisibility(View.GONE);
            } else {
                contacts_Search_clear.setVisibility(View.VISIBLE);
            }
            // The restarted loader is built by onCreateLoader from the new `condition`; a result
            // the old loader had not delivered goes to onCanceled and is closed.
            getLoaderManager().restartLoader(0, null, LocalContactListFragment.this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    /**
     * 内部类 广播接收者， 更新数据刷新列表
     * 
     */
    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter admits only this action, and the check repeats it before
            // reloading.
            if (intent.getAction().equals("LocalFlash"))
                getLoaderManager().restartLoader(0, null, LocalContactListFragment.this);
        }
    }
}
