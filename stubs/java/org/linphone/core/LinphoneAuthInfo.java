// Stand-in for linphone's org.linphone.core.LinphoneAuthInfo: the credentials a registration answers a challenge with.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username, password, domain;

	LinphoneAuthInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}
}
