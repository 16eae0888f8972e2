/*
 * Change handler for the scheduled backup setting that swaps the backup alarm and the reminder
 * alarm by the new on or off value. Turning it off also clears the pending-run flag; either way
 * the setting's summary is recomputed.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.ScheduleType;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsPreferences activity;

	SettingsChangeListener(SettingsPreferences activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// set alarm manager
		if ((Boolean) newValue) {
			// The backup alarm is rescheduled before the reminder is cancelled, so turning on
			// leaves only the backup alarm set.
			BackupAlarmScheduler.rescheduleBackup(activity.getApplicationContext());
			BackupAlarmScheduler.cancelAlarm(activity.getApplicationContext(), ScheduleType.SCHEDULE_REMIND);
		} else {
			BackupAlarmScheduler.cancelAlarm(activity, ScheduleType.SCHEDULE_BACKUP);
			BackupAlarmScheduler.scheduleRemind(activity.getApplicationContext());
			// A backup already marked as due is cleared so it does not run while scheduling is
			// off.
			AppPreferences.putBoolean(activity.getApplicationContext(), "scheduled_backup_need_run", false);
		}
        // update the summary of the scheduled backup preference
        activity.scheduledBackupPref.setSummaryOn(SettingsPreferences.getScheduledBackupSummary(activity.getApplicationContext()));
		// True lets the preference keep newValue after the alarms and summary are updated.
		return true;
	}
}
