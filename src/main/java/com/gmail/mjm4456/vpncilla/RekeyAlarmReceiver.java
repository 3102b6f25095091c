/*
 * Alarm receiver for VpncService that holds a wake lock briefly and, if forced rekey reconnect is
 * on while a session is connected, kills vpnc.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RekeyAlarmReceiver extends BroadcastReceiver {
	final VpncService vpncService;

	RekeyAlarmReceiver(VpncService vpncService) {
		this.vpncService = vpncService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The 5000 ms timeout lets the lock release itself; a lock already held is left as it is.
		if (!vpncService.wakeLock.isHeld()) 
			vpncService.wakeLock.acquire(5000);
		if (vpncService.forceRekeyReconnect && VpncService.sessionConnected) {
			vpncService.log("\nRekey timeout reached, force restart...\n");
			VpncService.killVpnc();
		} else
			Logger.logDebug("wakelock for a few seconds in state "+(VpncService.sessionConnected ? "connected" : "disconnected"));
	}
}
