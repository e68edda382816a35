/*
 * An SDK entry point built on CCISipSDKBase that adds login overloads: the two-argument form
 * defaults sipmode to 1, and each form sends userName twice to the base's five-argument login.
 */
package com.pelmenix.sipsdk;

import android.app.Application;
import android.content.Context;

public class CCISipSdk extends CCISipSDKBase {
	private static String C_SIP_AGENT_STRING = "CCISIP VoIP SDK for Android";

	public CCISipSdk(Application app) {
		super(app);
	}

	/**
	 * Writes '\0' into a local one-element array; the loop runs once with i = 0, so the index 0 -
	 * i is 0.
	 */
	private static void clearCharBuffer() {
		final char[] apnsBuffer = new char[1];
		for (int i = 0; i < 1; i++) {
			apnsBuffer[0 - i] = '\0';
		}
	}
	
	public int login(Context ctx, String userName, String userPassword) {
		return login(ctx, 1, userName,
				userPassword);
	}

	public int login(Context ctx, int sipmode, String userName,
			String userPassword) {
		// userName fills both the fourth and fifth parameters of the base login.
		return login(ctx, sipmode, userName, userName, userPassword);
	}
}
