/*
 * Multi-choice handler for the repeat-days dialog that keeps one bit per day in the activity's
 * selectedRepeatDays.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.util.MbrLogger;

class ScheduleDayChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final ScheduledSettingsActivity activity;

	ScheduleDayChoiceListener(ScheduledSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Only indexes 0 to 6 map to day bits; any other index is ignored.
		if (which < 7) {
			if (isChecked) {
				// Checking index 2 with days 0b0001 sets bit 4, giving 0b0101, which is 5.
				activity.selectedRepeatDays |= (1 << which);
			} else {
				activity.selectedRepeatDays &= ~(1 << which);
			}
			MbrLogger.debug("ScheduledSetting", "mBitwiseDays:" + activity.selectedRepeatDays);
		}
	}
}
