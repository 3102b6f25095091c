/*
 * Reads the two password fields of the box, builds the VpncService start intent from them and the
 * box's connection, starts the service and closes the box.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/**
 * Starts the VPN service with the passwords entered in the PasswordBox, then closes it.
 */
class ConnectClickListener implements View.OnClickListener {
	final PasswordBox passwordBox;
	private final Context context;

	ConnectClickListener(PasswordBox passwordBox, Context context) {
		this.passwordBox = passwordBox;
		this.context = context;
	}
	@Override
	public void onClick(View v) {
		EditText secretText = passwordBox.findViewById(R.id.IPSecSecret);
		EditText passText = passwordBox.findViewById(R.id.XAuthPassword);
		// PrefName and ActiveId are the ones VpncList put on the intent that opened the box, so
		// the service learns which connection to start.
		Intent intent = new Intent(context, VpncService.class)
				.putExtra("PrefName", passwordBox.prefName)
				.putExtra("ActiveId", passwordBox.activeId)
				.putExtra("IPSecSecret", secretText.getText().toString())
				.putExtra("XAuthPassword", passText.getText().toString());
		// Stored before starting, as VpncList also does when the passwords are kept in the
		// settings.
		VpncService.serviceIntent = intent;
		context.startService(intent);
		passwordBox.finish();
	}
}
