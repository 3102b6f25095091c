/*
 * Turns the outcome codes it receives into calls to VpncList.handleConnectResult, each with a
 * message string and two boolean flags.
 */
package com.gmail.mjm4456.vpncilla;

import com.dalvarel.check.l;

class LicenseCheckCallback implements l {
	final VpncList vpncList;
	
	LicenseCheckCallback(VpncList vpncList) {
		this.vpncList = vpncList;
	}

	@Override
	public void a(int reason) {
		vpncList.handleConnectResult(String.format(vpncList.getString(R.string.license_check_passed_1s), Integer.toHexString(reason)), true, true);
	}
	@Override
	public void b(int reason) {
		// Two codes get their own messages; any other code gives a generic error text with the
		// code in hex appended, e.g. 26 appends "1a".
		if (reason == 0x123) 
			vpncList.handleConnectResult(vpncList.getString(R.string.license_check_deferred), true, false);
		else if (reason == 0x231)
			vpncList.handleConnectResult(vpncList.getString(R.string.license_violation_app_not_licensed), false, false);
		else
			vpncList.handleConnectResult(vpncList.getString(R.string.license_error_nr)+Integer.toHexString(reason), true, false);
	}
	@Override
	public void c(int reason) {
		vpncList.handleConnectResult(vpncList.getString(R.string.license_check_internal_error_nr)+Integer.toHexString(reason), true, false);
	}
	
}
