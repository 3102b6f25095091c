/*
 * A password preference that stores its text through SettingsCrypto.encrypt with
 * VpncService.Hello() and returns it through SettingsCrypto.decrypt. If either call throws, the
 * plain value is stored or returned instead.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EncryptedEditTextPreference extends EditTextPreference {

	public EncryptedEditTextPreference(Context ctxt) {
		super(ctxt);
	}

	public EncryptedEditTextPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	public EncryptedEditTextPreference(Context ctxt,
			AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
	}
	

	@Override
	public String getText()	{
		String s=super.getText();
		try {
			// If decryption throws, for example on a value that setText's fallback stored in
			// plain, the stored text is returned unchanged.
			s=SettingsCrypto.decrypt(VpncService.Hello(), s);
		} catch (Exception e) {
			Logger.logError("exception on decrypting password, proceeding with plain");
		}
		return(s);
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {	
		// This calls super.setText so that the persisted value, already encrypted, is not passed
		// through encryption a second time.
		super.setText(restore ? getPersistedString(null) : (String)defaultValue);
    }	

	@Override
	public void setText (String text)
	{
		// An empty entry clears the stored value instead of encrypting an empty string.
		if(text.isEmpty()) {
			super.setText(null);
		} else {
			try {
				super.setText(SettingsCrypto.encrypt(VpncService.Hello(), text));
			} catch (Exception e) {
				Logger.logError("exception on encrypting password");
				super.setText(text);
			}
		}
	}
}
