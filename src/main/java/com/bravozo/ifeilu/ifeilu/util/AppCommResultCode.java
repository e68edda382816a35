/*
 * Maps numeric result codes to a fixed set of named errors, each with a description, and turns a
 * raw code back into its constant.
 */
package com.bravozo.ifeilu.ifeilu.util;

public enum AppCommResultCode {
	UNKNOW_ERROR(0, "未知错误"),
	
	PARAMLIST_INCORRECT(1, "参数列表不正确"),
	
	/**
	 * Codes are grouped by their high byte: 0x01xx for phone users, 0x02xx for company users,
	 * 0x03xx for companies, and so on; e.g. 0x0401 is 1025.
	 */
	APPUSER_NOT_FOUND(0x0100, "手机号未注册"),
	APPUSER_DISABLED(0x0101, "手机号不可用"),
	
	COMPANYUSER_DISABLED(0x0201, "用户已停用"),
	COMPANYUSER_NOT_FOUND(0x0202, "用户未找到"),
	COMPANYUSER_NEED_UPDATE(0x0203, "用户需要更新"),
	COMPANYUSER_NOTNEED_UPDATE(0x0204, "用户不需要更新"),
	
	COMPANY_NOT_FOUND(0x0310, "企业未找到"),
	COMPANY_DISABLED(0x0311, "企业已停用"),
	COMPANY_SERVICE_EXPIRED(0x0312, "企业服务已过期"),
	
	PASSWORD_NOT_MATCH(0x0401, "密码错误"),
	PASSWORD_NOT_SET(0x0402, "密码未设置"),
	PASSWORD_SET(0x0403, "密码已设置"),
	
	ActivationCode_NOT_MATCH(0x0500, "验证码错误"),
	ActivationCode_EXPIRED(0x0501, "验证码已过期"),
	
	SESSIONID_NOT_MATCH(0x0601,"账号在别处已登录"),
	PHONENUM_PATTERN_ERROR(0x0700,"手机号码格式错误"),
	PHONE_GERERATED(0x0800,"手机clientId已存在");
	
	private int value = 0;
	private String comment;
	
	private AppCommResultCode (int value, String comment) {
		this.value = value;
		this.comment = comment;
	}
	public int getValue() {
		return value;
	}
	public String getComment() {
		return comment;
	}
	
	/**
	 * Changes the text on the shared enum constant, so every later reader in the process sees the
	 * new comment.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Linear search over values(); all codes are distinct, and an unknown code such as 2 or 0x0600
	 * returns null.
	 */
	public static AppCommResultCode fromValue(int num) {
		for (AppCommResultCode ele : AppCommResultCode.values()) {
			if (ele.getValue() == num) {
				return ele;
			}
		}
		return null;
	}
}
