/*
 * Preference click handler that opens the repeat-days dialog in the scheduled settings activity.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

class ScheduleDaysClickListener implements Preference.OnPreferenceClickListener {
	final ScheduledSettingsActivity activity;

	ScheduleDaysClickListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dialog id 501 must match the id the activity builds the days dialog for.
		activity.showDialog(501);
		return true;
	}
}
