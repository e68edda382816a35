// Stand-in for the Umeng share SDK's share service (com.umeng.socialize.controller.UMSocialService):
// a share hands the text to the platform's app on the phone (SMS composer, WeChat) by an Intent.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMWXHandler;

/**
 * In this stub, WeChat shares go out as a plain ACTION_SEND to the WeChat app. The Umeng SDK sends
 * them through the WeChat SDK with the registered appId, which this stub never uses.
 */
public class UMSocialService {
	public static final String WEIXIN_PACKAGE = "com.tencent.mm";
	private final SocializeEntity entity;
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent = "";
	private String appWebSite;
	private UMImage media;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setAppWebSite(String url) {
		appWebSite = url;
	}

	public void setShareMedia(UMImage image) {
		media = image;
	}

	public void directShare(Activity activity, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		Intent intent;
		if (platform == SHARE_MEDIA.SMS) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", shareContent);
		} else {
			UMWXHandler wx = platform == SHARE_MEDIA.WEIXIN ? config.weixin : config.weixinCircle;
			intent = new Intent(Intent.ACTION_SEND).setPackage(WEIXIN_PACKAGE).setType("text/plain");
			String link = wx != null ? wx.contentUrl : appWebSite;
			intent.putExtra(Intent.EXTRA_TEXT, link == null ? shareContent : shareContent + " " + link);
			if (wx != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, wx.title);
			}
			if (media != null) {
				intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, media.uri);
			}
		}
		int eCode = 200;
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			eCode = 40000;
		}
		listener.onComplete(platform, eCode, entity);
	}
}
