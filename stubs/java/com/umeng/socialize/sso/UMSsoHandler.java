// Stand-in for the Umeng share SDK's single-sign-on handler (com.umeng.socialize.sso.UMSsoHandler).
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	/** Result of the sign-in screen this handler started; the stand-in starts none, so there is nothing to finish. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
