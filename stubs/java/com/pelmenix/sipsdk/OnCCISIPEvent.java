// Stand-in for the CCI video-call SDK's event interface (com.pelmenix.sipsdk.OnCCISIPEvent).
package com.pelmenix.sipsdk;

public interface OnCCISIPEvent {
	void onRegisterSuccess(String statusText, int statusCode);

	void onRegisterFailure(String statusText, int statusCode);

	void onInviteIncoming(String sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee,
			String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteRinging(String sessionId, String statusText, int statusCode);

	void onInviteAnswered(String sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee,
			String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteFailure(String sessionId, String statusText, int statusCode);

	void onInviteConnected(String sessionId);

	void onInviteUpdateRequest(String sessionId, boolean existsVideo);

	void onInviteUpdated(String sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteClosed(String sessionId);

	void onDataVideoBegin(String sessionId);

	void onDataVideoEnd(String sessionId);

	void onVideoRawCallback(String sessionId, int width, int height, int yuvformat, byte[] data, int dataLength);
}
