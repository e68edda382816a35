/*
 * Watches the phone's call state for the lifetime of the service and shows a dialog of matching
 * cards when a call rings or is placed. onStartCommand records an outgoing number, passed in the
 * "outphone" extra, into default shared preferences, and the nested listener reads it back when
 * the phone goes off-hook. The listener saves each state under call_state so the next callback can
 * compare against the previous one. When a call ends, it closes the dialog and, after a short
 * delay, copies the latest call logs into the database. findCards runs the card lookup only when a
 * session and current user exist.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.CallNotifyDialog;

import java.util.ArrayList;
import java.util.List;

//来电 服务
public class PhoneReceiverService extends Service {

    private IfeiluPhoneStateListener mListener;

    private static final String LOGTAG = "phoneReceiver";
    private static final String CALL_STATE_KEY = "call_state";
    public static final String OUTPHONE_NUMBER = "outphone";

    SharedPreferences preferences;
    private TelephonyManager mTManger;

    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }

    @Override
    public void onCreate() {
        Log.d(LOGTAG, "phoneReceiver Create");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mListener = new IfeiluPhoneStateListener();
        mTManger = (TelephonyManager) super.getSystemService(TELEPHONY_SERVICE);

        // Registration here and LISTEN_NONE in onDestroy tie the listener to the service lifetime,
        // so no callbacks reach a destroyed service.
        mTManger.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "phoneReceiver destroyed");
        mTManger.listen(mListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Only used to tell log lines apart; incremented on each start and state change.
     */
    private static int DEBUG_HELP_NUMBER = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOGTAG, "service started." + DEBUG_HELP_NUMBER++);
        if (intent != null) {
            String outphone = intent.getStringExtra(OUTPHONE_NUMBER);
            // A missing extra leaves the stored number unchanged, while an empty extra puts null,
            // which removes the "phone" key.
            if (outphone != null) {
                preferences
                        .edit()
                        .putString("phone",
                                TextUtils.isEmpty(outphone) ? null : outphone)
                        .commit();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class IfeiluPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(LOGTAG, "CallStateChanged :" + incomingNumber + ";state="
                    + state + ";TEST:" + DEBUG_HELP_NUMBER++);

            // The previous state is read before the new one is written; the default 0 equals
            // CALL_STATE_IDLE, so the first callback counts as coming from idle.
            int oldCallState = preferences.getInt(CALL_STATE_KEY, 0);
            preferences.edit().putInt(CALL_STATE_KEY, state).commit();

            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(LOGTAG, "CALL_STATE_IDLE");// 挂断

                // Closes only on a real transition into idle, e.g. off-hook (2) to idle (0), not
                // on a repeated idle callback.
                if (oldCallState != TelephonyManager.CALL_STATE_IDLE) {
                    CallNotifyDialog.getInstance(PhoneReceiverService.this)
                            .close();
                }

                // 拨号结束，查找日志，并写入table
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Waits 500 ms before copying the call logs; an interrupt only cuts
                            // the wait short, and the copy still runs, even when the previous
                            // state was already idle.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DataBaseDataManager
                                .getInstance(PhoneReceiverService.this)
                                .copyLastCallLogs(PhoneReceiverService.this);
                    }
                }).start();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Rings with a null or empty caller number show nothing.
                if (incomingNumber != null && !incomingNumber.equals("")) {
                    Log.d(LOGTAG, "CALL_STATE_RINGING");// 响铃
                    List<TCard> l = findCards(incomingNumber);
                    Log.d(LOGTAG, "incomingNumber:" + incomingNumber
                            + ";result:" + l.size());
                    if (l != null && l.size() != 0) {
                        CallNotifyDialog.getInstance(PhoneReceiverService.this)
                                .show(l, incomingNumber);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(LOGTAG, "CALL_STATE_OFFHOOK");// 拨出
                final String outphone = preferences.getString("phone", null);
                // Only an off-hook that follows idle, a call placed from this phone, uses the
                // stored number; answering moves from ringing to off-hook and is skipped, since
                // any dialog for it came from the ringing branch.
                if (oldCallState == TelephonyManager.CALL_STATE_IDLE
                        && outphone != null) {
                    List<TCard> l = findCards(outphone);
                    if (l != null && l.size() != 0) {
                        CallNotifyDialog.getInstance(PhoneReceiverService.this)
                                .show(l, outphone);
                    }
                }
                Log.d(LOGTAG, "CALL_STATE_OFFHOOK:" + outphone);
                break;
            default:
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Without a session or current user the result is an empty list, so callers can check its size
     * directly.
     */
    private List<TCard> findCards(String phoneNumber) {
        DataBaseDataManager dm = DataBaseDataManager
                .getInstance(PhoneReceiverService.this);
        IfeiluPreference pref = IfeiluPreference
                .getInstance(PhoneReceiverService.this);

        if (pref.containSession()) {
            String phoneNum = pref.getCurrentUser();
            if (phoneNum != null) {
                return dm.findCardByPhoneNum(phoneNumber, pref.getCurrentUser());
            }
        }

        return new ArrayList<TCard>();
    }
}
