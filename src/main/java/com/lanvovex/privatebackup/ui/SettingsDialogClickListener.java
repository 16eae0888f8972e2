/*
 * Preference click handler that shows the settings activity's dialog with id 1000.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

class SettingsDialogClickListener implements Preference.OnPreferenceClickListener {
	final SettingsPreferences activity;

	SettingsDialogClickListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The id must match the one the activity's dialog creation handles; true marks the click
		// as handled.
		activity.showDialog(1000);
		return true;
	}
}
