package com.gmail.mjm4456.vpncilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class VpncConnectivityReceiver extends BroadcastReceiver {
	final VpncList vpncList;

	VpncConnectivityReceiver(VpncList vpncList) {
		this.vpncList = vpncList;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		// Handled reasons are 0 disconnected, 1 connected, 2 error, 4 waiting for network and 5
		// info; any other value only reaches the requery below.
		if (intent.getAction().equals("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE")) 
			switch (intent.getExtras().getInt("reason")) {
			case 2: // error message
				// connecting stays true after an error, so the disconnect broadcast that follows
				// (reason 0) is swallowed and does not overwrite the state or show a second toast.
				vpncList.connecting = true;
				vpncList.connStateView.setText(R.string.disconnected);
				Toast.makeText(vpncList.getApplicationContext(), intent.getExtras().getString("text"), Toast.LENGTH_LONG).show();
				break;
			case 1: // connected
				// sessionConnected is set by the session thread only after the tunnel is up, so a
				// connected broadcast before that is ignored.
				if (VpncService.sessionConnected) {
					vpncList.connecting = false;
					vpncList.connStateView.setText(R.string.connected);
					if (vpncList.sessionId == -1) 
						vpncList.statsHandler.sendEmptyMessage(0);
					else {
						// immediately close a started session on successful reconnect
						vpncList.statsHandler.removeMessages(0); 
						vpncList.finish();
					}
				}
				break;
			case 0: // disconnected
				if (vpncList.connecting) 
					break;
				vpncList.connStateView.setText(R.string.disconnected);
				VpncService.activeId = -1;
				vpncList.statsHandler.removeMessages(0);
				if (vpncList.sessionId == -1) { // if no session was started yet 
					if (vpncList.resumed) // suppress when minimized
						Toast.makeText(vpncList.getApplicationContext(), R.string.vpn_session_stopped, Toast.LENGTH_SHORT).show();
				} else {
					// close started session if disconnected
					vpncList.finish();
				}
				break;
			case 4: // waiting for the network
				vpncList.connStateView.setText(R.string.waiting);
				if (vpncList.resumed) // suppress when minimized
					Toast.makeText(vpncList.getApplicationContext(), R.string.vpn_disconnected_until_network_is_up_again, Toast.LENGTH_LONG).show();
				break;
			case 5: // informational message
				if (vpncList.resumed) // suppress when minimized
					Toast.makeText(vpncList.getApplicationContext(), intent.getExtras().getString("text"), Toast.LENGTH_LONG).show();
				break;
		}
		// Runs for every broadcast, whatever the action or reason, so the list always reflects the
		// latest state.
		vpncList.cursor.requery();
	}
}
