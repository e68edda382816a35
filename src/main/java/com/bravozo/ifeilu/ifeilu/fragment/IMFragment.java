/*
 * Shows the signed-in user's conversation history as a list under a header row with colleague and
 * notice entries, and sets the title and spinner from the XMPP connection state. The history rows
 * come from the local database through an AsyncTaskLoader with id 0; the loader is restarted on
 * every resume, on each new-chat broadcast and after a row is deleted, and each result is copied
 * into the one shared historyList that the adapter displays. A tap opens a friend chat or joins
 * and opens a room, but only while connected; a long press asks to delete the row. A Handler turns
 * message codes into toasts or dialogs, one of which logs the user out.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.chat.FriendClient;
import com.bravozo.ifeilu.ifeilu.activity.chat.RoomClient;
import com.bravozo.ifeilu.ifeilu.activity.colleague.ColleaguesTalkActivity;
import com.bravozo.ifeilu.ifeilu.activity.notice.NoticeListActivity;
import com.bravozo.ifeilu.ifeilu.adapter.HistoryAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.MultiChatTools;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loader callbacks are this fragment itself, always with loader id 0, so initLoader and every
 * restartLoader call replace the same history query.
 */
public class IMFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, String>>> {

    /**
     * 会话列表
     */
    private ListView swipeListView;
    private HistoryAdapter adapter;
    /**
     * Filled once in onCreateView with the companies the current user belongs to; the header click
     * handlers read only its size to choose which toast to show.
     */
    private List<HashMap<String, String>> list; //所有企业的列表
    /**
     * Handed to the adapter in onActivityCreated; onLoadFinished clears and refills this same
     * instance rather than replacing it, so the adapter and fragment keep sharing one list.
     */
    private List<HashMap<String, String>> historyList = new ArrayList<HashMap<String, String>>();
    private Button dail_create_tv;
    private Button dail_add_tv;
    private TextView dial_Title_tv;

    /**
     * 初始化HISTORYLISTVIEW --HEAD
     */
    private View mHead;

    /**
     * Created once when first needed, registered in onActivityCreated and unregistered in
     * onDestroy.
     */
    private MyBroadcastReciver broadcastReciver;
    /**
     * Read once in onCreateView and sent as the USERID extra and to joinRoom; the long-press
     * delete reads the current user from preferences again instead.
     */
    private String pUSERID;
    private DataBaseDataManager baseDataManager;
    private View view;
    private IfeiluPreference ifeiluPreference;

    private ProgressBar dail_progress;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.historylist, container, false);
        baseDataManager = DataBaseDataManager.getInstance(getActivity());
        ifeiluPreference = IfeiluPreference.getInstance(getActivity());
        pUSERID = ifeiluPreference.getCurrentUser();

        //初始化HISTORYLISTVIEW --HEAD
        mHead = inflater.inflate(R.layout.history_bulletin, null, false);

        swipeListView = (ListView) view.findViewById(R.id.history_list);
        // The header becomes list position 0, so data rows start at position 1; the click handlers
        // below read the row's TextViews and do not use the position.
        swipeListView.addHeaderView(mHead);

        dail_create_tv = (Button) view.findViewById(R.id.dail_create_tv);
        dail_create_tv.setVisibility(View.GONE);
        dail_add_tv = (Button) view.findViewById(R.id.dail_add_tv);
        dail_add_tv.setVisibility(View.GONE);

        dial_Title_tv = (TextView) view.findViewById(R.id.dial_Title_tv);

        dail_progress = (ProgressBar) view.findViewById(R.id.dail_progress);

        // Sets only the starting title; later changes arrive through ConnectionStateChange
        // broadcasts handled in MyBroadcastReciver.
        if (XmppService.isConnection) {
            dail_progress.setVisibility(View.GONE);
            dial_Title_tv.setText("消息");
        } else {
            dail_progress.setVisibility(View.VISIBLE);
            dial_Title_tv.setText("连接中...");
        }

        list = baseDataManager.getCompanyListMyPhoneIn(ifeiluPreference.getCurrentUser());
        // A stored company of "0" means none is chosen; if the user belongs to any company, the
        // first one's cId becomes the default, e.g. companies with cId 12 and 15 store "12". With
        // no companies it stays "0" and both header entries show the "no contact list" toast.
        if ("0".equals(ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser()))
                && list.size() != 0) {
            ifeiluPreference.putCompany(ifeiluPreference.getCurrentUser(), list.get(0).get("cId"));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        // Messages, connection status and state changes all arrive as broadcasts on these action
        // names; the receiver acts on NewChat and ConnectionStateChange.
        intentFilter.addAction("NewChat");
        intentFilter.addAction("Connection");
        intentFilter.addAction("ConnectionStateChange");
        if (broadcastReciver == null)
            broadcastReciver = new MyBroadcastReciver();
        getActivity().registerReceiver(broadcastReciver, intentFilter);

        // The adapter has to exist before the loader starts, because onLoadFinished calls
        // adapter.refresh.
        adapter = new HistoryAdapter(getActivity(), historyList);
        swipeListView.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);

        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("--------" + position);

                System.out.println("是否登录" + XmppService.isConnection);
                // Only a live connection lets a row open; otherwise code 40000 is posted to the
                // handler, which shows the disconnected dialog.
                if (XmppService.isConnection) {
                    // The row's hidden history_type text picks the target: "friend" opens a
                    // one-to-one chat with the row's JID and name, "notice" does nothing, and any
                    // other value is treated as a chat room.
                    if (("friend").equals(((TextView) view.findViewById(R.id.history_type)).getText().toString())) {
                        Intent intent = new Intent(getActivity(), FriendClient.class);
                        intent.putExtra("USERID", pUSERID);
                        intent.putExtra("user",
                                ((TextView) view.findViewById(R.id.history_JID)).getText().toString());
                        intent.putExtra("name",
                                ((TextView) view.findViewById(R.id.history_name)).getText().toString());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);

                    } else if (("notice").equals(((TextView) view.findViewById(R.id.history_type)).getText().toString())) {
                        // notice entries open nothing here
                    } else {
                        if (MultiChatTools.getInstance(getActivity()).joinRoom(pUSERID, null, ((TextView) view.findViewById(R.id.history_JID)).getText()
                                .toString().split("@")[0])) {
                            String roomJID = ((TextView) view.findViewById(R.id.history_JID)).getText().toString();
                            Intent intent = new Intent(getActivity(), RoomClient.class);
                            intent.putExtra("USERID", pUSERID);
                            intent.putExtra("roomName",
                                    ((TextView) view.findViewById(R.id.history_name)).getText().toString());
                            intent.putExtra("roomJID", roomJID);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.push_left_in,
                                    R.anim.push_left_out);
                        } else {
                            Toast.makeText(getActivity(), "会议室加入失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    handler.sendEmptyMessage(40000);
                }


            }
        });

        swipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Made final so the dialog's confirm callback, which runs later, can use the
                // long-pressed row's JID.
                final String JID = ((TextView) view.findViewById(R.id.history_JID)).getText()
                        .toString();
                System.out.println(JID);
                new AlertDialog.Builder(getActivity()).setTitle("删除该记录")

                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the record for this JID under the current user, then
                                // reloads through the loader so the list matches the database.
                                baseDataManager.delHistoryUserByJID(JID,
                                        IfeiluPreference.getInstance(getActivity()).getCurrentUser());
                                getLoaderManager().restartLoader(0, null, IMFragment.this);
                            }
                        }).setNegativeButton("取消", null).show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * 初始化
     */
    @SuppressLint("InflateParams")
    private void initHead() {
        // Called from every onResume, so these listeners are set again each time, replacing the
        // ones from the last call.
        RelativeLayout history_colleagues_rl = (RelativeLayout) mHead.findViewById(R.id.history_colleagues_rl);
        history_colleagues_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening colleagues needs a chosen company; with none, the toast tells the user
                // either to pick one (companies exist) or that none was found (empty list).
                if ("0".equals(ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser()))) {
                    if (list.size() != 0) {
                        Toast.makeText(getActivity(), "请在 我的-->当前企业 中设置企业", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "未找到您加入的通讯录", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ColleaguesTalkActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });

        RelativeLayout history_notice_rl = (RelativeLayout) mHead.findViewById(R.id.history_notice_rl);
        history_notice_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same company check as the colleagues entry before the notice list is opened.
                if ("0".equals(ifeiluPreference.getCompany(ifeiluPreference.getCurrentUser()))) {
                    if (list.size() != 0) {
                        Toast.makeText(getActivity(), "请在 我的-->当前企业 中设置企业", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "未找到您加入的通讯录", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent notice = new Intent(getActivity(), NoticeListActivity.class);
                    startActivity(notice);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });
    }

    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up messages saved to the database while the fragment was
        // hidden.
        getLoaderManager().restartLoader(0, null, this);
        initHead();
        // Page tracking starts here and is ended in onPause, so each visible stretch is counted as
        // one page view.
        MobclickAgent.onPageStart("会话");
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("会话");
    }

    public void onDestroy() {
        // Pairs with the registration in onActivityCreated and runs before super.onDestroy, while
        // getActivity() is still the host activity.
        getActivity().unregisterReceiver(broadcastReciver);
        super.onDestroy();
    }

    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For NewChat only the ChatType values SingleChat, MultiChat and NewRoom trigger a
            // reload, and all three do the same thing; other values are ignored.
            if (action.equals("NewChat")) {
                String type = intent.getStringExtra("ChatType");
                if (("SingleChat").equals(type)) {
                    System.out.println("收到单聊信息");
                    getLoaderManager().restartLoader(0, null, IMFragment.this);

                } else if (("MultiChat").equals(type)) {
                    System.out.println("收到群聊信息");
                    getLoaderManager().restartLoader(0, null, IMFragment.this);

                } else if (("NewRoom").equals(type)) {
                    System.out.println("收到群聊邀请");
                    getLoaderManager().restartLoader(0, null, IMFragment.this);
                }
            } else if (action.equals("ConnectionStateChange")) {
                String type = intent.getStringExtra("type");
                System.out.println("ConnectionStateChange: " + XmppService.isConnection);
                // The static connection flag comes first: when connected, the type extra is not
                // looked at.
                if (XmppService.isConnection) {
                    dail_progress.setVisibility(View.GONE);
                    dial_Title_tv.setText("消息");
                } else {
                    // When not connected the type extra decides: "logining" shows the spinner,
                    // "NoNetWork" shows the no-network title, and "loginend" hides the spinner but
                    // keeps the connecting title; other types leave the title as it is.
                    if (("logining").equals(type)) {
                        dail_progress.setVisibility(View.VISIBLE);
                        dial_Title_tv.setText("连接中...");
                    } else if (("NoNetWork").equals(type)) {
                        dail_progress.setVisibility(View.GONE);
                        dial_Title_tv.setText("无网络");
                    } else if (("loginend").equals(type)) {
                        dail_progress.setVisibility(View.GONE);
                        dial_Title_tv.setText("连接中...");
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the database manager and phone number are
     * captured once, when it is built.
     */
    public static class MyListLoader extends AsyncTaskLoader<List<HashMap<String, String>>> {

        private DataBaseDataManager dataBaseDataManager;
        private String phone = "";

        public MyListLoader(Context context) {
            super(context);
            dataBaseDataManager = DataBaseDataManager.getInstance(context);
            phone = IfeiluPreference.getInstance(context).getCurrentUser();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Every start forces a new query and no result is kept between runs, so each
            // initLoader or restartLoader call reads the database again.
            forceLoad();
        }

        @Override
        public List<HashMap<String, String>> loadInBackground() {

            // Runs on the loader's worker thread, so the database read stays off the UI thread;
            // the result is delivered to onLoadFinished.
            return dataBaseDataManager.getAllHistory(phone);

        }

    }

    @Override
    public Loader<List<HashMap<String, String>>> onCreateLoader(int id, Bundle args) {
        // Takes the host activity as its context; the id and args are ignored because this
        // fragment uses only loader 0.
        return new MyListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<HashMap<String, String>>> arg0,
                               List<HashMap<String, String>> data) {
        // Clearing then adding into the same list keeps the adapter's reference valid while
        // swapping in the new rows.
        historyList.clear();
        historyList.addAll(data);
        adapter.refresh(historyList);
    }

    @Override
    public void onLoaderReset(Loader<List<HashMap<String, String>>> arg0) {
        // On reset the adapter gets null instead of historyList, which leaves historyList as it
        // was.
        adapter.refresh(null);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1537:
                    // The dialog cannot be cancelled, so confirming is the only way out: it clears
                    // the password and per-user flags, marks the user as logged out, drops the
                    // session, closes the XMPP connection, stops the service and push work, then
                    // opens LoginActivity and finishes the host activity.
                    new AlertDialog.Builder(getActivity()).setTitle("警告")
                            .setMessage("您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ifeiluPreference.removePassword(ifeiluPreference.getCurrentUser());
                                    ifeiluPreference.putConfirmBeforeCall(ifeiluPreference.getCurrentUser(), false);
                                    ifeiluPreference.putHasNewVersion(false);
                                    ifeiluPreference.putIsLock(false);
                                    ifeiluPreference.putVlanCid("0");
                                    ifeiluPreference.putIsLogout(true);

                                    ifeiluPreference.removeSession();
                                    XmppTool.closeConnection();
                                    XmppService.stopService(getActivity());
                                    PushManager.stopWork(getActivity());
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }).setCancelable(false).show();
                    break;

                case 1:
                    Toast.makeText(getActivity(), "参数列表不正确", Toast.LENGTH_SHORT).show();
                    break;
                case 2322:
                    Toast.makeText(getActivity(), "异常错误", Toast.LENGTH_SHORT).show();
                    break;
                case 40000: // 连接已断开
                    // Has only a confirm button with no action, so it informs the user and changes
                    // no state.
                    new AlertDialog.Builder(getActivity()).setTitle("连接已断开").setMessage("请检查网络连接，确保网络连接稳定！")
                            .setNegativeButton("确定", null).show();
                    break;
            }
        }
    };
}
