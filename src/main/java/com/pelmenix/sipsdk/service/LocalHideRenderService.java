/*
 * A subclass of LocalHideRenderServer that adds only a private helper that clears a local char
 * array.
 */
package com.pelmenix.sipsdk.service;

import com.huawei.esdk.te.video.LocalHideRenderServer;

public class LocalHideRenderService extends LocalHideRenderServer {
	private static void clearCharBuffer() {
		final char[] apnsBuffer = new char[1];
		for (int i = 0; i < 1; i++) {
			apnsBuffer[0 - i] = '\0';
		}
	}
}
