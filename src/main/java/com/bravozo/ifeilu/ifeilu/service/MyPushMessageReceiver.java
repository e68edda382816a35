/*
 * Receives callbacks from the push SDK and turns them into stored ids, notifications, database
 * updates and broadcasts. onBind saves the user and channel ids the SDK assigns. When a session
 * exists and the user is not logged out, it also uploads them on a background thread. onMessage
 * parses each pass-through message as JSON and branches on pushType: most types look up a company
 * by cid, routeKey and the current user, and act only when that lookup is non-empty. Other types
 * log the user out, check for a newer app version, or set a preference flag, all through the
 * shared preference store held in mPreference.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NotificationUtil;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class
            .getSimpleName();

    /**
     * Not set in a constructor; every callback except onUnbind and onNotificationArrived assigns
     * it from its own context before use, and the background threads read it later.
     */
    private IfeiluPreference mPreference;

    /**
     * 调用PushManager.startWork后，sdk将对push
     * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
     * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
     * 
     * @param context
     *            BroadcastReceiver的执行Context
     * @param errorCode
     *            绑定接口返回值，0 - 成功
     * @param appid
     *            应用id。errorCode非0时为null
     * @param userId
     *            应用user id。errorCode非0时为null
     * @param channelId
     *            应用channel id。errorCode非0时为null
     * @param requestId
     *            向服务端发起的请求id。在追查问题时有用；
     * @return none
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        // Logged for every result, so failed binds appear here with null appid, userId and
        // channelId.
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        mPreference = IfeiluPreference.getInstance(context);
        // Only errorCode 0 writes ids; a failed bind returns without overwriting whatever ids were
        // stored before.
        if (errorCode == 0) {
            mPreference.putUserID(userId);
            mPreference.putChannelID(channelId);
            // The upload needs both ids, a non-empty session id and a logged-in state; when any is
            // missing the ids are only kept locally.
            if (channelId != null && userId != null
                    && mPreference.getSessionId() != null
                    && !"".equals(mPreference.getSessionId())
                    && !mPreference.getIsLogout()) {
                // The network call runs off the receiver's thread; it reads the ids back from
                // preferences instead of using the parameters, so it sends whatever is stored when
                // the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpDataManager
                                    .getInstance(context)
                                    .commitClientId(
                                            mPreference.getSessionId(),
                                            mPreference.getChannelID(),
                                            mPreference.getUserID(),
                                            "iep_and");
                            // Reached only when commitClientId returns normally; a
                            // ClientProtocolException or IOException skips this, leaves the
                            // first-update flag unchanged and is only printed.
                            mPreference.putIsFirstUpdate(false);
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 接收透传消息的函数。
     * 
     * @param context
     *            上下文
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        mPreference = IfeiluPreference.getInstance(context);
        System.out.println(message);
        // The current user value is part of every company lookup below and is the key for the
        // per-user SIP setting cleared in case 8.
        String phone = mPreference.getCurrentUser();
        try {
            // Text that is not valid JSON throws JSONException here, and the whole message is
            // dropped after the stack trace is printed; the opt* reads below return defaults
            // instead of throwing.
            JSONObject jsonObject = new JSONObject(message);
            String title = jsonObject.optString("pushTitle");
            // optString gives an empty string for a missing key, so a missing or empty pushTitle
            // falls back to the fixed app title.
            if (title == null || "".equals(title)) {
                title = "飞录";
            }
            // optInt yields 0 for a missing or non-numeric pushType, which matches no case and is
            // ignored by the default branch.
            int pushType = jsonObject.optInt("pushType");
            String pushValue = jsonObject.optString("pushValue");
            int cid;
            String routeKey;
            // Example: {"pushType":2,"cid":15,"routeKey":"r","pushValue":"hi"} looks up company
            // "15" for the current user and "r"; if a name comes back, a notification is sent with
            // the pushTitle (or the fixed title) and "hi", company "15" gets state "0", and a
            // "reflash" broadcast follows.
            switch (pushType) {
            case 1:
                // 公告
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                // An empty lookup result suppresses everything in the case; every company-scoped
                // case (1 to 7, 11 and 12) uses this same guard.
                if (!"".equals(str_company)) {
                    NotificationUtil.sendMSG(context, "公告:" + title,
                            pushValue, 10000, 1);
                }
                break;
            // Cases 2 to 6 differ only in the id argument passed to sendMSG (10001 for 2 and 3,
            // 10002 for 4 to 6) and the state written: 2 writes "0", 3 "1", 4 "0", 5 "4", 6 "5".
            case 2:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company1 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company1)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10001, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "0");
                    // The broadcast is sent after setState, so receivers of the "reflash" action
                    // with extra reflash=yes read the new state when they reload.
                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 3:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company2 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company2)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10001, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "1");
                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 4:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company4 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company4)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10002, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "0");
                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 5:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company5 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company5)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10002, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "4");
                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 6:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company6 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company6)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10002, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "5");
                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 7:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company7 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company7)) {
                    // Unlike the other cases, the title is built from the looked-up company name
                    // rather than pushTitle, and the company gets a has-new-data flag scoped by
                    // routeKey instead of a state value.
                    NotificationUtil.sendMSG(context, str_company7 + "有更新",
                            pushValue, 10002, 2);

                    DataBaseDataManager.getInstance(context).setHasNewData(
                            cid + "", "1", routeKey);

                    Intent it = new Intent();
                    it.setAction("reflash");
                    it.putExtra("reflash", "yes");
                    context.sendBroadcast(it);
                }
                break;
            case 8:

                // 账号在别处
                // 清除保留session id
                System.out.println("---------账号别处已登录");
                // Logout when the account is in use elsewhere: per-user settings and the stored
                // password are cleared, several flags are reset, the session is removed, and then
                // the SIP service, the XMPP connection and service, and push are stopped before
                // notifications are cancelled.
                mPreference.putCCISip(phone, "");
                Intent sipIntent = new Intent(context, CCISipService.class);
                context.stopService(sipIntent);
                mPreference.removePassword(mPreference.getCurrentUser());
                mPreference.putConfirmBeforeCall(mPreference.getCurrentUser(),
                        false);
                mPreference.putHasNewVersion(false);
                mPreference.putIsLock(false);
                mPreference.putVlanCid("0");
                // This flag also stops later onBind uploads and type 13 notifications, since both
                // check getIsLogout.
                mPreference.putIsLogout(true);
                mPreference.removeSession();
                XmppTool.closeConnection();
                // 关闭xmpp推送
                XmppService.stopService(context);
                // 关闭push
                PushManager.stopWork(context);
                // 取消显示的notification
                NotificationUtil.cancelAllMSG(context);

                // Sent last, after all state is cleared, so a receiver of the "dologout" action
                // (extra doST=out) sees the user already logged out.
                Intent mit = new Intent();
                mit.setAction("dologout");
                mit.putExtra("doST", "out");
                context.sendBroadcast(mit);
                break;
            case 9:
                // 版本更新
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String resultstr = HttpDataManager.getInstance(
                                    context).checkVerson();
                            // The response must be a JSON object whose "data" value is read as a
                            // string and parsed again, holding url and versionCode; a missing
                            // field throws JSONException, which is only printed.
                            JSONObject jo = new JSONObject(resultstr);
                            String jsstr = jo.getString("data");
                            JSONObject joo = new JSONObject(jsstr);

                            String url = joo.getString("url");
                            int versionCode = joo.getInt("versionCode");

                            int currentVcode = mPreference.getCurrentVersion();
                            // Notifies only when the server versionCode is strictly greater than
                            // the stored one, e.g. 12 against 11 notifies, while 11 against 11
                            // does not.
                            if (versionCode > currentVcode) {
                                NotificationManager mNM = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                // Set the icon, scrolling text and timestamp
                                Notification notification = new Notification(
                                        R.drawable.ic_launcher_m, "版本更新",
                                        System.currentTimeMillis());
                                // Set the info for the views that show in the
                                // notification panel.
                                Intent i = new Intent(context,
                                        MainActivity.class);
                                i.putExtra("url", url);
                                // CLEAR_TOP finishes any activities above an existing MainActivity
                                // so that instance receives the url extra rather than a new one
                                // being stacked on top.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // FLAG_UPDATE_CURRENT with request code 11000 replaces the extras
                                // of an earlier matching pending intent, so a later update
                                // notification carries the newer url.
                                PendingIntent pendingIntent = PendingIntent
                                        .getActivity(
                                                context,
                                                11000,
                                                i,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                // 实例化通知信息
                                notification.setLatestEventInfo(context,
                                        "版本更新", "版本已更新!", pendingIntent);
                                // 点击后自动清除
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                notification.defaults = Notification.DEFAULT_ALL;
                                // DEFAULT_ALL turns on the default sound, vibration and lights,
                                // and reusing id 11000 makes a repeat update notification replace
                                // the earlier one.
                                mNM.notify(11000, notification);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case 10:
                // Only the flag is stored; no notification or broadcast is sent for this type.
                mPreference.putOutOfservice(true);
                break;
            case 11:
                // Cases 11 and 12 behave like cases 4 to 6, writing state "2" and "3", but send no
                // "reflash" broadcast afterwards.
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company8 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company8)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10002, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "2");
                }
                break;
            case 12:
                cid = jsonObject.optInt("cid");
                routeKey = jsonObject.optString("routeKey");
                String str_company9 = DataBaseDataManager.getInstance(context)
                        .getCompanyNameByID(cid + "", phone, routeKey);
                if (!"".equals(str_company9)) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            10002, 2);
                    DataBaseDataManager.getInstance(context).setState(cid + "",
                            "3");
                }
                break;
            case 13:
                // Shown only to a logged-in user while the XMPP service reports no connection.
                if (!mPreference.getIsLogout() && !XmppService.isConnection) {
                    NotificationUtil.sendMSG(context, title, pushValue,
                            20000, 1);
                }
                break;
            default:
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
     * 
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        // The click is only logged; nothing is opened or stored here.
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);
        mPreference = IfeiluPreference.getInstance(context);
    }

    /**
     * setTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags
     *            设置成功的tag
     * @param failTags
     *            设置失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        // Tag results are only logged; neither list is kept.
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        mPreference = IfeiluPreference.getInstance(context);
    }

    /**
     * delTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags
     *            成功删除的tag
     * @param failTags
     *            删除失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        mPreference = IfeiluPreference.getInstance(context);
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示列举tag成功；非0表示失败。
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);
        mPreference = IfeiluPreference.getInstance(context);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // Only logs; stored user and channel ids are not touched here, so they remain in
        // preferences after an unbind.
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);

    }

    /**
     * 接收通知到达的函数。
     * 
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {
    }
}
