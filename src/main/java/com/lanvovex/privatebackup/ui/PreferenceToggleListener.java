/*
 * Change handler for the scheduled backup switch that moves alarms between backup and reminder.
 * Turning it on reschedules the backup alarm and cancels the reminder. Turning it off does the
 * opposite and clears the pending-run flag.
 */
package com.lanvovex.privatebackup.ui;

import android.preference.Preference;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.ScheduleType;

class PreferenceToggleListener implements Preference.OnPreferenceChangeListener {
	final ScheduledSettingsActivity activity;

	PreferenceToggleListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is cast straight to Boolean, so this handler must only be attached to a
		// two-state preference; any other value type throws ClassCastException.
		if ((Boolean) newValue) {
			BackupAlarmScheduler.rescheduleBackup(activity.getApplicationContext());
			BackupAlarmScheduler.cancelAlarm(activity.getApplicationContext(), ScheduleType.SCHEDULE_REMIND);
		} else {
			BackupAlarmScheduler.cancelAlarm(activity.getApplicationContext(), ScheduleType.SCHEDULE_BACKUP);
			BackupAlarmScheduler.scheduleRemind(activity.getApplicationContext());
			// With scheduling off, a backup that was marked as due is cleared so it is not run
			// later.
			AppPreferences.putBoolean(activity.getApplicationContext(), "scheduled_backup_need_run", false);
		}
		return true;
	}
}
