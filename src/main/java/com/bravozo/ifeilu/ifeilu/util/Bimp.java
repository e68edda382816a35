/*
 * Static, process-wide holders for picked images, shared by any class that reads or writes them.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 当前选中/显示的图片：drr 为路径，bmp 为对应位图，max 为张数。
 * 工作线程会往里追加，故列表是同步的。
 */
public class Bimp {

	/**
	 * Nothing in this class keeps max equal to the list sizes; callers set it.
	 */
	public static int max = 0;

	public static List<String> drr = Collections
			.synchronizedList(new ArrayList<String>());

	public static List<Bitmap> bmp = Collections
			.synchronizedList(new ArrayList<Bitmap>());
}
