// Stand-in for the Huawei media SDK's audio-device bridge (com.huawei.AudioDeviceAndroid): its receiver follows
// headset and Bluetooth SCO changes and routes call audio away from the loudspeaker while a headset is in.
package com.huawei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioDeviceAndroid {
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				am.setSpeakerphoneOn(intent.getIntExtra("state", 0) == 0 && am.isSpeakerphoneOn());
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
				am.setBluetoothScoOn(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0) == AudioManager.SCO_AUDIO_STATE_CONNECTED);
			}
		}
	};
}
