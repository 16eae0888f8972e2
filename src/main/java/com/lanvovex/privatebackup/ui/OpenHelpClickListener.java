/*
 * Preference click handler that hands the click to the settings activity's openHelp method.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

class OpenHelpClickListener implements Preference.OnPreferenceClickListener {
	final SettingsPreferences activity;

	OpenHelpClickListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.openHelp();
		// False leaves the click unconsumed, as in the other settings link handlers.
		return false;
	}
}
