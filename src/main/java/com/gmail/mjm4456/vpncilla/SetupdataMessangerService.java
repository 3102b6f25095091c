/*
 * collectPreferences fills a Bundle with the names of the saved connections and the raw XML of
 * each one's preference file. It reads _id and NAME from the mytab table of mydb.db. For each row
 * it reads shared_prefs/Conn-<id>.xml beside the files directory. It stores two parallel lists in
 * the bundle under prefNames and prefData. Incoming messages reach ServiceMessageHandler through
 * the Messenger returned from onBind.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

// service that listens for incoming connections in order to pass setup data
public class SetupdataMessangerService extends Service {	
	final Messenger messenger=new Messenger(new ServiceMessageHandler(this));
				
	@Override
	public IBinder onBind(Intent intent) {
		return(messenger.getBinder());
	}
	
	final void collectPreferences(Bundle msgData) {
		SQLiteDatabase db=null;
		ArrayList<String>prefNamesList=new ArrayList<String>();
		ArrayList<String>prefDataList=new ArrayList<String>();
		
		// Open the database read-only.
		try	{
			File dbFile=getDatabasePath("mydb.db");		
			db=SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			
			Cursor cursor=db.query("mytab",new String[] {"_id", "NAME"}, null, null, null, null, null);		    
			// The count is checked first because the do-while reads a row before moving, which an
			// empty cursor does not have.
			if(cursor.getCount()>0) {
				cursor.moveToFirst();	    
				do {
					// For example, a row with _id 7 maps to the file shared_prefs/Conn-7.xml.
					final String fileNameToRead=getFilesDir().getAbsolutePath()+"/../shared_prefs/Conn-"+Long.toString(cursor.getInt(0))+".xml";		    	    		    	    	
					Logger.logInfo(fileNameToRead+":");		    	
					File fileToRead=new File(fileNameToRead);
					try {
						String dataRead;
						FileInputStream fis=new FileInputStream(fileToRead);
						try {
							// the whole file, which one read may not return
							byte[] b=new byte[(int)fileToRead.length()];
							new DataInputStream(fis).readFully(b);
							// The bytes are decoded with the platform default charset.
							dataRead=new String(b);
						} finally {
							fis.close();
						}
					    // Name and data are added together, and only after a full read. The two
					    // lists therefore stay index-aligned, and a profile whose file cannot be
					    // read is left out of both.
					    prefNamesList.add(cursor.getString(1));
					    prefDataList.add(dataRead);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(SQLiteException e) {		
		}finally {
			// db stays null when openDatabase throws, so it is only closed if it was opened.
			if(db!=null) {
				db.close();
			}
		}		
		// Both lists are always stored, even when the database cannot be opened, so the receiver
		// gets empty lists rather than missing keys.
		msgData.putStringArrayList("prefNames", prefNamesList);
		msgData.putStringArrayList("prefData", prefDataList);
	}		
}
