// Stand-in for linphone's org.linphone.core.LinphoneCallParams.
package org.linphone.core;

public class LinphoneCallParams {
	boolean videoEnabled, lowBandwidth;

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void enableLowBandwidth(boolean enabled) {
		lowBandwidth = enabled;
	}
}
