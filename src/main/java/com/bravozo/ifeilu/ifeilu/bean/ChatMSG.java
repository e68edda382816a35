/*
 * Plain record for one chat message: user, sender, recipient, body, two type labels, extra info
 * and a numeric time.
 */
package com.bravozo.ifeilu.ifeilu.bean;

public class ChatMSG {
	public String user;
	public String from;
	public String to;
	public String body;
	public String type;
	public String msgtype;
	public String info;
	public long time;
}
