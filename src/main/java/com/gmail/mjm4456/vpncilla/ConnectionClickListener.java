/*
 * Dialog click handler that asks its VpncList to show the rename dialog for the connection id
 * fixed at construction.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.DialogInterface;

class ConnectionClickListener implements DialogInterface.OnClickListener {
	final VpncList vpncList;
	private final long connectionId;
	
	ConnectionClickListener(VpncList vpncList, long id) {
		this.vpncList = vpncList;
		this.connectionId = id;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		vpncList.showRenameDialog(connectionId);
	}
}
