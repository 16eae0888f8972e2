/*
 * Closes the settings screen from a dialog button; `which` is never read, so any button that gets
 * this listener has the same effect.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.DialogInterface;

class UnlinkAccountListener implements DialogInterface.OnClickListener {
	final SettingsPreferences activity;

	UnlinkAccountListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Gives the caller RESULT_FIRST_USER with no data, then closes.
		activity.setResult(Activity.RESULT_FIRST_USER, null);
		activity.finish();
	}
}
