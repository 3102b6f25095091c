/*
 * Prompts for the IPSec secret and XAuth password of one VPN profile before connecting. The intent
 * extras give the profile's preference file name and an active id. Both fields are prefilled from
 * that file, and their labels show its IPSecId and XAuthUsername. Clicks on the connect button go
 * to a ConnectClickListener that receives this activity.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordBox extends Activity {
	String prefName;
	long activeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Context context = getApplicationContext();
	    setContentView(R.layout.passwords);

	    EditText secretText = findViewById(R.id.IPSecSecret);
        EditText passText = findViewById(R.id.XAuthPassword);
        
        Button button = findViewById(R.id.ConnectButton);
	    TextView secretLabel = findViewById(R.id.IPSecSecretLabel);
        TextView passLabel = findViewById(R.id.XAuthPasswordLabel);
        
        Bundle extras = getIntent().getExtras();                
        // Both values go into package-visible fields of this activity, which is the object handed
        // to ConnectClickListener.
        prefName=extras.getString("PrefName");
        activeId=extras.getLong("ActiveId");        
        
    	// Each profile has its own private preference file named by prefName. Missing keys come
    	// back as empty strings, so fields and labels show blanks rather than failing.
    	SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);              
	    String secret=prefs.getString("IPSecSecret", "");
	    String pass=prefs.getString("XAuthPassword", "");
	    secretLabel.setText(String.format(getString(R.string.enter_secret_of_group), prefs.getString("IPSecId","")));
	    secretText.setText(secret);
	    passLabel.setText(String.format(getString(R.string.enter_password_of_user), prefs.getString("XAuthUsername","")));
	    passText.setText(pass);
	    
	    button.setOnClickListener(new ConnectClickListener(this, context));
	}
}
