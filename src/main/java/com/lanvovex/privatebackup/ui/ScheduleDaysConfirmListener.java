/*
 * Confirm handler for the repeat-days dialog that saves the chosen day bits, refreshes the summary
 * and reschedules the backup alarm.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;

class ScheduleDaysConfirmListener implements DialogInterface.OnClickListener {
	final ScheduledSettingsActivity activity;

	ScheduleDaysConfirmListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stored first, since the summary and rescheduling calls below get only a context and not
		// the days.
		AppPreferences.putInt(activity, "scheduled_backup_repeat_days", activity.selectedRepeatDays);
		activity.repeatPreference.setSummary(ScheduleHelper.getScheduledDaysText(activity));
		BackupAlarmScheduler.rescheduleBackup(activity.getApplicationContext());
		dialog.dismiss();
	}
}
