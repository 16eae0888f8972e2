/*
 * Preference click handler that opens the about screen on top of the settings activity.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.preference.Preference;

class OpenAboutClickListener implements Preference.OnPreferenceClickListener {
	final SettingsPreferences activity;

	OpenAboutClickListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// launch about screen;
		activity.startActivity(new Intent(activity, AboutActivity.class));
		// Returning false reports the click as unhandled, so the preference's default click
		// handling can still run.
		return false;
	}
}
