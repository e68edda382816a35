// Stand-in for the CCI video-call SDK (com.pelmenix.sipsdk.CCISipSDKBase). No SIP or media goes on the network:
// the login and the calls are kept as state, and every event goes to the OnCCISIPEvent listener on the main thread.
// The host (the SIP server and the far end of each call) is driven through the public "host" methods below.
// A call that ends here (hang-up, or reject of an invite that rang) is reported closed, as one the far end ends;
// an invite rejected while it is being offered (inside onInviteIncoming) is refused at once and opened no session.
package com.pelmenix.sipsdk;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import object.StreamInfo;

public abstract class CCISipSDKBase {
	public static final String AUDIO_CODECS = "PCMU", VIDEO_CODECS = "H264";
	private static final String DTMF = "0123456789*#ABCD";

	/** One call: the far end's account, its direction and what flows in it. */
	public static class Call {
		public final String remote;
		public final boolean incoming;
		public boolean video, connected, sendingVideo;
		boolean offered;
		public final StringBuilder dtmf = new StringBuilder();

		Call(String remote, boolean incoming, boolean video) {
			this.remote = remote;
			this.incoming = incoming;
			this.video = video;
		}
	}

	private final AudioManager audio;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Call> sessions = new HashMap<String, Call>();
	private OnCCISIPEvent listener;
	private String user;
	private boolean registered;
	private int nextSessionId = 1;
	private int refusalCode;
	private String refusalText;
	private String updateSession;
	private boolean updateVideo;
	private boolean frontCamera = true;
	private int videoQuality, videoOrientation;

	public CCISipSDKBase(Application app) {
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setOnSIPEvent(OnCCISIPEvent listener) {
		this.listener = listener;
	}

	private void post(Runnable event) {
		handler.post(event);
	}

	public synchronized int login(Context ctx, int sipmode, String userName, String userName2, String userPassword) {
		user = userName;
		registered = refusalCode == 0;
		final int code = refusalCode;
		final String text = refusalText;
		post(new Runnable() {
			public void run() {
				if (code == 0) {
					listener.onRegisterSuccess("OK", 200);
				} else {
					listener.onRegisterFailure(text, code);
				}
			}
		});
		return 0;
	}

	public synchronized void logout() {
		registered = false;
		user = null;
		sessions.clear();
	}

	public synchronized String call(String callee, boolean video) {
		final String sid = String.valueOf(nextSessionId++);
		if (registered) {
			sessions.put(sid, new Call(callee, false, video));
		} else {
			post(new Runnable() {
				public void run() {
					listener.onInviteFailure(sid, "Not registered", -1);
				}
			});
		}
		return sid;
	}

	public synchronized int answerCall(final String sessionId, boolean video) {
		Call c = sessions.get(sessionId);
		if (c == null || !c.incoming || c.connected) {
			return -1;
		}
		c.connected = true;
		c.video = c.video && video;
		post(new Runnable() {
			public void run() {
				listener.onInviteConnected(sessionId);
			}
		});
		return 0;
	}

	/** Declines an incoming call that is not answered yet. */
	public synchronized int rejectCall(String sessionId) {
		Call c = sessions.get(sessionId);
		if (c == null || !c.incoming || c.connected) {
			return -1;
		}
		sessions.remove(sessionId);
		if (c.offered) {
			closed(sessionId);
		}
		return 0;
	}

	public synchronized int hangUp(String sessionId) {
		if (sessions.remove(sessionId) == null) {
			return -1;
		}
		closed(sessionId);
		return 0;
	}

	private void closed(final String sid) {
		post(new Runnable() {
			public void run() {
				listener.onInviteClosed(sid);
			}
		});
	}

	/** Re-invites with other media; the far end takes the change. */
	public synchronized int updateCall(String sessionId, boolean audio, boolean video) {
		Call c = sessions.get(sessionId);
		if (c == null || !c.connected) {
			return -1;
		}
		c.video = video;
		updated(sessionId, audio, video);
		return 0;
	}

	/** Answers the far end's request to change the media: 0 accepts, 1 declines. */
	public synchronized int answerUpdateToVideoCall(int answer) {
		Call c = updateSession == null ? null : sessions.get(updateSession);
		String sid = updateSession;
		updateSession = null;
		if (c == null) {
			return -1;
		}
		if (answer == 0) {
			c.video = updateVideo;
			updated(sid, true, updateVideo);
		}
		return 0;
	}

	private void updated(final String sid, final boolean audio, final boolean video) {
		post(new Runnable() {
			public void run() {
				listener.onInviteUpdated(sid, AUDIO_CODECS, video ? VIDEO_CODECS : "", audio, video);
			}
		});
	}

	public synchronized int sendVideo(String sessionId, boolean send) {
		Call c = sessions.get(sessionId);
		if (c == null) {
			return -1;
		}
		c.sendingVideo = send;
		return 0;
	}

	/** code: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D'. */
	public synchronized int sendDtmf(String sessionId, int code) {
		Call c = sessions.get(sessionId);
		if (c == null || !c.connected || code < 0 || code >= DTMF.length()) {
			return -1;
		}
		c.dtmf.append(DTMF.charAt(code));
		return 0;
	}

	public void muteMicrophone(boolean mute) {
		audio.setMicrophoneMute(mute);
	}

	public void setLoudspeakerStatus(boolean on) {
		audio.setSpeakerphoneOn(on);
	}

	public synchronized void switchCamera() {
		frontCamera = !frontCamera;
	}

	public synchronized void setVideoOrientation(int degrees) {
		videoOrientation = degrees;
	}

	public synchronized void setVideoQuality(int quality) {
		videoQuality = quality;
	}

	/** Stream statistics of the media engine; the stand-in carries no media, so there are none. */
	public StreamInfo getMediaInfo() {
		return null;
	}

	public SurfaceView createRenderer(Context context) {
		return new SurfaceView(context);
	}

	public SurfaceView createLocalRenderer(Context context) {
		return new SurfaceView(context);
	}

	public SurfaceView createDataVideoRenderer(Context context) {
		return new SurfaceView(context);
	}

	public void addRendererToContainer(SurfaceView renderer, ViewGroup container) {
		if (renderer.getParent() != null) {
			((ViewGroup) renderer.getParent()).removeView(renderer);
		}
		container.addView(renderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// ---- host: the SIP server and the far end of the calls ----

	/** Makes later logins fail with this SIP status (e.g. 403, "Forbidden"); 0 lets them succeed again. */
	public synchronized void refuseRegistrations(int statusCode, String statusText) {
		refusalCode = statusCode;
		refusalText = statusText;
	}

	/** The call with this id, or null once it has ended. */
	public synchronized Call getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	/** An invite from caller (e.g. "sip:ab.cd12.13800000000@host") reaches this account; null when not logged in. */
	public synchronized String incomingInvite(final String caller, final String callerDisplayName, final boolean video) {
		if (!registered) {
			return null;
		}
		final String sid = String.valueOf(nextSessionId++);
		final String callee = user;
		final Call call = new Call(caller, true, video);
		sessions.put(sid, call);
		post(new Runnable() {
			public void run() {
				listener.onInviteIncoming(sid, callerDisplayName, caller, callee, callee, AUDIO_CODECS,
						video ? VIDEO_CODECS : "", true, video);
				synchronized (CCISipSDKBase.this) {
					call.offered = true;
				}
			}
		});
		return sid;
	}

	/** The callee's phone rings. */
	public void remoteRinging(final String sessionId) {
		post(new Runnable() {
			public void run() {
				listener.onInviteRinging(sessionId, "Ringing", 180);
			}
		});
	}

	/** The callee answers an outgoing call. */
	public synchronized void remoteAnswer(final String sessionId) {
		final Call c = sessions.get(sessionId);
		if (c == null || c.incoming || c.connected) {
			return;
		}
		c.connected = true;
		final String caller = user;
		post(new Runnable() {
			public void run() {
				listener.onInviteAnswered(sessionId, caller, caller, c.remote, c.remote, AUDIO_CODECS,
						c.video ? VIDEO_CODECS : "", true, c.video);
				listener.onInviteConnected(sessionId);
			}
		});
	}

	/** An outgoing call fails before it is answered, e.g. 486 busy or 603 declined. */
	public synchronized void remoteFail(final String sessionId, final int statusCode, final String statusText) {
		if (sessions.remove(sessionId) != null) {
			post(new Runnable() {
				public void run() {
					listener.onInviteFailure(sessionId, statusText, statusCode);
				}
			});
		}
	}

	/** The far end ends the call (for an unanswered incoming call: the caller gives up). */
	public synchronized void remoteClose(String sessionId) {
		if (sessions.remove(sessionId) != null) {
			closed(sessionId);
		}
	}

	/** The far end asks to switch a connected call to video (or back to audio); answerUpdateToVideoCall answers. */
	public synchronized void remoteUpdateRequest(final String sessionId, final boolean video) {
		Call c = sessions.get(sessionId);
		if (c == null || !c.connected) {
			return;
		}
		updateSession = sessionId;
		updateVideo = video;
		post(new Runnable() {
			public void run() {
				listener.onInviteUpdateRequest(sessionId, video);
			}
		});
	}
}
