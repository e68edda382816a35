/*
 * Turns Chinese text into uppercase pinyin, either full syllables or initials. It also maps
 * letters onto phone keypad digits. The pinyin results feed converEnToNumber, for example "张三" →
 * "ZS" → "97".
 */
package com.bravozo.ifeilu.ifeilu.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * 汉字转拼音（pinyin4j，多音字取第一个读音）及拼音转电话键盘数字，用于排序、A-Z 索引和 T9 搜索。
 * 非汉字原样保留（字母转大写）；null 返回 null。
 */
public class ConverChineseCharToEn {

	/**
	 * One digit per letter A–Z, indexed by c − 'A'. For example, 'S' is index 18 and maps to '7'.
	 */
	private static final String KEYS = "22233344455566677778889999";

	/** 每个字的拼音首字母，大写，如 "张三" → "ZS" */
	public static String converterToAllFirstSpellsUppercase(String chines) {
		return convert(chines, true);
	}

	/** 全拼，大写，如 "张三" → "ZHANGSAN" */
	public static String converterToPingYingHeadUppercase(String chines) {
		return convert(chines, false);
	}

	/** 字母转为电话键盘上的数字（ABC→2 … WXYZ→9），数字保留，其余字符去掉 */
	public static String converEnToNumber(String en) {
		if (en == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Locale.US makes sure uppercasing doesn't depend on the device's language setting.
		for (char c : en.toUpperCase(Locale.US).toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				sb.append(KEYS.charAt(c - 'A'));
			} else if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * headOnly picks between the first letter of the reading and the whole reading. Both public
	 * converters share this one loop.
	 */
	private static String convert(String chines, boolean headOnly) {
		if (chines == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as V, so every output character stays within A–Z.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : chines.toCharArray()) {
			String[] pinyin = null;
			// Characters up to 128 skip the lookup and go straight to the uppercase branch.
			if (c > 128) {
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			// PinyinHelper gives null for characters that have no reading; like ASCII, they are
			// kept as they are. So "张a" becomes "ZHANGA" or "ZA".
			if (pinyin != null && pinyin.length > 0) {
				sb.append(headOnly ? pinyin[0].substring(0, 1) : pinyin[0]);
			} else {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
