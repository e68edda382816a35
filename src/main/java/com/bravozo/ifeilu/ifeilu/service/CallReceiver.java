/*
 * Starts PhoneReceiverService for every broadcast it gets. For outgoing-call broadcasts, it also
 * passes the dialed number as the "outphone" extra; other actions pass no extras.
 */
package com.bravozo.ifeilu.ifeilu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		Intent intentPhone = new Intent(context, PhoneReceiverService.class);
		//如果是拨电话
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			
			String phoneNum =
					intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			intentPhone.putExtra("outphone", phoneNum);
		}
		context.startService(intentPhone);
	}
}
