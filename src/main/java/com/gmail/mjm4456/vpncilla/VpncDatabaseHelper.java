/*
 * SQLite helper for mydb.db at schema version 2, where mytab holds connection names and mytab2
 * gets a row of two time-derived values on creation. Upgrading from version 1 adds mytab2.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

public class VpncDatabaseHelper extends SQLiteOpenHelper {
	final VpncList vpncList;
	
	VpncDatabaseHelper(VpncList vpncList, Context context) {
		super(context,"mydb.db", null, 2);
		this.vpncList = vpncList;
	}
	// stores obfuscated timestamps in mytab2
	public void insertTimestamps(SQLiteDatabase db, boolean firstInsert) {
		long deviceId = 654345789679230L;
		try {
			String androidId = Settings.Secure.getString(vpncList.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The fallback constant stays if the Android ID is null or reading it throws;
			// otherwise the ID string's 32-bit hashCode is widened to long and may be negative.
			deviceId = androidId != null ? androidId.hashCode() : deviceId;
		} catch (Exception e) {
			// keep the default value
		}
		
		ContentValues values = new ContentValues();
		if (firstInsert) {
			// Each column XORs the current time with a different value, so neither column holds
			// the plain time.
			values.put("ts1", System.currentTimeMillis()^0x1d842a1b5741L);
			values.put("ts2", deviceId^System.currentTimeMillis());
		} else {
			values.put("ts1", 0);
			values.put("ts2", 0);
		}
		db.insert("mytab2", null, values);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mytab (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT);");
		db.execSQL("CREATE TABLE mytab2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts1 INTEGER, ts2 INTEGER);");
		insertTimestamps(db, true);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion == 2) 
			db.execSQL("CREATE TABLE mytab2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts1 INTEGER, ts2 INTEGER);");
		// Runs on every upgrade, whatever the versions, and adds a row of zeros rather than time
		// values.
		insertTimestamps(db, false);
	}
	
}
