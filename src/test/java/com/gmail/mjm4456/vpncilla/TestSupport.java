/*
 * Static helpers the Robolectric tests call: one puts VpncService's static fields back to a
 * stopped, disconnected session, one finds the next start of a given service, and one polls the
 * main looper against a deadline.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// what the tests share: the app's static state cleared, and waiting for the session thread
class TestSupport {
	static void resetState() {
		// stopVpn runs before the flags are set, so anything it changes is overwritten below.
		VpncService.stopVpn();
		VpncService.serviceStarted = false;
		VpncService.sessionConnected = false;
		VpncService.vpnActive = false;
		VpncService.activeId = -1;
		VpncService.connectedSince = 0;
		VpncService.vpncPid = 0;
		VpncService.savedNetworkType = VpncService.savedExtraInfo = "";
		VpncService.logBuffer.setLength(0);
	}

	// the next service started, passing over those bound
	static Intent nextStartedService(Class<?> service) {
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), service);
		Intent intent;
		// Each call takes one intent off the queue, so skipped intents are gone; null means none
		// matched.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent != null && !component.equals(intent.getComponent()));
		return intent;
	}

	// runs the main looper until the condition holds
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Allows up to 20 s of wall time, idling the looper every 20 ms so that work posted from
		// other threads gets to run.
		for (long end = System.currentTimeMillis()+20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out; log:\n"+VpncService.logBuffer);
	}
}
