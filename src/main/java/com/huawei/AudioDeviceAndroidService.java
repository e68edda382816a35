/*
 * A started Android service that ties native audio code to the Java AudioDeviceAndroid class and
 * routes headset, Bluetooth headset and SCO audio broadcasts to that class's receiver while the
 * service is alive. Its onCreate passes the class path to native code, publishes the running
 * service in static fields and registers the receiver. Its onDestroy unregisters the receiver and
 * clears the static fields. The service cannot be bound, and the system does not restart it on its
 * own.
 */
package com.huawei;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

public class AudioDeviceAndroidService extends Service {
	private native void setAndroidObjects(String className);
	/**
	 * Null until onCreate runs and after onDestroy; otherwise the service the system
	 * started.
	 */
	private static AudioDeviceAndroidService instance = null;
	/**
	 * Created once when the class loads and shared by every service instance, so the same
	 * broadcastReceiver is registered in onCreate and must be unregistered in onDestroy.
	 */
	private static AudioDeviceAndroid audioDevice = new AudioDeviceAndroid();
	private static Service mService;
	
	public static AudioDeviceAndroidService getInstance()
	{
		// The field is null until onCreate runs and after onDestroy.
		if (null != instance)
		{
			return instance;
		}
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("VoipService", "AudioDeviceAndroidService onCreate in");
		// A slash-separated class name, which is the form JNI uses to look up a class, passed to
		// native code before the static fields are set.
		String classPath = "com/huawei/AudioDeviceAndroid";
		setAndroidObjects(classPath);
		
		mService = this;
		instance = this;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		// Registered with this service as the context, so the receiver gets these broadcasts only
		// until onDestroy unregisters it.
		this.registerReceiver(audioDevice.broadcastReceiver, filter);
		Log.i("VoipService", "AudioDeviceAndroidService onCreate out");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("VoipService", "AudioDeviceAndroidService onStartCommand");
		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("VoipService", "AudioDeviceAndroidService onDestroy in");
		// Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(audioDevice.broadcastReceiver);
		// The static fields are cleared only if they still point at this instance, so a newer
		// instance that has already run onCreate stays published.
		if (instance == this) {
			instance = null;
		}
		if (mService == this) {
			mService = null;
		}
		Log.i("VoipService", "AudioDeviceAndroidService onDestroy out");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service only runs when started.
		return null;
	}

}
