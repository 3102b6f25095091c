/*
 * Handles the message for a finished setup scan by unbinding the service, then saving each found
 * setup as a new mytab row plus a Conn-<id>.xml preferences file holding its text. If no setup was
 * found, the new-connection dialog opens instead, and other message codes go to the base Handler.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class SetupImportHandler extends Handler {
	final VpncList vpncList;
	
	SetupImportHandler(VpncList vpncList) {
		this.vpncList = vpncList;
	}
	@SuppressWarnings("resource")
	@Override
	public void handleMessage(Message msg) {
		// Both lists are read before the switch, so every message needs both of them; entry i of
		// prefNames pairs with entry i of prefData.
		final ArrayList<String> prefNames = new ArrayList<String>(msg.getData().getStringArrayList("prefNames")); 
		final ArrayList<String> prefData = new ArrayList<String>(msg.getData().getStringArrayList("prefData")); 
		switch (msg.what) {
		case 3: // setup scan completed
			vpncList.unbindService(vpncList.serviceConnection);
			vpncList.serviceBound = false;

			if (prefNames.size() == 0) {
				vpncList.showNewConnectionDialog();
				break;
			}
			for (int i=0; i<prefNames.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("NAME", prefNames.get(i));				
				long imported_id = vpncList.database.insert("mytab", null, values);			
				File folder = new File(VpncList.sharedPrefsPath);
				if (!folder.exists()) 
					folder.mkdir();
				// The row id names the file, e.g. id 7 gives Conn-7.xml, the same name the delete
				// listener later removes.
				String imported_name = "Conn-"+imported_id+".xml";
				try {
					OutputStream outStream = new FileOutputStream(new File(VpncList.sharedPrefsPath+imported_name));
					try {
						outStream.write(prefData.get(i).getBytes());
					} finally {
						outStream.close();
					}
					Toast.makeText(vpncList.getApplicationContext(), R.string.setup_data_imported, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(vpncList.getApplicationContext(), R.string.error_writing_imported_setup_data, Toast.LENGTH_LONG).show();
					// On a write failure the row just inserted is deleted again and the dialog
					// opens, but the loop still goes on to the next setup.
					vpncList.database.delete("mytab", "_id="+imported_id, null);
					vpncList.showNewConnectionDialog();
				}				
			}
			vpncList.cursor.requery();
			break;
		default: 
			super.handleMessage(msg);
		}
	}
}
