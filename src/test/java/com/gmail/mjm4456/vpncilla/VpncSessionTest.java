/*
 * Robolectric tests that run whole VPN sessions from the list screen and check the tunnel, toasts,
 * alarms and log that result. setUp calls TestSupport.resetState(), registers the host services,
 * opens the list with one connection row and its "Conn-1" settings, and writes the gateway file. A
 * test starts a session through the password box (connect), starts the recorded service through a
 * controller and broadcasts a connectivity change; it then polls with TestSupport.waitFor on the
 * list's state text, toasts or the static log. Sessions are counted from VpncService.logBuffer and
 * tunnels are read from ShadowVpnServiceBuilder.last. Both are static, so every test stops the VPN
 * in tearDown.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.widget.EditText;

import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.ShadowVpnServiceBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpncSessionTest {
	private static final String GATEWAY = "gateway=10.0.0.1\nid=group\nsecret=s3cret\nusername=user\npassword=pass\naddress=10.8.0.5\n";
	private Application app;
	private VpncList list;
	/**
	 * Set by start(); service is the latest started instance, which tearDown and awaitEnd inspect.
	 */
	private ServiceController<VpncService> controller;
	private VpncService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetState();
		Host.register();
		app = RuntimeEnvironment.getApplication();
		list = Robolectric.buildActivity(VpncList.class).setup().get();
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "internet");
		ContentValues values = new ContentValues();
		values.put("NAME", "office");
		// A single row is inserted, so position 0 in the list is this connection and its NAME
		// "office" becomes the tunnel's session name.
		list.database.insert("mytab", null, values);
		list.cursor.requery();
		// The settings a connect needs; tests blank or change single keys to provoke errors.
		prefs().putString("IPSecGateway", "10.0.0.1").putString("IPSecId", "group").putString("XAuthUsername", "user").commit();
		// Default gateway has a split route, so tests that never call gateway() still get routes.
		gateway("split=10.1.0.0/16\n");
	}

	@After
	public void tearDown() throws Exception {
		// stopVpn is static and runs even if a test failed before start. The join lets the session
		// thread end so it does not write into the next test's static state; it gives up after 10
		// s.
		VpncService.stopVpn();
		if (service != null && service.connectThread != null)
			service.connectThread.join(10000);
	}

	private SharedPreferences.Editor prefs() {
		// Returns a new editor on each call, so callers must commit; mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("Conn-1", 0).edit();
	}

	private static void gateway(String properties) throws Exception {
		// FileWriter truncates, so each call replaces the whole file with GATEWAY plus the extra
		// lines.
		FileWriter out = new FileWriter(System.getenv("VPNC_GATEWAY"));
		out.write(GATEWAY+properties);
		out.close();
	}

	// starts the service as ConnectClickListener starts it; then the host reports the network
	private void connect(String secret, String password) throws Exception {
		PasswordBox box = Robolectric.buildActivity(PasswordBox.class,
				new Intent().putExtra("PrefName", "Conn-1").putExtra("ActiveId", 1L)).setup().get();
		((EditText)box.findViewById(R.id.IPSecSecret)).setText(secret);
		((EditText)box.findViewById(R.id.XAuthPassword)).setText(password);
		box.findViewById(R.id.ConnectButton).performClick();
		// Robolectric only records startService, so the recorded intent is taken and started by
		// hand.
		start(TestSupport.nextStartedService(VpncService.class));
	}

	private void start(Intent intent) {
		// create() then onStartCommand with flags 0 and startId 1.
		controller = Robolectric.buildService(VpncService.class, intent).create().startCommand(0, 1);
		service = controller.get();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void awaitConnected(final int sessions) throws Exception {
		// Waits for exactly that many initiations, so awaitConnected(2) waits for a reconnect. The
		// state text only has to start with the connected string.
		TestSupport.waitFor(() -> sessions() == sessions && VpncService.sessionConnected && state().startsWith(list.getString(R.string.connected)));
	}

	private String state() {
		return list.connStateView.getText().toString();
	}

	private static int sessions() {
		// Counts "' initiated at " markers: n markers split into n+1 pieces, and limit -1 keeps a
		// trailing empty piece when the marker ends the buffer. An empty log gives 1 piece, so 0.
		return VpncService.logBuffer.toString().split("' initiated at ", -1).length-1;
	}

	// waits for the session thread to end, then the host destroys the stopped service
	private void awaitEnd() throws Exception {
		// A null thread also counts as ended, since error paths never start one.
		TestSupport.waitFor(() -> service.connectThread == null || !service.connectThread.isAlive());
		controller.destroy();
	}

	// the tunnel of a session with these settings
	private ShadowVpnServiceBuilder tunnel(String gateway) throws Exception {
		gateway(gateway);
		connect("s3cret", "pass");
		awaitConnected(1);
		VpncService.stopVpn();
		awaitEnd();
		// Clearing the log lets tunnel() run again in the same test with awaitConnected(1).
		VpncService.logBuffer.setLength(0);
		return ShadowVpnServiceBuilder.last;
	}

	private void expectError(String message) throws Exception {
		// message.equals also copes with a null toast while none has appeared.
		TestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		awaitEnd();
		// One session at most: the error arose before or during the first vpnc run and was not
		// retried.
		assertTrue(sessions() <= 1);
		VpncService.logBuffer.setLength(0);
	}

	@Test
	public void connectBuildsTheTunnelFromTheGatewaysConfiguration() throws Exception {
		gateway("netmasklen=24\nmtu=1400\ndns=10.8.0.1 10.8.0.2\ndomain=corp.example\nsplit=10.1.0.0/16 10.2.0.0/16\n");
		connect("s3cret", "pass");
		awaitConnected(1);
		ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
		assertEquals("10.8.0.5/24", tun.address+"/"+tun.prefixLength);
		assertEquals(Arrays.asList("10.1.0.0/16", "10.2.0.0/16", "10.8.0.0/24"), tun.routes);
		assertEquals(Arrays.asList("10.8.0.1", "10.8.0.2"), tun.dnsServers);
		assertEquals("corp.example", tun.searchDomain);
		assertEquals(1400, tun.mtu);
		// The service must have left the foreground by the time it is connected.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void errorsAreShownAndNotRetried() throws Exception {
		prefs().putString("IPSecGateway", "").commit();
		connect("s3cret", "pass");
		expectError(list.getString(R.string.error_missing_connection_setting));
		// A missing setting stops the service before any session thread exists.
		assertNull(service.connectThread);
		prefs().putString("IPSecGateway", "10.0.0.1 x").commit();
		connect("s3cret", "pass");
		expectError(list.getString(R.string.error_vpn_parameter_contains_space));
		prefs().putString("IPSecGateway", "10.0.0.1").commit();
		// "wrong" differs from the gateway's secret s3cret.
		connect("wrong", "pass");
		expectError(list.getString(R.string.error_group_id_or_group_password_wrong));
		connect("s3cret", "wrong");
		expectError(list.getString(R.string.error_authentication_user_id_or_password_is_wrong));
	}

	@Test
	public void vpncEndingAfterTheSecretEndsTheSession() throws Exception {
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connect("s3cret", "pass");	// vpnc is extracted; the session waits for a network
		// Replaces the extracted vpnc with a script that exits right after reading the secret.
		FileWriter vpnc = new FileWriter(app.getFilesDir()+"/vpnc");
		vpnc.write("#!/bin/sh\nprintf 'Enter IPSec secret: '\nread secret\n");
		vpnc.close();
		// The network comes only after the script is written, so the session runs the script.
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "internet");
		TestSupport.waitFor(() -> service.connectThread != null && !service.connectThread.isAlive());
		// One session: a vpnc that ended after the secret is not restarted.
		assertEquals(1, sessions());
	}

	@Test
	public void tapOnTheActiveRowDisconnects() throws Exception {
		connect("s3cret", "pass");
		awaitConnected(1);
		shadowOf(list.getListView()).performItemClick(0);
		assertEquals(VpncService.serviceIntent, shadowOf(app).getNextStoppedService());
		awaitEnd();
		// No reconnect follows a stop the user asked for.
		assertEquals(1, sessions());
		TestSupport.waitFor(() -> state().equals(list.getString(R.string.disconnected)));
		assertEquals(list.getString(R.string.vpn_session_stopped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failoverReconnectsAndNetworkLossWaits() throws Exception {
		connect("s3cret", "pass");
		awaitConnected(1);
		network(ConnectivityManager.TYPE_WIFI, "WIFI", "\"home\"");	// from mobile: vpnc ends, the session reconnects
		awaitConnected(2);

		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With no network the session thread ends and the list shows waiting instead of
		// reconnecting.
		TestSupport.waitFor(() -> !service.connectThread.isAlive() && state().equals(list.getString(R.string.waiting)));
		assertEquals(2, sessions());
		long delay = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime-System.currentTimeMillis();
		// Delay is trigger time minus now; the lower bound leaves a minute for the time passed
		// since scheduling.
		assertTrue(delay > 14*60*1000 && delay <= 15*60*1000);
	}

	// the host reports a connected network, named as Android names it
	private void network(int type, String name, String extraInfo) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		// Writing the private field makes getTypeName() report MOBILE or WIFI.
		ReflectionHelpers.setField(info, "mTypeName", name);
		// Extra info is the APN for mobile and the quoted SSID for wifi.
		shadowOf(info).setExtraInfo(extraInfo);
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void networksNotAllowedStartNoSession() throws Exception {
		prefs().putBoolean("AllowMobile", false).commit();
		connect("s3cret", "pass");
		TestSupport.waitFor(() -> state().equals(list.getString(R.string.waiting)));
		assertNull(service.connectThread);
		// Destroyed before the second attempt so start() builds a fresh service.
		controller.destroy();

		prefs().putString("WifiWhitelist", "Home, Office").commit();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("\"Cafe\"");
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Cleared so the wait below needs a new "waiting", not the one left by the first attempt.
		list.connStateView.setText("");
		network(ConnectivityManager.TYPE_WIFI, "WIFI", "\"Cafe\"");
		connect("s3cret", "pass");
		TestSupport.waitFor(() -> state().equals(list.getString(R.string.waiting)));
		assertNull(service.connectThread);
		// The log shows the SSID unquoted and lowercased.
		assertTrue(VpncService.logBuffer.indexOf("Wifi 'cafe' - no VPN") >= 0);
	}

	@Test
	public void rekeyAlarmAtFiveSixthsOfTheLifetimeReconnects() throws Exception {
		gateway("lifetime=600\n");
		connect("s3cret", "pass");
		awaitConnected(1);
		// lifetime 600 s times 5/6 gives 500 s; the log text is matched as the service writes it.
		TestSupport.waitFor(() -> VpncService.logBuffer.indexOf("rekey timout set to 500 seconds") >= 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long delay = alarm.triggerAtTime-System.currentTimeMillis();
		// Up to 10 s may pass between scheduling and this check.
		assertTrue(delay > 490*1000 && delay <= 500*1000);
		alarms.fireAlarm(alarm);
		awaitConnected(2);
	}

	@Test
	public void passwordsSavedThroughPrefsAreEncryptedAndPlainOnesStillWork() throws Exception {
		Prefs settings = Robolectric.buildActivity(Prefs.class,
				new Intent().putExtra("PrefName", "Conn-1").putExtra("ConnName", "office")).setup().get();
		((EditTextPreference)settings.findPreference("IPSecSecret")).setText("s3cret");
		((EditTextPreference)settings.findPreference("XAuthPassword")).setText("pass");
		String stored = app.getSharedPreferences("Conn-1", 0).getString("IPSecSecret", "");
		// The stored value is not plain text; it decrypts with the key from VpncService.Hello().
		assertEquals("s3cret", SettingsCrypto.decrypt(VpncService.Hello(), stored));
		for (int session = 1; session <= 2; session++) {
			shadowOf(list.getListView()).performItemClick(0);
			list.handleConnectResult("", true, true);
			// Feeding RESULT_OK back to the list makes it start the service, which start() then
			// runs.
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, VpncList.RESULT_OK, null);
			start(TestSupport.nextStartedService(VpncService.class));
			awaitConnected(1);
			assertEquals("office", ShadowVpnServiceBuilder.last.session);
			VpncService.stopVpn();
			awaitEnd();
			VpncService.logBuffer.setLength(0);
			prefs().putString("IPSecSecret", "s3cret").putString("XAuthPassword", "pass").commit();
		}
	}

	@Test
	public void manualRoutesDnsAndMtuReplaceTheGateways() throws Exception {
		prefs().putString("ManualRoutes", "192.168.5.0/24 192.168.6.0/24").putString("ManualDns", "9.9.9.9")
				.putString("ManualMtu", "1300").commit();
		ShadowVpnServiceBuilder tun = tunnel("dns=10.8.0.1\nsplit=10.1.0.0/16\n");
		assertEquals(Arrays.asList("192.168.5.0/24", "192.168.6.0/24"), tun.routes);
		assertEquals(Arrays.asList("9.9.9.9"), tun.dnsServers);
		assertEquals(1300, tun.mtu);
	}

	@Test
	public void netmaskFallsBackToTheSubnetOrToTheAddress() throws Exception {
		ShadowVpnServiceBuilder tun = tunnel("split=10.1.0.0/16\n");
		assertEquals(24, tun.prefixLength);
		assertEquals(Arrays.asList("10.1.0.0/16", "10.8.0.0/24"), tun.routes);
		prefs().putBoolean("AlternateInterfaceNetmaskLen", true).commit();
		tun = tunnel("split=10.1.0.0/16\n");
		// AlternateInterfaceNetmaskLen makes the prefix 32, so the route is the address itself.
		assertEquals(32, tun.prefixLength);
		assertEquals(Arrays.asList("10.1.0.0/16", "10.8.0.5/32"), tun.routes);
	}

	@Test
	public void forceDefaultRouteFollowsItsSetting() throws Exception {
		assertEquals(Arrays.asList("10.8.0.0/24", "0.0.0.0/0"), tunnel("").routes);
		prefs().putString("ForceDefaultRoute", "tun").commit();
		assertEquals(Arrays.asList("10.1.0.0/16", "10.8.0.0/24", "0.0.0.0/0"), tunnel("split=10.1.0.0/16\n").routes);
		prefs().putString("ForceDefaultRoute", "local").putString("ManualRoutes", "0.0.0.0/0 10.9.0.0/16").commit();
		assertEquals(Arrays.asList("10.9.0.0/16"), tunnel("").routes);
	}

	@Test
	public void anEmptyRouteListIsRefused() throws Exception {
		prefs().putString("ForceDefaultRoute", "local").putString("ManualRoutes", "0.0.0.0/0").commit();
		connect("s3cret", "pass");
		// String.valueOf turns a missing toast into "null" so startsWith cannot throw.
		TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: Invalid routing setup"));
		awaitEnd();
		// The single session was started and then refused, and it is not retried.
		assertEquals(1, sessions());
	}
}
