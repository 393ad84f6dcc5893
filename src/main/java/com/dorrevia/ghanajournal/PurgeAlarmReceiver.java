package com.dorrevia.ghanajournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurgeAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = PurgeAlarmReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String code = intent.getStringExtra("code");
        int alarm_event = intent.getIntExtra("alarm_event",0);
        
        
        // Only MSG_ALARM_PURGE starts PurgeService with the code. Any other value, including a missing
        // extra (0), is ignored.
        switch (alarm_event) {
        
        case Messages.MSG_ALARM_PURGE:
        	Intent aintent = new Intent(context, PurgeService.class);
			aintent.putExtra("code", code);
			context.startService(aintent);
        break;
        

        }


	}
	

}
