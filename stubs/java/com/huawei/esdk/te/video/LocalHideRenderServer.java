// Stand-in for the Huawei video SDK's hidden local-render service (com.huawei.esdk.te.video.LocalHideRenderServer):
// a plain service that is not bound.
package com.huawei.esdk.te.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocalHideRenderServer extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
