/*
 * Keeps a SIP login running while VoIP is turned on in the app preferences. onCreate logs in
 * through SipManager only when the "sipdemo" preferences hold a non-empty name, ip and password.
 * onStartCommand returns START_STICKY so the system recreates the service after killing it, and
 * onDestroy logs out and then starts the service again.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.SipManager;

public class SipService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With VoIP off, the service stays running without any login.
        if (IfeiluPreference.getInstance(this).getIsOpenVOIP()) {
            SharedPreferences prefs = getSharedPreferences("sipdemo",
                    MODE_APPEND);
            String tempUsername = prefs.getString("name", "");
            String tempDomain = prefs.getString("ip", "");
            String tempPassword = prefs.getString("password", "");

            // All three stored values must be non-empty; a missing key reads as "" and skips the
            // login.
            if (!"".equals(tempPassword) && !"".equals(tempDomain)
                    && !"".equals(tempUsername)) {

                System.out.println("开启VoIP服务+++++++++++++++++++++++++");
                SipManager.createInstance(this);
                // An existing core is logged out first, so login always starts from a logged-out
                // state; logging out drops the instance, so the login creates it again.
                if (SipManager.getInstance().mLc != null) {
                    SipManager.getInstance().logoutSip();
                }
                SipManager.createInstance(this).loginSip();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Logs out only when an instance with a core exists.
        if (SipManager.getInstance() != null) {
            if (SipManager.getInstance().mLc != null) {
                SipManager.getInstance().logoutSip();
            }
        }
        super.onDestroy();
        // Starting itself from onDestroy means a stop leads to a new onCreate, with a fresh login
        // attempt when the preferences allow it.
        Intent sipIntent = new Intent(this, SipService.class);
        startService(sipIntent);
        System.out.println("关闭VoIP服务+++++++++++++++++++++++++");
    }
}
