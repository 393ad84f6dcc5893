/*
 * Receives alarm broadcasts and starts FeedUpdateService or PurgeService depending on the
 * "alarm_event" extra, passing the "code" extra on to the service.
 */
package com.dorrevia.ghanajournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver extends BroadcastReceiver 
{    
	private static final String TAG = MyAlarmReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String code = intent.getStringExtra("code");
		// A missing event reads as 0 and hits default, so the broadcast starts nothing.
		int alarm_event = intent.getIntExtra("alarm_event", 0);
		
		switch (alarm_event) {
		case Messages.MSG_ALARM_UPDATE_CHANNELS:
			Intent service1 = new Intent(context, FeedUpdateService.class);
	        service1.putExtra("code", code);
	        context.startService(service1);
			break;
		
		case Messages.MSG_ALARM_PURGE:
			Intent service2 = new Intent(context, PurgeService.class);
	        service2.putExtra("code", code);
	        context.startService(service2);
			break;

		default:
			break;
		}
		
       
	}
}
