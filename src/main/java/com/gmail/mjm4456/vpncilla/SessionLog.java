/*
 * Shows the shared VpncService.logBuffer and keeps it current while visible by polling once a
 * second through its own Handler. onResume starts the polling chain and onPause stops it. The menu
 * sends the log through a share chooser or copies it to the clipboard.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SessionLog extends Activity implements Handler.Callback {
	private TextView logText;
	private ScrollView scrollView;
	private Handler handler;
	private int lastLength=0;
	
	@Override
	public boolean handleMessage(Message m) {
		// The text is reset only when the buffer length has changed. For example, if the length is
		// still 120 since the last poll, the view is left alone.
		if(lastLength!=VpncService.logBuffer.length()) {
			logText.setText(VpncService.logBuffer);
			lastLength=VpncService.logBuffer.length();
		}		
		// Only the first message from onResume, with what 1, scrolls to the bottom. The recurring
		// what-0 polls do not, so the user can scroll up without being pulled back down.
		if(m.what!=0) {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}		
		// Pending what-0 messages are cleared before one is queued, so only one poll chain runs at
		// a time.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 1000);
		return(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		logText=findViewById(R.id.LogText);
		scrollView=findViewById(R.id.ScrollView01);
		handler=new Handler(this);		
	}		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.logmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item ) {
		if(item.getItemId()==R.id.sendlog) {			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VpnCilla Session Log");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, VpncService.logBuffer.toString());
	        startActivity(Intent.createChooser(sendIntent, "Forward via"));
		} else if (item.getItemId()==R.id.copylog) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(VpncService.logBuffer);
			Toast toast = Toast.makeText(getApplicationContext(), "Log copied to clipboard", Toast.LENGTH_SHORT);
			toast.show();
	    }		
		return true;
	}

	@Override
	protected void onPause() {		
		super.onPause();
		// Removing what-0 messages ends the chain while the activity is not in front.
		handler.removeMessages(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// An empty buffer shows a placeholder. lastLength is then 0, so the first poll after text
		// arrives replaces the placeholder.
		if(VpncService.logBuffer.length()==0) {
			logText.setText("<empty>");
		} else {
			logText.setText(VpncService.logBuffer);
		}
		lastLength=VpncService.logBuffer.length();		
		handler.sendEmptyMessageDelayed(1, 500);
	}	
}
