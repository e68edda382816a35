/*
 * Unchecked exception that carries a server result code as an AppCommResultCode, plus a detail
 * message.
 */
package com.bravozo.ifeilu.ifeilu.util;

public class IfeiluInterfaceException extends RuntimeException {
	private AppCommResultCode error;
	private String detailMsg;

	public AppCommResultCode getError() {
		return this.error;
	}

	public void setError(AppCommResultCode error) {
		this.error = error;
	}

	public String getDetailMsg() {
		return this.detailMsg;
	}

	public void setDetailMsg(String detailMsg) {
		this.detailMsg = detailMsg;
	}

	/**
	 * error is null when the code is not in AppCommResultCode; no message reaches
	 * RuntimeException, so getMessage returns null.
	 */
	public IfeiluInterfaceException(int errorCode, String detailMsg) {
		this.error = AppCommResultCode.fromValue(errorCode);
		this.detailMsg = detailMsg;
	}
}
