/*
 * Preference click handler that opens the backup time picker dialog in the scheduled settings
 * activity.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

class ScheduleTimeClickListener implements Preference.OnPreferenceClickListener {
	final ScheduledSettingsActivity activity;

	ScheduleTimeClickListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dialog id 500 must match the id the activity builds the time picker for.
		activity.showDialog(500);
		return true;
	}
}
