// Stand-in for the Umeng share SDK's platform settings (com.umeng.socialize.bean.SocializeConfig).
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

public class SocializeConfig {
	public UMWXHandler weixin, weixinCircle;

	public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
		return weixin = new UMWXHandler(appId, contentUrl);
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		return weixinCircle = new UMWXHandler(appId, contentUrl);
	}

	/** The handler that started a sign-in screen with this request code: WeChat shares sign in nowhere, so none. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
