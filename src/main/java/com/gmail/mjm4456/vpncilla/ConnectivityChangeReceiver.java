package com.gmail.mjm4456.vpncilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class ConnectivityChangeReceiver extends BroadcastReceiver {
	final VpncService vpncService;

	ConnectivityChangeReceiver(VpncService vpncService) {
		this.vpncService = vpncService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registered for connectivity and Wi-Fi state changes; any other action is logged as an
		// error.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			Logger.logDebug("CONNECTIVITY_CHANGE "+(activeNetInfo == null ? "(no activeNetInfo)" :
				"state="+activeNetInfo.getState()+
				" type="+activeNetInfo.getTypeName()+
				" activeNetInfo="+activeNetInfo+
				" activeNetInfogetExtraInfo="+activeNetInfo.getExtraInfo())
				);
			if (activeNetInfo != null) {
				// The tunnel's own network is ignored, so bringing up the VPN does not trigger a
				// reconnect or failover.
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_VPN)
					Logger.logDebug("ignoring (TYPE_VPN)");
				else {
					NetworkInfo.State state = activeNetInfo.getState(); 
					// CONNECTING is skipped; the later CONNECTED broadcast for the same network
					// starts the session.
					if (state == NetworkInfo.State.CONNECTING)
						return; // wait for CONNECTED notification
					// sessionConnected true means a session has already reached connected, so a
					// repeated CONNECTED falls through to the failover check instead.
					if (activeNetInfo.isConnected() && !VpncService.sessionConnected) { 
						vpncService.log(activeNetInfo.getTypeName()+" "+
								(activeNetInfo.getExtraInfo() != null ? activeNetInfo.getExtraInfo() : "")+
								" CONNECTED\n");
						VpncService.savedNetworkType = activeNetInfo.getTypeName();
						VpncService.savedExtraInfo = activeNetInfo.getExtraInfo();
						// At most one session thread runs: a new one starts only when none exists
						// or the last one has finished.
						if ((vpncService.connectThread == null) || !vpncService.connectThread.isAlive()) {
							// launch the vpnc session
							if (vpncService.isNetworkAllowed(activeNetInfo)) {
								// A network refused by isNetworkAllowed gets reason 4 (waiting for
								// network) instead of a session.
								vpncService.connectThread = new VpncSessionThread(vpncService);
								vpncService.connectThread.start();
							} else 
								vpncService.sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));
						}
					} else {
						// failover notification or a change of the remembered network
						if (activeNetInfo.isFailover() ||
								((activeNetInfo.getTypeName() != null && !VpncService.savedNetworkType.isEmpty() &&
								 !activeNetInfo.getTypeName().equals(VpncService.savedNetworkType)) || 
								(activeNetInfo.getExtraInfo() != null && 
								 !activeNetInfo.getExtraInfo().equals(VpncService.savedExtraInfo)))) {
							// A failover, a different network type (only once one is remembered)
							// or changed extra info kills vpnc; the session thread then decides
							// whether to reconnect on the new network.
							vpncService.log(activeNetInfo.getTypeName()+" "+state+" (initiate failover)\n");
							VpncService.savedNetworkType = activeNetInfo.getTypeName();
							VpncService.savedExtraInfo = activeNetInfo.getExtraInfo();
							VpncService.killVpnc();
						} else {
							vpncService.log(activeNetInfo.getTypeName()+" "+state+" (ignored, yet handled)\n");
							// Only the type is refreshed; savedExtraInfo keeps its old value for the
							// next comparison.
							VpncService.savedNetworkType = activeNetInfo.getTypeName();
						}
					}
				}
			} else {
				// NO activeNetInfo
				boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				vpncService.log("Network DISCONNECTED"+(isNoConnectivity ? "" : " (or failover??)")+", terminating vpnc\n\n");
				// An empty savedNetworkType disables the type comparison until a network is remembered
				// again.
				VpncService.savedNetworkType = "";
				VpncService.savedExtraInfo = "";
				VpncService.killVpnc();
			}
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// nothing to do for Wi-Fi network state changes
		} else 
			Logger.logError("ConnChangeReceiver: Unexpected broadcast");
	}						
}
