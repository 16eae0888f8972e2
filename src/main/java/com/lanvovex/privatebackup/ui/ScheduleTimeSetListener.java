/*
 * Time picker handler that stores the chosen backup hour and minute, updates the time summary and
 * reschedules the backup alarm.
 */
package com.lanvovex.privatebackup.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;

class ScheduleTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final ScheduledSettingsActivity activity;

	ScheduleTimeSetListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// hourOfDay is 0 to 23 from the picker; both values are stored before the summary and
		// reschedule, which receive only a context.
		AppPreferences.putInt(activity.getApplicationContext(), "scheduled_backup_hourOfDay", hourOfDay);
		AppPreferences.putInt(activity.getApplicationContext(), "scheduled_backup_minute", minute);
		activity.timePreference.setSummary(ScheduleHelper.getScheduledTimeText(activity));
		BackupAlarmScheduler.rescheduleBackup(activity.getApplicationContext());
	}
}
