/*
 * Edits one VPN profile. The screen from R.xml.preferences is bound to the shared-preferences file
 * named by the PrefName extra, and the title shows the ConnName extra. A single menu item opens a
 * dialog with the help text rendered from HTML, with clickable web links.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle extras = getIntent().getExtras();
		String prefName=extras.getString("PrefName");
		// This must come before addPreferencesFromResource, so the inflated preferences read and
		// write the profile's own file instead of the default preferences.
		getPreferenceManager().setSharedPreferencesName(prefName);
		addPreferencesFromResource(R.xml.preferences);
		setTitle(String.format(getString(R.string.vpn_profile_1s), extras.getString("ConnName")));        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
	    menu.add(0, Menu.FIRST, 0, "FAQ & Help").setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	    
	    return true;
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item ) {

			// Any selection shows the help dialog without checking the item, because the menu only
			// ever holds the one item added above.
			SpannableString s = new SpannableString(Html.fromHtml(getString(R.string.help)));
		    // Linkify adds link spans for plain web addresses on top of any links from the HTML.
		    // The LinkMovementMethod set below is what makes them respond to taps.
		    Linkify.addLinks(s, Linkify.WEB_URLS);
	        
		    TextView tv = new TextView(this);
		    tv.setText(s);
		    tv.setMovementMethod(LinkMovementMethod.getInstance());		    
		    
	        new AlertDialog.Builder(this)
		        .setView(tv)
	            .setTitle("VpnCilla - Help & FAQ")
	            .show();

	        
			return(true);
	}
}
