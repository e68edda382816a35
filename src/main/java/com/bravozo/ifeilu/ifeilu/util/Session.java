/*
 * Holds the state of one video call. reset returns every field to false or null.
 */
package com.bravozo.ifeilu.ifeilu.util;

/** 视频通话会话(MyApplication 保存当前会话) */
public class Session {
	/**
	 * Public and also settable through setRecvCallState; reset clears it.
	 */
	public boolean mRecvCallState; // 是否有来电正在处理
	/**
	 * Null after reset until setSessionId is called again.
	 */
	private String mSessionId;
	private boolean mVideoState; // 来电是否带视频
	private boolean mDataVideo; // 是否为数据(辅流)视频
	private String mDescriptionString; // 对方地址

	public void setRecvCallState(boolean recvCallState) {
		mRecvCallState = recvCallState;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setVideoState(boolean videoState) {
		mVideoState = videoState;
	}

	public void setDescriptionString(String descriptionString) {
		mDescriptionString = descriptionString;
	}

	public boolean isDataVideo() {
		return mDataVideo;
	}

	/** 通话结束后清空，之后的来电才会被接受 */
	public void reset() {
		mRecvCallState = false;
		mSessionId = null;
		mVideoState = false;
		mDataVideo = false;
		mDescriptionString = null;
	}
}
