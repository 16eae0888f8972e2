/*
 * Preference click handler that starts the scheduled settings screen from the settings activity.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.preference.Preference;

class OpenScheduleClickListener implements Preference.OnPreferenceClickListener {
	final SettingsPreferences activity;

	OpenScheduleClickListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent scheduledSettingsIntent = new Intent(activity, ScheduledSettingsActivity.class);
		activity.startActivity(scheduledSettingsIntent);
		// False reports the click as unhandled, so the preference's own click behaviour is not
		// blocked.
		return false;
	}
}
