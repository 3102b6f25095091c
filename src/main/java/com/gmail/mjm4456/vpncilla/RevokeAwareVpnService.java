/*
 * VpnService subclass that, on revocation, logs through VpncService and clears the static
 * vpnActive flag, which stops the session thread's reconnect loop.
 */
package com.gmail.mjm4456.vpncilla;

import android.net.VpnService;

class RevokeAwareVpnService extends VpnService {
	final VpncService vpncService;
	
	RevokeAwareVpnService(VpncService vpncService) {
		super();
		this.vpncService = vpncService;
	}
	@Override
	public void onRevoke() {
		super.onRevoke();
		vpncService.log("onRevoke!!\n");
		VpncService.vpnActive = false;
	}
}
