/*
 * Checks whether text has the form of an email address.
 */
package com.bravozo.ifeilu.ifeilu.util;

import java.util.regex.Pattern;

/**
 * 字符格式校验。
 */
public class CharacterFormatUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** 是否为邮箱地址，如 name@example.com */
	public static boolean isEmail(String email) {
		// Surrounding spaces are trimmed before matching; null gives false.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
