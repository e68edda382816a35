/*
 * Message text with its date, sender id and origin. The constructor stores its first argument, id,
 * as userid.
 */
package com.bravozo.ifeilu.ifeilu.bean;

public class Msg {
	public String msg, date, userid, from;

	public Msg(String id, String msg, String date, String from) {
		this.date = date;
		this.msg = msg;
		this.from = from;
		this.userid = id;
	}

}
