// Stand-in for linphone's org.linphone.core.LinphoneCall: one call of the stand-in core.
package org.linphone.core;

public class LinphoneCall {
	/**
	 * Linphone also has Idle, StreamsRunning, Paused and more; this stub has none of them.
	 */
	public enum State {
		IncomingReceived, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected, Error, CallEnd, CallReleased
	}

	private final LinphoneAddress remote;
	final LinphoneCallParams params;
	volatile State state;

	LinphoneCall(LinphoneAddress remote, LinphoneCallParams params) {
		this.remote = remote;
		this.params = params;
	}

	public LinphoneAddress getRemoteAddress() {
		return remote;
	}

	public State getState() {
		return state;
	}
}
