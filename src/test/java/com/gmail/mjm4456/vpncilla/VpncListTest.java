/*
 * Drives VpncList and the screens it opens through Robolectric: dialogs are answered by clicking
 * their buttons, and started activities, services, toasts and the clipboard are read back from
 * shadows. Each test starts from a fresh VpncService state and a resumed list, and adds rows
 * straight into the database when it needs them. The tests cover listing, import and export of
 * setup data, editing, the connect path up to VpncService, connectivity broadcasts, start at boot
 * and the session log.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpncListTest {
	private Application app;
	private ActivityController<VpncList> controller;
	private VpncList list;

	@Before
	public void setUp() {
		// resetState comes first because onCreate and onResume read VpncService's static fields.
		TestSupport.resetState();
		Host.register();
		app = RuntimeEnvironment.getApplication();
		// setup runs onCreate through onResume; the table starts empty.
		controller = Robolectric.buildActivity(VpncList.class).setup();
		list = controller.get();
	}

	private long addConnection(String name) {
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		// Bypasses the dialog; a fresh table gives ids 1, 2 and so on, and requery lets the list
		// see the new row.
		long id = list.database.insert("mytab", null, values);
		list.cursor.requery();
		return id;
	}

	private static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	private static void click(int button) {
		// The dialog delivers clicks through a Handler message, so the looper must run before the
		// listener has acted.
		dialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void enterName(String name) {
		((EditText)shadowOf(dialog()).getView()).setText(name);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void listMarksTheActiveConnectionAndOpensTheLog() {
		addConnection("office");
		VpncService.activeId = addConnection("home");
		ListView listView = list.getListView();
		// Lays out the rows: office comes first with no icon, then home, the active id, with the
		// key.
		shadowOf(listView).populateItems();
		assertEquals("office", list.cursor.getString(1));
		assertNull(((ImageView)listView.getChildAt(0).findViewById(R.id.RowIcon)).getDrawable());
		assertNotNull(((ImageView)listView.getChildAt(1).findViewById(R.id.RowIcon)).getDrawable());
		// resetState cleared sessionConnected, so the screen reads disconnected.
		assertEquals(list.getString(R.string.disconnected), list.connStateView.getText().toString());
		list.findViewById(R.id.InfoButton).performClick();
		assertEquals(SessionLog.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstStartWithNothingToImportAsksForANewConnection() {
		// The empty table led onCreate to try the import, yet nothing stays bound, and a
		// new-connection dialog is already up.
		assertFalse(list.serviceBound);
		assertEquals(list.getString(R.string.new_connection), shadowOf(dialog()).getTitle().toString());
		enterName("office");
		assertEquals(1, list.cursor.getCount());
		Intent prefs = shadowOf(list).getNextStartedActivity();
		// The first row gets id 1, so its settings open as "Conn-1".
		assertEquals("Conn-1", prefs.getStringExtra("PrefName"));
		assertEquals("office", prefs.getStringExtra("ConnName"));
	}

	@Test
	public void setupDataIsImportedIntoRowsAndPreferenceFiles() throws Exception {
		Message msg = Message.obtain(null, 3);
		// prefNames and prefData run in parallel, index for index; "<map />" is an empty
		// preference file.
		msg.getData().putStringArrayList("prefNames", new ArrayList<String>(Arrays.asList("imported")));
		msg.getData().putStringArrayList("prefData", new ArrayList<String>(Arrays.asList("<map />")));
		new SetupImportHandler(list).handleMessage(msg);
		assertEquals(1, list.cursor.getCount());
		// The file is named by the new row's id, not by the imported name.
		assertTrue(new File(VpncList.sharedPrefsPath+"Conn-1.xml").exists());
		assertEquals(list.getString(R.string.setup_data_imported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setupDataServiceExportsWholePreferenceFiles() throws Exception {
		addConnection("office");
		// 5000 'x' characters make a large file, to show that the export copies it whole.
		app.getSharedPreferences("Conn-1", 0).edit().putString("ManualRoutes", new String(new char[5000]).replace('\0', 'x')).commit();
		Bundle data = new Bundle();
		Robolectric.setupService(SetupdataMessangerService.class).collectPreferences(data);
		assertEquals(new String(Files.readAllBytes(new File(VpncList.sharedPrefsPath+"Conn-1.xml").toPath())),
				data.getStringArrayList("prefData").get(0));
	}

	@Test
	public void menuCreatesAConnection() {
		list.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		enterName("home");
		assertEquals("Conn-1", shadowOf(list).getNextStartedActivity().getStringExtra("PrefName"));
	}

	@Test
	public void longPressOpensSettingsAndHelp() {
		long id = addConnection("office");
		// The view may be null, since only the id is used.
		list.onItemLongClick(list.getListView(), null, 0, id);
		// Positive is Settings, which opens Prefs for this row.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(list).getNextStartedActivity();
		Prefs prefs = Robolectric.buildActivity(Prefs.class, intent).setup().get();
		assertEquals(String.format(list.getString(R.string.vpn_profile_1s), "office"), prefs.getTitle().toString());
		assertNotNull(prefs.findPreference("XAuthPassword"));
		// Menu.FIRST in Prefs opens the help dialog.
		prefs.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertEquals("VpnCilla - Help & FAQ", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void longPressRenames() {
		long id = addConnection("office");
		list.onItemLongClick(list.getListView(), null, 0, id);
		// Neutral is Rename, prefilled with the current name.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("office", ((EditText)shadowOf(dialog()).getView()).getText().toString());
		enterName("home");
		list.cursor.moveToFirst();
		assertEquals("home", list.cursor.getString(1));
	}

	@Test
	public void deleteRemovesRowPreferencesAndFile() {
		long id = addConnection("office");
		// commit writes the XML file at once, so it exists before the delete.
		list.getSharedPreferences("Conn-"+id, 0).edit().putString("IPSecGateway", "10.0.0.1").commit();
		File file = new File(VpncList.sharedPrefsPath+"Conn-"+id+".xml");
		assertTrue(file.exists());
		list.onItemLongClick(list.getListView(), null, 0, id);
		// Negative is Delete, which opens the confirmation; its positive button confirms.
		click(AlertDialog.BUTTON_NEGATIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list.cursor.getCount());
		assertFalse(list.getSharedPreferences("Conn-"+id, 0).contains("IPSecGateway"));
		assertFalse(file.exists());
	}

	@Test
	public void tapRunsTheLicenceCheckWhichRefuses() {
		addConnection("office");
		shadowOf(list.getListView()).performItemClick(0);
		// Idling lets the licence check answer; here it refuses, with a toast and no service
		// start.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.license_violation_app_not_licensed), ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.nextStartedService(VpncService.class));
		assertFalse(list.connecting);
	}

	@Test
	public void allowedConnectAsksConsentThenStartsWithStoredPasswords() {
		long id = addConnection("office");
		list.getSharedPreferences("Conn-"+id, 0).edit().putString("IPSecSecret", "s").putString("XAuthPassword", "p").commit();
		shadowOf(list.getListView()).performItemClick(0);
		// Moves the connect past the licence check by hand: allowed but not licensed, so the
		// message is toasted and the consent request follows.
		list.handleConnectResult("deferred", true, false);
		assertTrue(list.connecting);
		assertEquals("office", VpncService.sessionName);
		Intent consent = shadowOf(list).getNextStartedActivityForResult().intent;
		// RESULT_OK reaches onActivityResult, which finds both passwords stored and starts
		// VpncService.
		shadowOf(list).receiveResult(consent, VpncList.RESULT_OK, null);
		Intent started = TestSupport.nextStartedService(VpncService.class);
		assertEquals("Conn-"+id, started.getStringExtra("PrefName"));
		assertEquals(id, started.getLongExtra("ActiveId", 0));
		// Intent does not override equals, so this holds only for the very intent that was
		// started.
		assertEquals(started, VpncService.serviceIntent);
	}

	@Test
	public void passwordsNotStoredAreAskedFor() {
		long id = addConnection("office");
		// A group id but no passwords, so consent leads to PasswordBox, whose label names the
		// group.
		list.getSharedPreferences("Conn-"+id, 0).edit().putString("IPSecId", "group").commit();
		shadowOf(list.getListView()).performItemClick(0);
		list.handleConnectResult("deferred", true, false);
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, VpncList.RESULT_OK, null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		PasswordBox box = Robolectric.buildActivity(PasswordBox.class, intent).setup().get();
		assertEquals(String.format(list.getString(R.string.enter_secret_of_group), "group"),
				((android.widget.TextView)box.findViewById(R.id.IPSecSecretLabel)).getText().toString());
		((EditText)box.findViewById(R.id.IPSecSecret)).setText("s");
		((EditText)box.findViewById(R.id.XAuthPassword)).setText("p");
		// ConnectClickListener starts VpncService with the typed passwords and finishes the box.
		box.findViewById(R.id.ConnectButton).performClick();
		Bundle extras = TestSupport.nextStartedService(VpncService.class).getExtras();
		assertEquals(Arrays.asList("Conn-"+id, id, "s", "p"), Arrays.asList(extras.getString("PrefName"),
				extras.getLong("ActiveId"), extras.getString("IPSecSecret"), extras.getString("XAuthPassword")));
		assertTrue(box.isFinishing());
	}

	private void broadcast(int reason) {
		// Goes to the filter VpncList registered in onCreate; the tests below show the text being
		// toasted for reason 2.
		list.sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", reason).putExtra("text", "failed"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void connectedStateShowsTheTimeConnected() {
		VpncService.sessionConnected = true;
		VpncService.connectedSince = android.os.SystemClock.elapsedRealtime();
		// Reason 1 while connected shows the timer starting at 00:00.
		broadcast(1);
		assertEquals(list.getString(R.string.connected)+" 00:00", list.connStateView.getText().toString());
		// Idling 3 s advances the clock and runs the one-second re-posts, giving 00:03.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(list.getString(R.string.connected)+" 00:03", list.connStateView.getText().toString());
	}

	@Test
	public void errorStateIsKeptThroughTheDisconnect() {
		broadcast(2);
		assertEquals("failed", ShadowToast.getTextOfLatestToast());
		broadcast(0);
		// The disconnect after an error adds no second toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(list.getString(R.string.disconnected), list.connStateView.getText().toString());
		// Destroying the activity unregisters the receiver, so reason 4 leaves the text alone.
		controller.destroy();
		broadcast(4);
		assertEquals(list.getString(R.string.disconnected), list.connStateView.getText().toString());
	}

	@Test
	public void startAtBootIsChosenAndStartedAfterBoot() {
		long id = addConnection("office");
		list.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST+1));
		// Item 0 is the office row; "none" is the last item.
		shadowOf(dialog().getListView()).performItemClick(0);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Conn-"+id, PreferenceManager.getDefaultSharedPreferences(app).getString("StartAtBoot", null));

		// The boot start opens VpncList with "Conn-<id>" as its shortcut name, which onCreate
		// parses into sessionId.
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent boot = shadowOf(app).getNextStartedActivity();
		VpncList started = Robolectric.buildActivity(VpncList.class, boot).setup().get();
		assertEquals(id, started.sessionId);
		// The boot start runs the licence check at once, and it refuses here too.
		assertEquals(list.getString(R.string.license_violation_app_not_licensed), ShadowToast.getTextOfLatestToast());
		broadcast(0);
		// A disconnect broadcast closes the screen opened for the boot session.
		assertTrue(started.isFinishing());
	}

	@Test
	public void sessionLogShowsSendsAndCopiesTheLog() {
		// logBuffer is static, so the log screen reads it without any session.
		VpncService.logBuffer.append("vpnc log");
		ActivityController<SessionLog> log = Robolectric.buildActivity(SessionLog.class).setup();
		assertEquals("vpnc log", ((android.widget.TextView)log.get().findViewById(R.id.LogText)).getText().toString());
		// sendlog opens a chooser wrapping an intent whose EXTRA_TEXT is the log; copylog puts the
		// log on the clipboard.
		log.get().onOptionsItemSelected(new RoboMenuItem(R.id.sendlog));
		Intent chooser = shadowOf(log.get()).getNextStartedActivity();
		assertEquals("vpnc log", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		log.get().onOptionsItemSelected(new RoboMenuItem(R.id.copylog));
		assertEquals("vpnc log", ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}
}
