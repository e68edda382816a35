// Stand-in for the Huawei eSpace SDK's background service (com.huawei.service.eSpaceService):
// a plain service that is not bound.
package com.huawei.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class eSpaceService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
