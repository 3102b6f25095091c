package com.gmail.mjm4456.vpncilla;

import android.content.DialogInterface;
import android.content.SharedPreferences;

// stores the connection that is started at boot
class StartAtBootListener implements DialogInterface.OnClickListener
{
    final VpncList vpncList;
    private final SharedPreferences preferences;

    // constructor
    StartAtBootListener(VpncList vpncList, SharedPreferences preferences) {
        this.vpncList = vpncList;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is read from vpncList at click time, not at construction. apply() writes it
        // asynchronously.
        preferences.edit().putString("StartAtBoot", vpncList.startAtBootName).apply();
    }
}
