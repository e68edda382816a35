// Stand-in for linphone's org.linphone.core.LinphoneCoreListener: the events the stand-in core reports,
// always from LinphoneCore.iterate().
package org.linphone.core;

public interface LinphoneCoreListener {
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
}
