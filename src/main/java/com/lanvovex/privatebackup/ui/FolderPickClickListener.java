/*
 * Preference click handler that opens the folder list screen and asks for a result back.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.preference.Preference;

class FolderPickClickListener implements Preference.OnPreferenceClickListener {
	final SettingsPreferences activity;

	FolderPickClickListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Request code 101 lets the settings activity's onActivityResult tell this reply apart
		// from others; returning true marks the click as handled.
		activity.startActivityForResult(new Intent(activity, ListFolderActivity.class), 101);
		return true;
	}
}
