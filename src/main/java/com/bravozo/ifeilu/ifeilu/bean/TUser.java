package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

/** 登录用户，对应表 t_user */
public class TUser {
	private String phone; // 登录手机号
	private String sid; // 会话ID
	private String lastLoginTime; // 最后登录时间(毫秒)
	private String state; // 用户状态

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setState(String state) {
		this.state = state;
	}

	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("uPhone", phone);
		values.put("sId", sid);
		values.put("uLastLoginTime", lastLoginTime);
		// A login sets no state, so the state stored by an earlier update is kept.
		if (state != null) {
			values.put("uState", state);
		}
		return values;
	}
}
