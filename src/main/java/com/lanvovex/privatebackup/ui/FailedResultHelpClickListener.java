/*
 * On click, opens the result help dialog with arguments read from the activity: whether the result
 * type equals "backup", the list of error codes, and the list of item counts.
 */
package com.lanvovex.privatebackup.ui;

import android.os.Bundle;
import android.view.View;

class FailedResultHelpClickListener implements View.OnClickListener {
    final FailedResultActivity activity;

	FailedResultHelpClickListener(final FailedResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ResultHelpDialogFragment dialog = new ResultHelpDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("isBackup", activity.resultType.equals("backup"));
		args.putIntegerArrayList("errors", activity.errorCodes);
		args.putIntegerArrayList("errorCount", activity.itemCounts);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "help");
	}
}
