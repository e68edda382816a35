// Stand-in for linphone's org.linphone.core.LinphoneCoreListenerBase: a listener that ignores every event.
package org.linphone.core;

public class LinphoneCoreListenerBase implements LinphoneCoreListener {
	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
	}
}
