/*
 * Serves setup data to another component: each incoming message gets a reply built from the
 * service's stored preferences.
 */
package com.gmail.mjm4456.vpncilla;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

/**
 * Answers any message with the setup data (message 3: the connection names and their settings).
 */
class ServiceMessageHandler extends Handler {
	final SetupdataMessangerService service;

	ServiceMessageHandler(SetupdataMessangerService service) {
		this.service = service;
	}
	@Override
	public void handleMessage(Message msg) {
		Message reply = Message.obtain(null, 3);
		service.collectPreferences(reply.getData());
		try {
			// The sender must set replyTo; a reply that cannot be delivered is only logged.
			msg.replyTo.send(reply);
		} catch (RemoteException e) {
			Logger.logException("unable to pass setup data", e);
		}
	}
}
