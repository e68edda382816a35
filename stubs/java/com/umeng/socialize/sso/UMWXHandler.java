// Stand-in for the Umeng share SDK's WeChat platform handler (com.umeng.socialize.sso.UMWXHandler).
package com.umeng.socialize.sso;

public class UMWXHandler extends UMSsoHandler {
	public final String appId;
	public final String contentUrl;
	public String title;

	public UMWXHandler(String appId, String contentUrl) {
		this.appId = appId;
		this.contentUrl = contentUrl;
	}

	public UMWXHandler setWXTitle(String title) {
		this.title = title;
		return this;
	}

	public UMWXHandler setCircleTitle(String title) {
		this.title = title;
		return this;
	}
}
