// Stand-in for linphone's org.linphone.core.LinphoneProxyConfig: one SIP account, registered by its core.
package org.linphone.core;

public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	final String proxy;
	boolean registerEnabled;
	/** set when the account was added or edited and its registration must be done again on the next iterate */
	boolean changed = true;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(LinphoneAddress identity, String proxy, boolean enableRegister) {
		this.identity = identity;
		this.proxy = proxy;
		registerEnabled = enableRegister;
	}

	public String getDomain() {
		return identity.domain;
	}

	/** Starts a change; done() applies it. */
	public void edit() {
	}

	public void enableRegister(boolean enable) {
		registerEnabled = enable;
	}

	public void done() {
		changed = true;
	}
}
