/*
 * When boot completes, opens VpncList with the profile name saved under the StartAtBoot preference
 * as EXTRA_SHORTCUT_NAME. If that preference is missing or empty, nothing is started.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootNotifyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent startIntent=new Intent(context,VpncList.class);
			SharedPreferences PrefMgr =
					PreferenceManager.getDefaultSharedPreferences(context);						
			String prefName=PrefMgr.getString("StartAtBoot", "");				
			Logger.logInfo("Check restart after booting: "+prefName);
			if (!prefName.isEmpty()) {				
				startIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, prefName);
				// The activity is started from a receiver's context rather than an activity, so it
				// needs a new task.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}	    
	    }
	}
}
