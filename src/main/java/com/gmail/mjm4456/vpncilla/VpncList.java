/*
 * Runs the main screen: it lists the connections stored in the "mytab" table, marks the one
 * VpncService reports as active, and shows the session state, ticking the connected time once a
 * second. A tap either stops the active connection or starts a connect. The connect flows from
 * connect through the licence check into handleConnectResult, then through the system VPN consent
 * into onActivityResult, which starts VpncService or asks for the passwords. Long presses and the
 * menu edit connections and the start-at-boot choice; each connection's settings live in a
 * "Conn-<id>" preference file named after its row id.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarel.check.LicenseChecker;

// the main screen: the list of connections and the state of the VPN session
public class VpncList extends ListActivity implements Handler.Callback, AdapterView.OnItemLongClickListener {
	static String sharedPrefsPath;	// folder of the "Conn-<id>.xml" preference files
	/**
	 * Writable handle on the database that holds "mytab", one row per connection with _id and
	 * NAME.
	 */
	SQLiteDatabase database;
	/**
	 * The rows behind the list adapter; every insert, update or delete here is followed by requery
	 * so that the list shows it.
	 */
	Cursor cursor;
	TextView connStateView;
	/**
	 * Set once a connect is allowed; cleared when consent is refused or when the active connection
	 * is tapped off.
	 */
	boolean connecting;
	boolean resumed;
	long sessionId = -1;	// the connection this screen was opened to start, e.g. after boot
	Handler statsHandler;
	/**
	 * The pick made in the start-at-boot dialog, as a preference name, with "" meaning none.
	 */
	String startAtBootName = "";
	/**
	 * Whether onCreate bound the setup data service; onDestroy unbinds only in that case.
	 */
	boolean serviceBound;
	private long connectId;	// the connection a connect is running for
	private LicenseChecker licenseChecker;
	private final BroadcastReceiver vpncReceiver = new VpncConnectivityReceiver(this);

	// asks the setup data service for connections to import
	final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// An empty message whose replyTo is a SetupImportHandler; the service's
			// ServiceMessageHandler answers any message through replyTo, so the setup data comes
			// back to this activity.
			Message msg = Message.obtain();
			msg.replyTo = new Messenger(new SetupImportHandler(VpncList.this));
			try {
				new Messenger(service).send(msg);
			} catch (RemoteException e) {
				Logger.logException("unable to ask for setup data", e);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared here so that onDestroy skips the unbind.
			serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// getFilesDir() is <data dir>/files, so this names <data dir>/shared_prefs/, where
		// getSharedPreferences("Conn-1", ...) writes Conn-1.xml.
		sharedPrefsPath = getFilesDir().getAbsolutePath()+"/../shared_prefs/";
		database = new VpncDatabaseHelper(this, this).getWritableDatabase();
		cursor = database.query("mytab", new String[] {"_id", "NAME"}, null, null, null, null, null);
		// _id goes to the row icon and NAME to the row text; the binder below takes over the icon.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row, cursor,
				new String[] {"_id", "NAME"}, new int[] {R.id.RowIcon, R.id.RowName});
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int column) {
				// Returning false for NAME leaves that column to the adapter's own text binding;
				// resource 0 clears the icon.
				if (column != 0)
					return false;
				// the key marks the active connection
				((ImageView)view).setImageResource(c.getLong(0) == VpncService.activeId ? R.drawable.key_magenta : 0);
				return true;
			}
		});
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
		connStateView = findViewById(R.id.ConnState);
		findViewById(R.id.InfoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(VpncList.this, SessionLog.class));
			}
		});
		// Created on the main thread with this activity as its callback, so message 0 comes back
		// to handleMessage here.
		statsHandler = new Handler(this);
		licenseChecker = new LicenseChecker(this);
		// Unregistered in onDestroy, so connectivity broadcasts reach only a live screen.
		registerReceiver(vpncReceiver, new IntentFilter("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE"));

		String prefName = getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		if (prefName != null) {	// opened to start "Conn-<id>", e.g. after boot
			// Drops the 5-character prefix: "Conn-12" gives 12, which connect then checks and
			// starts.
			sessionId = Long.parseLong(prefName.substring("Conn-".length()));
			connect(sessionId);
		} else if (cursor.getCount() == 0) {	// first start: import the setup data, if there is any
			// bindService returns false when nothing can be bound; serviceBound then stays false
			// and nothing is unbound later.
			serviceBound = bindService(new Intent(this, SetupdataMessangerService.class), serviceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		connStateView.setText(VpncService.sessionConnected ? R.string.connected : R.string.disconnected);
		// Starts the ticker, which handleMessage keeps re-posting while connected; requery picks
		// up rows changed while the screen was paused.
		statsHandler.sendEmptyMessage(0);
		cursor.requery();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Stops the ticker while the screen is hidden; onResume starts it again.
		statsHandler.removeMessages(0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(vpncReceiver);
		if (serviceBound)
			unbindService(serviceConnection);
		super.onDestroy();
	}

	// message 0: shows the time connected, once a second while connected
	@Override
	public boolean handleMessage(Message msg) {
		// connectedSince is an elapsedRealtime stamp, 0 when not connected; without a re-post the
		// ticker stops. A connection made 183 s ago shows "03:03".
		if (VpncService.connectedSince != 0) {
			long seconds = (SystemClock.elapsedRealtime()-VpncService.connectedSince)/1000;
			connStateView.setText(getString(R.string.connected)+" "+DateUtils.formatElapsedTime(seconds));
			statsHandler.sendEmptyMessageDelayed(0, 1000);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (VpncService.serviceStarted && VpncService.activeId == id) {	// the active connection: disconnect
			connecting = false;
			VpncService.stopVpn();
		} else
			connect(id);
	}

	// a connect begins with the licence check, which answers through handleConnectResult
	private void connect(long id) {
		// The answer comes later, so the id is kept for handleConnectResult and onActivityResult;
		// a second tap before the answer replaces it.
		connectId = id;
		licenseChecker.checkAccess(new LicenseCheckCallback(this));
	}

	void handleConnectResult(String message, boolean connectAllowed, boolean licensed) {
		// A licensed result is only logged; anything else is shown to the user.
		if (licensed)
			Logger.logInfo(message);
		else
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		if (!connectAllowed)
			return;
		connecting = true;
		VpncService.sessionName = connectionName(connectId);	// the session's name
		// prepare returns null when consent has already been given; calling onActivityResult
		// directly then joins the same path as an approved dialog.
		Intent consentIntent = VpnService.prepare(this);
		if (consentIntent != null)
			startActivityForResult(consentIntent, 0);
		else
			onActivityResult(0, RESULT_OK, null);
	}

	// the VPN consent is given: start the service, or ask for the passwords that are not stored
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			connecting = false;
			return;
		}
		String prefName = "Conn-"+connectId;
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		// Both secret and password must be non-empty; with only a group id stored, PasswordBox
		// asks for them.
		boolean stored = !prefs.getString("IPSecSecret", "").isEmpty() && !prefs.getString("XAuthPassword", "").isEmpty();
		// The same two extras go to either target; PasswordBox hands them on to VpncService along
		// with the typed passwords.
		Intent intent = new Intent(this, stored ? VpncService.class : PasswordBox.class)
				.putExtra("PrefName", prefName).putExtra("ActiveId", connectId);
		if (stored) {
			VpncService.serviceIntent = intent;
			startService(intent);
		} else
			startActivity(intent);
	}

	private String connectionName(long id) {
		Cursor c = database.query("mytab", new String[] {"NAME"}, "_id=?", new String[] {Long.toString(id)}, null, null, null);
		// An unknown id gives "", and the cursor is closed before returning.
		String name = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return name;
	}

	private void openPrefs(long id, String name) {
		startActivity(new Intent(this, Prefs.class).putExtra("PrefName", "Conn-"+id).putExtra("ConnName", name));
	}

	void showNewConnectionDialog() {
		showNameDialog(R.string.new_connection, -1);
	}

	void showRenameDialog(long id) {
		showNameDialog(R.string.rename, id);
	}

	// asks for a connection's name; id -1 creates a new connection and opens its settings
	private void showNameDialog(int title, final long id) {
		final EditText nameText = new EditText(this);
		// A rename shows the current name for editing; a new connection starts empty.
		if (id != -1)
			nameText.setText(connectionName(id));
		new AlertDialog.Builder(this).setTitle(title).setView(nameText)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = nameText.getText().toString();
					ContentValues values = new ContentValues();
					values.put("NAME", name);
					// insert returns the new row id, which names the new connection's preference
					// file; in an empty table the first id is 1, giving "Conn-1".
					if (id == -1)
						openPrefs(database.insert("mytab", null, values), name);
					else
						database.update("mytab", values, "_id=?", new String[] {Long.toString(id)});
					cursor.requery();
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		// Read once, for both the dialog title and the delete confirmation.
		final String name = connectionName(id);
		new AlertDialog.Builder(this).setTitle(name)
			.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openPrefs(id, name);
				}
			})
			.setNeutralButton(R.string.rename, new ConnectionClickListener(this, id))
			.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting asks again; only OK runs DeleteConnectionListener for this id.
					new AlertDialog.Builder(VpncList.this).setMessage(getString(R.string.confirm_delete, name))
						.setPositiveButton(android.R.string.ok, new DeleteConnectionListener(VpncList.this, id))
						.setNegativeButton(android.R.string.cancel, null).show();
				}
			}).show();
		// Consumes the long press so that no item click follows.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, 0, R.string.new_connection);
		menu.add(0, Menu.FIRST+1, 0, R.string.start_at_boot);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than Menu.FIRST, here only FIRST+1, opens the start-at-boot dialog.
		if (item.getItemId() == Menu.FIRST)
			showNewConnectionDialog();
		else
			showStartAtBootDialog();
		return true;
	}

	// the connection started at boot: one of the list, or none
	private void showStartAtBootDialog() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Re-read on each open, so a pick left behind by a cancelled dialog does not carry over.
		startAtBootName = prefs.getString("StartAtBoot", "");
		// One slot per row plus "none" last; with two rows the arrays hold 3, and index 2, with
		// pref name "", stays checked unless a row's "Conn-<id>" equals the saved name.
		final String[] prefNames = new String[cursor.getCount()+1];
		String[] names = new String[prefNames.length];
		int checked = prefNames.length-1;
		prefNames[checked] = "";
		names[checked] = getString(R.string.none);
		// moveToPosition returns false past the last row, which ends the loop.
		for (int i = 0; cursor.moveToPosition(i); i++) {
			prefNames[i] = "Conn-"+cursor.getLong(0);
			names[i] = cursor.getString(1);
			if (prefNames[i].equals(startAtBootName))
				checked = i;
		}
		new AlertDialog.Builder(this).setTitle(R.string.start_at_boot)
			.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A tap only records the pick; OK hands it to StartAtBootListener with the
					// default preferences.
					startAtBootName = prefNames[which];
				}
			})
			.setPositiveButton(android.R.string.ok, new StartAtBootListener(this, prefs))
			.setNegativeButton(android.R.string.cancel, null).show();
	}
}
