package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.DialogInterface;

class CancelSettingsListener implements DialogInterface.OnClickListener {
	final SettingsPreferences activity;

	CancelSettingsListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Gives the caller RESULT_FIRST_USER with no data, then closes.
		activity.setResult(Activity.RESULT_FIRST_USER, null);
		activity.finish();
	}
}
