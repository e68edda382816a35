/*
 * Blurs a bitmap by shrinking it and then averaging each pixel with its neighbours in a sliding
 * window. The passes alternate between rows and columns by writing each result transposed. The
 * context argument is not read.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 毛玻璃效果：先缩小图片，再做三遍横竖方框模糊（纯 Java，不依赖 RenderScript），
 * 在工作线程调用。返回的是缩小后的模糊图，显示时会被拉伸。
 */
public class BlurUtil {

	/**
	 * A 1000×600 source is blurred at 250×150; each side is at least 1 px, however small the
	 * source.
	 */
	private static final int SCALE = 4;
	/**
	 * With radius 6 the window spans 13 pixels.
	 */
	private static final int RADIUS = 6;

	public Bitmap blurBitmap(Context context, Bitmap bitmap) {
		int w = Math.max(1, bitmap.getWidth() / SCALE);
		int h = Math.max(1, bitmap.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		small.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < 3; i++) {
			// 每遍先横后竖：每次模糊都转置输出，两次后回到原方向
			blurTranspose(pix, tmp, w, h);
			blurTranspose(tmp, pix, h, w);
		}
		return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
	}

	/** 对每一行做滑动窗口平均，结果按转置写入 out */
	private static void blurTranspose(int[] in, int[] out, int w, int h) {
		// Sums are divided by the window width, 13, to get the average of each ARGB channel.
		int div = 2 * RADIUS + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int[] sum = new int[4];
			for (int i = -RADIUS; i <= RADIUS; i++) {
				// The first window is seeded with edge clamping. For x = 0, offsets −6..0 all read
				// pixel 0 (seven times), and 1..6 are capped at w − 1.
				add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
			}
			for (int x = 0; x < w; x++) {
				// Alpha goes through the top bits unshifted. It was summed from p >>> 24, so its
				// average stays 0–255.
				out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16
						| (sum[2] / div) << 8 | sum[3] / div;
				// The window slides right: the pixel at x+7 enters and the one at x−6 leaves, both
				// clamped to the row's ends. The sums are therefore always over exactly 13 values.
				add(sum, in[row + Math.min(x + RADIUS + 1, w - 1)], 1);
				add(sum, in[row + Math.max(x - RADIUS, 0)], -1);
			}
		}
	}

	private static void add(int[] sum, int p, int sign) {
		sum[0] += sign * (p >>> 24);
		sum[1] += sign * ((p >> 16) & 0xff);
		sum[2] += sign * ((p >> 8) & 0xff);
		sum[3] += sign * (p & 0xff);
	}
}
