/*
 * Dialog button handler that dismisses the dialog whose button was pressed, whatever the button's
 * which value.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final ScheduledSettingsActivity activity;

	DismissDialogListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
