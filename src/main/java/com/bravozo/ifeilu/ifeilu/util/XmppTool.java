package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.net.Uri;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 聊天服务器连接(所有界面共用一个)。服务器取设置中服务器地址的主机名，域名与主机名相同，端口5222；
 * 不加密，SASL PLAIN 认证。只连接不登录，登录由 XmppService 完成。
 */
public class XmppTool {
	private static final int XMPP_PORT = 5222;
	private static XMPPConnection con = null;

	/**
	 * Returns the shared connection, connecting a new one first when there is none. A connection
	 * that could not connect is returned unconnected and stays until closeConnection.
	 */
	public static synchronized XMPPConnection getConnection() {
		if (con == null) {
			String host = Uri.parse(HttpDataManager.getInstance(getAppContext()).getDomainServerAddr()).getHost();
			ConnectionConfiguration config = new ConnectionConfiguration(host, XMPP_PORT, host);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			// XmppService reconnects by itself after a "Closed" broadcast.
			config.setReconnectionAllowed(false);
			con = new XMPPConnection(config);
			try {
				con.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return con;
	}

	/** 断开并丢弃连接，下次 getConnection 重新连接 */
	public static synchronized void closeConnection() {
		if (con != null) {
			con.disconnect();
			con = null;
		}
	}

	// getConnection is called without a Context, so the server setting is read through the
	// running application.
	private static Context getAppContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
