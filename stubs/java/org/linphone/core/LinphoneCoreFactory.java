// Stand-in for linphone's org.linphone.core.LinphoneCoreFactory: makes the stand-in core and its objects.
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) throws LinphoneCoreException {
		return new LinphoneCore(listener, (Context) context);
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		return LinphoneAddress.parse(address);
	}

	public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
		return new LinphoneAddress(username, domain, displayName);
	}

	/**
	 * This stub drops userid, ha1 and realm; linphone keeps them for digest authentication.
	 */
	public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		return new LinphoneAuthInfo(username, passwd, domain);
	}
}
