/*
 * Preference screen for scheduled backup, backed by the private "mbr_preference" shared
 * preferences. onCreate loads the preference XML, removes the call and text history items on
 * devices without telephony, and wires listeners for the enable toggle, the repeat days and the
 * time. The two pickers are built in onCreateDialog under ids 500 (time) and 501 (repeat days).
 * Repeat days are stored as a bit mask with one bit per entry of backup_frequency_options.
 * onResume sets the toggle again from the stored schedule time each time the screen returns.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;

/**
 * Scheduled backup settings
 */
public class ScheduledSettingsActivity extends PreferenceActivity {

	private CheckBoxPreference scheduledBackupPref;
	SettingsPreferenceItem timePreference;
	SettingsPreferenceItem repeatPreference;

	/**
	 * Read from the boolean "dialog" intent extra, false when it is absent; when true, Back first
	 * opens BackupRestoreActivity.
	 */
	private boolean openedFromDialog = false;

	/**
	 * Loaded from preferences each time dialog 501 is built, so the picker starts from the stored
	 * mask.
	 */
	int selectedRepeatDays = 0;

	public static boolean[] getSelectedRepeatDays(Context context) {
		String[] options = context.getResources().getStringArray(R.array.backup_frequency_options);
		boolean[] selected = new boolean[options.length];
		int selectedInt = AppPreferences.getInt(context, "scheduled_backup_repeat_days");
		// each option is one bit of the stored value
		for (int i = 0; i < options.length; i++) {
			// Bit i set means option i is selected: a stored value of 5 (binary 101) marks options
			// 0 and 2 as selected and every other option as not selected.
			selected[i] = (selectedInt & (1 << i)) > 0;
		}

		return selected;
	}

	@Override
	public void onBackPressed() {
		if (openedFromDialog) {
			Intent intent = new Intent(this, BackupRestoreActivity.class);
			startActivity(intent);
		}
		// super still runs after BackupRestoreActivity is started, so this screen finishes in both
		// cases.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean hasCallingFeature = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		final PreferenceManager prefManager = getPreferenceManager();
		// The name and mode are set before addPreferencesFromResource, so the loaded preferences
		// read and write the named private file.
		prefManager.setSharedPreferencesName("mbr_preference");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.scheduled_settings_preferecnces_telephony);
		// The telephony XML is loaded unconditionally, so on devices without telephony its call
		// and text history items are removed from the backup_items category afterwards.
		if (!hasCallingFeature) {
			PreferenceCategory category = (PreferenceCategory) findPreference("backup_items");
			category.removePreference(findPreference("backup_callhistory"));
			category.removePreference(findPreference("backup_texthistory"));
		}

		Intent intent = getIntent();
		if (intent != null) {
			openedFromDialog = intent.getBooleanExtra("dialog", false);
		}

		scheduledBackupPref = (CheckBoxPreference) findPreference("scheduled_backup");
		scheduledBackupPref.setOnPreferenceChangeListener(new PreferenceToggleListener(this));

		repeatPreference = (SettingsPreferenceItem) findPreference("scheduled_backup_Repeat");
		repeatPreference.setOnPreferenceClickListener(new ScheduleDaysClickListener(this));
		repeatPreference.setSummary(ScheduleHelper.getScheduledDaysText(this));

		timePreference = (SettingsPreferenceItem) findPreference("scheduled_backup_time");
		timePreference.setOnPreferenceClickListener(new ScheduleTimeClickListener(this));
		timePreference.setSummary(ScheduleHelper.getScheduledTimeText(this));

	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {

		int hour;
		int minute;

		// Both cases show their dialog themselves and then return null, so the activity has no
		// dialog of its own to manage or restore.
		switch (id) {
		case 500:
			hour = AppPreferences.getScheduledBackupHour(getApplicationContext());
			minute = AppPreferences.getScheduledBackupMinute(getApplicationContext());
			// The final true selects 24-hour display; the hour and minute start at the stored
			// schedule.
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, new ScheduleTimeSetListener(this), hour, minute, true);
			timePickerDialog.show();
			break;

		case 501:
			selectedRepeatDays = AppPreferences.getScheduledBackupRepeatDays(this);

			new AlertDialog.Builder(this)
					.setTitle(R.string.scheduled_backup_frequency_repeat_title).setMultiChoiceItems(R.array.backup_frequency_options, getSelectedRepeatDays(this), new ScheduleDayChoiceListener(this))
					.setPositiveButton(R.string.ok, new ScheduleDaysConfirmListener(this)).setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
			break;

		}

		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored time of -1 marks no schedule, so the box is checked exactly when some other
		// time is stored.
		scheduledBackupPref.setChecked(AppPreferences.getLong(getApplicationContext(), "scheduled_backup_time") != -1L);
	}
}
