/*
 * Process-wide wrapper around one SharedPreferences file that holds login state, session, per-user
 * passwords and settings, and package version info. Each getter supplies its own default for a
 * missing key. Each setter writes one key through an editor and commits it. Per-user and
 * per-company values are kept under keys built by joining the ids with a suffix, so one file holds
 * settings for several accounts.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class IfeiluPreference {
	public static final String USER_PREFERENCES = "user_preferences";

	private Context context;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile IfeiluPreference instance = null;

	private SharedPreferences userSetting;

	/**
	 * Keeps the given context for later package lookups; all reads and writes go to the
	 * user_preferences file.
	 */
	private IfeiluPreference(Context context) {
		userSetting = context.getSharedPreferences(USER_PREFERENCES,
				Context.MODE_APPEND);
		this.context = context;
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static IfeiluPreference getInstance(Context context) {
		if (instance == null) {
			synchronized (IfeiluPreference.class) {
				if (instance == null) {
					instance = new IfeiluPreference(context);
				}
			}
		}
		return instance;
	}

	public boolean getIsOpenVOIP() {
		return userSetting.getBoolean("IsOpenVOIP", false);
	}

	public void putIsOpenVOIP(boolean IsOpenVOIP) {
		// commit writes the change before returning, and its boolean result is not used; every
		// setter below works the same way.
		userSetting.edit().putBoolean("IsOpenVOIP", IsOpenVOIP).commit();
	}

	public boolean getIsOpenCCI() {
		return userSetting.getBoolean("IsOpenCCI", false);

	}

	public void putIsOpenCCI(boolean IsOpenCCI) {
		userSetting.edit().putBoolean("IsOpenCCI", IsOpenCCI).commit();
	}

	public String getCCISip(String phone) {
		// The phone is appended with no separator, e.g. phone 100 gives the key CCISip100.
		return userSetting.getString("CCISip" + phone, "");

	}

	public void putCCISip(String phone, String sip) {
		userSetting.edit().putString("CCISip" + phone, sip).commit();
	}

	public void setNeedUpdateLocalContact(Boolean isNeed) {
		userSetting.edit().putBoolean("UpdateLocalContact", isNeed).commit();
	}

	public Boolean isNeedUpdateLocalContact() {
		// Defaults to true, so an update counts as needed until it is set false; the call-log flag
		// below works the same way.
		return userSetting.getBoolean("UpdateLocalContact", true);
	}

	public void setNeedUpdateCallLog(Boolean isNeed) {
		userSetting.edit().putBoolean("UpdateCallLog", isNeed).commit();
	}

	public Boolean isNeedUpdateCallLog() {
		return userSetting.getBoolean("UpdateCallLog", true);
	}

	public void clearAll() {
		// Removes every key in the file, including per-user passwords and per-company settings.
		userSetting.edit().clear().commit();
	}

	public SharedPreferences getUserSetting() {
		return userSetting;
	}

	public void putOutOfservice(Boolean key) {
		userSetting.edit().putBoolean("OutOfservice", key).commit();
	}

	public Boolean getOutOfservice() {
		return userSetting.getBoolean("OutOfservice", false);
	}

	public void putKey(String phone, String key) {
		// The key is the phone plus _key, e.g. 138 gives 138_key; a missing key reads as an empty
		// string.
		userSetting.edit().putString(phone + "_key", key).commit();
	}

	public String getKey(String phone) {
		return userSetting.getString(phone + "_key", "");
	}

	public void putAutoUpdate(Boolean autoUpdate, String phone) {
		userSetting.edit().putBoolean(phone + "_autoUpdate", autoUpdate)
				.commit();
	}

	public Boolean getAutoUpdate(String phone) {
		return userSetting.getBoolean(phone + "_autoUpdate", false);
	}

	public void putClientID(String clientID) {
		userSetting.edit().putString("clientID", clientID).commit();
	}

	public String getClientID() {
		// A missing id reads as the string 0 rather than null; ChannelID and UserID behave the
		// same way.
		return userSetting.getString("clientID", "0");
	}

	public void putChannelID(String channelID) {
		userSetting.edit().putString("ChannelID", channelID).commit();
	}

	public String getChannelID() {
		return userSetting.getString("ChannelID", "0");
	}

	public void putUserID(String userID) {
		userSetting.edit().putString("UserID", userID).commit();
	}

	public String getUserID() {
		return userSetting.getString("UserID", "0");
	}

	public Boolean getIsLogout() {
		// Defaults to true: with no stored value the user counts as logged out, which keeps
		// XmppService from registering or connecting.
		return userSetting.getBoolean("islogout", true);
	}

	public void putIsLogout(Boolean islogout) {
		userSetting.edit().putBoolean("islogout", islogout).commit();
	}

	public Boolean getIsFirstUpdate() {
		return userSetting.getBoolean("isFirstUpdate", false);
	}

	public void putIsFirstUpdate(Boolean isFirstUpdate) {
		userSetting.edit().putBoolean("isFirstUpdate", isFirstUpdate).commit();
	}

	/** 获取当前用户的密码 */
	public String getCPassword() {
		return userSetting.getString("c_password", null);
	}

	/** 保存用户当前的密码 */
	public void putCPassword(String password) {
		userSetting.edit().putString("c_password", password).commit();
	}

	public String getCompany(String uid) {
		// The uid itself is the key, with no suffix; a missing entry reads as 0.
		return userSetting.getString(uid, "0");
	}

	public void putCompany(String uid, String cid) {
		userSetting.edit().putString(uid, cid).commit();
	}

	public int getCurrentVersion() {
		// Falls back to 7 when the package lookup throws NameNotFoundException.
		int vcode = 7;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			vcode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return vcode;
	}

	public String getCurrentVersionName() {
		// Any exception leaves the empty string as the result.
		String versionae = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionae = packageInfo.versionName;
		} catch (Exception e) {

		}
		return versionae;
	}

	public boolean getHasNewVersion() {
		return userSetting.getBoolean("hasNewVersion", false);
	}

	public void putHasNewVersion(boolean hasNewVersion) {

		userSetting.edit().putBoolean("hasNewVersion", hasNewVersion).commit();
	}

	public boolean isVersionLauched(int version) {
		// The key is the version number plus _lauched, e.g. 12 gives 12_lauched; unmarked versions
		// read false.
		return userSetting.getBoolean(version + "_lauched", false);
	}

	public void markVersionLauched(int version) {
		userSetting.edit().putBoolean(version + "_lauched", true).commit();
	}

	/** 获取session */
	public String getSessionId() {
		return userSetting.getString("session_id", null);
	}

	/** 设置session */
	public void putSessionId(String sessionId) {
		userSetting.edit().putString("session_id", sessionId).commit();
	}

	/** 获取用户名 */
	public String getCurrentUser() {
		// null when absent; XmppService passes this value as the login name.
		return userSetting.getString("current_user", null);
	}

	/** 设置用户名 */
	public void putCurrentUser(String uid) {
		userSetting.edit().putString("current_user", uid).commit();
	}

	/** 获取 showCallNotify */
	public boolean getShowCallNotify() {
		return userSetting.getBoolean("showCallNotify", true);
	}

	/** 设置 showCallNotify */
	public void putShowCallNotify(boolean showCallNotify) {
		userSetting.edit().putBoolean("showCallNotify", showCallNotify)
				.commit();
	}

	/**
	 * 根据用户名获取保存的密码
	 * */
	public String getPassword(String uid) {
		// The key is the uid plus _password; containsPassword and removePassword build the same
		// key, and a missing entry reads as null.
		return userSetting.getString(uid + "_password", null);
	}

	/** 保存用户名为uid的密码 */
	public void putPassword(String uid, String password) {
		userSetting.edit().putString(uid + "_password", password).commit();
	}

	/** 删除用户名为uid的密码 */
	public void removePassword(String uid) {
		userSetting.edit().remove(uid + "_password").commit();
	}

	/**
	 * 是否保存了用户名为uid的密码
	 * */
	public boolean containsPassword(String uid) {
		return userSetting.contains(uid + "_password");
	}

	/** 获取是否要锁定手势 */
	public boolean getIsLock() {
		// Defaults to true, so locking is on until it is turned off.
		return userSetting.getBoolean("isLock", true);
	}

	/** 设置是否锁定手势 */
	public void putIsLock(boolean isLock) {
		userSetting.edit().putBoolean("isLock", isLock).commit();
	}

	/** 获取vlanCId */
	public String getVlanCid() {
		return userSetting.getString("vlanCid", "0");
	}

	/** 设置 vlanCId */
	public void putVlanCid(String vlanCId) {
		userSetting.edit().putString("vlanCid", vlanCId).commit();
	}

	/** 获取vlanKey */
	public String getVlanKey() {
		return userSetting.getString("vlanKey", "0");
	}

	/** 设置 vlanKey */
	public void putVlanKey(String routeKey) {
		userSetting.edit().putString("vlanKey", routeKey).commit();
	}

	/* 是否存在保存在session */
	public boolean containSession() {
		return userSetting.contains("session_id");
	}

	public void removeSession() {
		userSetting.edit().remove("session_id").commit();
	}

	/**
	 * 根据 用户名 公司id 和 vlankey 获取用户在这个公司的默认呼出号码栏位
	 * */
    public String getUserCompanyDefaultNumField(String uid, String cid, String routeKey) {
        // For example, uid u1, cid c2 and routeKey r3 give u1_c2_r3_default_field; when absent,
        // the field is phone1.
        String key = uid + "_" + cid + "_" + routeKey + "_default_field";
        return userSetting.getString(key, "phone1");
    }

    /** 保存 用户名 公司id 和 vlankey 来保存用户在这个公司的默认呼出号码栏位 */
    public void putUserCompanyDefaultNumField(String uid, String cid, String field, String routeKey) {
        // Takes field before routeKey, unlike the getter's parameter order, but builds the same
        // key.
        String key = uid + "_" + cid + "_" + routeKey + "_default_field";
        userSetting.edit().putString(key, field).commit();
    }

    /** 获取是否要 自动更新公司 */
    public boolean getUserCompanyAutoUpdate(String uid, String cid) {
        // For example, u1 and c2 give u1_c2_autoupdate, with false as the default; this key is
        // separate from the phone-based _autoUpdate setting above.
        String key = uid + "_" + cid + "_autoupdate";
        return userSetting.getBoolean(key, false);
    }

    /** 保存是否要 自动更新公司 */
    public void putUserCompanyAutoUpdate(String uid, String cid, boolean auto) {
        String key = uid + "_" + cid + "_autoupdate";
        userSetting.edit().putBoolean(key, auto).commit();
    }

    /** 获取 屏幕密码保护 */
    public boolean getUserScreenProtect(String uid) {
        // The key is the uid plus _screenprotect; it is off by default.
        return userSetting.getBoolean(uid + "_screenprotect", false);
    }

    /** 保存 屏幕密码保护 */
    public void putUserScreenProtect(String uid, boolean protect) {
        userSetting.edit().putBoolean(uid + "_screenprotect", protect).commit();
    }

    /** 获取 呼出后决选电话号码后 确认弹出电话选择列表 */
    public boolean getConfirmBeforeCall(String uid) {
        return userSetting.getBoolean(uid + "_confirmB4Call", false);
    }

    /** 保存 呼出后决选电话号码后 确认弹出电话选择列表 */
    public void putConfirmBeforeCall(String uid, boolean confirmB4Call) {
        userSetting.edit().putBoolean(uid + "_confirmB4Call", confirmB4Call).commit();
    }
}
