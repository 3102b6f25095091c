package com.gmail.mjm4456.vpncilla;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Confirming delete removes the row, its prefs and the prefs file, all keyed by the same id.
 */
class DeleteConnectionListener implements DialogInterface.OnClickListener {
	final VpncList vpncList;
	private final long connectionId;
	
	DeleteConnectionListener(VpncList vpncList, long id) {
		this.vpncList = vpncList;
		this.connectionId = id;
	}	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The row and the "Conn-<id>" prefs share one id, so deleting row 7 also targets Conn-7
		// and Conn-7.xml.
		vpncList.database.delete("mytab", "_id="+connectionId, null);
		vpncList.cursor.requery();
		// clear the settings corresponding to id
		SharedPreferences sharedPrefs = vpncList.getSharedPreferences("Conn-"+connectionId, Context.MODE_PRIVATE);
		sharedPrefs.edit().clear().commit();
		// delete the file completely
		try { 
			new File(VpncList.sharedPrefsPath+"Conn-"+connectionId+".xml").delete();
		} catch (Throwable e) { 
			// ignore exceptions, we have cleared all the prefs anyway
		}
	}
}
