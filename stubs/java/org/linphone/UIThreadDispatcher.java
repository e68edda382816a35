// Stand-in for linphone's org.linphone.UIThreadDispatcher: runs a task on the main (UI) thread.
package org.linphone;

import android.os.Handler;
import android.os.Looper;

public class UIThreadDispatcher {
	private static Handler handler;

	public static synchronized void dispatch(Runnable r) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(r);
	}
}
