// Stand-in for linphone's SIP engine (org.linphone.core.LinphoneCore). No SIP goes on the network: the core keeps
// the accounts and calls as state and reports every change to its listeners from iterate(), as linphone does.
// The host (the SIP server and the far end of each call) is driven through the public "host" methods below.
package org.linphone.core;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	/** Host: while set, the registrar refuses every registration with this reason. */
	public static volatile String registrarRefusal;

	private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<LinphoneCoreListener>();
	private final List<LinphoneProxyConfig> proxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final List<Runnable> events = new ArrayList<Runnable>();
	private final AudioManager audio;
	private LinphoneProxyConfig defaultProxy;
	private boolean networkReachable;

	LinphoneCore(LinphoneCoreListener listener, Context context) {
		listeners.add(listener);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addListener(LinphoneCoreListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
			throws LinphoneCoreException {
		return new LinphoneProxyConfig(LinphoneAddress.parse(identity), proxy, enableRegister);
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
		proxies.add(cfg);
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public synchronized void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	/** Runs the engine: does pending registrations, then reports every change since the last call. */
	public void iterate() {
		List<Runnable> due;
		synchronized (this) {
			if (networkReachable) {
				for (LinphoneProxyConfig cfg : proxies) {
					if (cfg.changed) {
						cfg.changed = false;
						register(cfg);
					}
				}
			}
			due = new ArrayList<Runnable>(events);
			events.clear();
		}
		for (Runnable event : due) {
			event.run();
		}
	}

	private void register(LinphoneProxyConfig cfg) {
		if (!cfg.registerEnabled) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				registrationChanged(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			}
			return;
		}
		registrationChanged(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
		String refusal = registrarRefusal;
		if (refusal == null) {
			refusal = "Unauthorized";
			for (LinphoneAuthInfo info : authInfos) {
				if (info.username.equals(cfg.identity.username)) {
					refusal = null;
				}
			}
		}
		if (refusal == null) {
			registrationChanged(cfg, RegistrationState.RegistrationOk, "Registration successful");
		} else {
			registrationChanged(cfg, RegistrationState.RegistrationFailed, refusal);
		}
	}

	private void registrationChanged(final LinphoneProxyConfig cfg, final RegistrationState state, final String message) {
		cfg.state = state;
		events.add(new Runnable() {
			public void run() {
				for (LinphoneCoreListener l : listeners) {
					l.registrationState(LinphoneCore.this, cfg, state, message);
				}
			}
		});
	}

	private void callChanged(final LinphoneCall call, final LinphoneCall.State state, final String message) {
		call.state = state;
		if (state == LinphoneCall.State.CallReleased) {
			calls.remove(call);
		}
		events.add(new Runnable() {
			public void run() {
				for (LinphoneCoreListener l : listeners) {
					l.callState(LinphoneCore.this, call, state, message);
				}
			}
		});
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
			throws LinphoneCoreException {
		if (!networkReachable) {
			throw new LinphoneCoreException("Network unreachable");
		}
		LinphoneCall call = new LinphoneCall(to, params);
		calls.add(call);
		callChanged(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
		return call;
	}

	/** Releases the engine: no listener hears from it again. */
	public synchronized void destroy() {
		listeners.clear();
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (!calls.contains(call) || call.state != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		callChanged(call, LinphoneCall.State.Connected, "Connected");
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			callChanged(call, LinphoneCall.State.CallEnd, "Call terminated");
			callChanged(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	public boolean isSpeakerEnabled() {
		return audio.isSpeakerphoneOn();
	}

	public void enableSpeaker(boolean on) {
		audio.setSpeakerphoneOn(on);
	}

	public boolean isMicMuted() {
		return audio.isMicrophoneMute();
	}

	public void muteMic(boolean muted) {
		audio.setMicrophoneMute(muted);
	}

	// ---- host: the far end of the calls ----

	/** An INVITE from fromUri (e.g. "sip:8001@example.org") reaches this phone. */
	public synchronized LinphoneCall receiveCall(String fromUri) throws LinphoneCoreException {
		LinphoneCall call = new LinphoneCall(LinphoneAddress.parse(fromUri), createDefaultCallParameters());
		calls.add(call);
		callChanged(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	/** The callee's phone rings. */
	public synchronized void remoteRinging(LinphoneCall call) {
		if (call.state == LinphoneCall.State.OutgoingProgress) {
			callChanged(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		}
	}

	/** The callee answers. */
	public synchronized void remoteAnswer(LinphoneCall call) {
		if (call.state == LinphoneCall.State.OutgoingProgress || call.state == LinphoneCall.State.OutgoingRinging) {
			callChanged(call, LinphoneCall.State.Connected, "Connected");
		}
	}

	/** The far end hangs up (or, for an incoming call not yet answered, the caller gives up). */
	public synchronized void remoteHangUp(LinphoneCall call) {
		if (calls.contains(call)) {
			callChanged(call, LinphoneCall.State.CallEnd, "Call ended");
			callChanged(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	/** The call fails before it is answered (busy, declined, not found...), with the SIP reason. */
	public synchronized void remoteFail(LinphoneCall call, String reason) {
		if (calls.contains(call) && call.state != LinphoneCall.State.Connected) {
			callChanged(call, LinphoneCall.State.Error, reason);
			callChanged(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}
}
