/*
 * Main settings screen backed by the private "mbr_preference" shared preferences. onCreate loads
 * the XML, looks up each item, and fills summaries from stored values: the account, the restore
 * path, local storage usage and server storage. It then binds the click and change listeners. A
 * new restore path comes back through onActivityResult with request code 101, and dialog 1000
 * confirms unlinking the account. onResume refreshes the scheduled backup toggle and its summary
 * from the stored schedule time, where -1 means no schedule.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main settings screen.
 */
public class SettingsPreferences extends PreferenceActivity {

	CheckBoxPreference scheduledBackupPref;
	private PreferenceCategory accountCategory;
	private SettingsPreferenceItem emailPref;
	private SettingsPreferenceItem storagePref;
	private SettingsPreferenceItem unlinkPref;
	private SettingsPreferenceItem pathPref;
	private SettingsPreferenceItem localUsagePref;
	private SettingsPreferenceItem backupOptionsPref;
	private SettingsPreferenceItem aboutPref;
	private SettingsPreferenceItem helpPref;

	ProgressDialog progressDialog = null;

	/**
	 * Measures the volume of the restore path with StatFs: used blocks are total minus available.
	 * With 4096-byte blocks, 1000 total and 250 available, 750 blocks are used, which is 3,072,000
	 * bytes and 75.0 percent. If storage is not mounted or the path is not writable, the
	 * SD-card-unavailable title is returned instead.
	 */
	private String getLocalUsageSummary() {
		if (StorageUtil.isExternalStorageMounted() && StorageUtil.hasWritableRestorePath(this)) {
			StatFs stat = new StatFs(AppPreferences.getRestorePath(this));
			long bytesPerBlock = stat.getBlockSize();
			// usedBlocks is an int, but it is multiplied by the long bytesPerBlock, so the byte
			// products are computed in long.
			int usedBlocks = stat.getBlockCount() - stat.getAvailableBlocks();
			String usedBytes = ScheduleHelper.formatBytes(this, usedBlocks * bytesPerBlock);
			String spaceAvailable = String.format(getString(R.string.setting_local_usage_summary), usedBytes, (usedBlocks * 100.0) / stat.getBlockCount(), ScheduleHelper.formatBytes(this, stat.getBlockCount() * bytesPerBlock));
			return spaceAvailable;
		} else {
			return getString(R.string.sdcard_unavailable_dialog_title);
		}
	}

	public static String getScheduledBackupSummary(Context context) {
		Long scheduledBackupTime = AppPreferences.getLong(context, "scheduled_backup_time");
		String scheduledBackupSummary;
		// -1 marks no schedule. Any other value is read as milliseconds and formatted with the
		// default locale's date pattern; with no schedule, the plain summary is returned.
		if (scheduledBackupTime != -1L) {
			Date scheduledDate = new Date(scheduledBackupTime);
			SimpleDateFormat formatter = new SimpleDateFormat();
			scheduledBackupSummary = String.format(context.getString(R.string.scheduled_backup_auto_summary_on_details), formatter.format(scheduledDate));
		} else {
			scheduledBackupSummary = context.getString(R.string.scheduled_backup_auto_summary_on);
		}

		return scheduledBackupSummary;
	}

	/**
	 * Must run after onCreate has looked up every preference used here, since each line
	 * dereferences a field set there.
	 */
	private void bindClickListeners() {
		backupOptionsPref.setOnPreferenceClickListener(new OpenScheduleClickListener(this));
		unlinkPref.setOnPreferenceClickListener(new SettingsDialogClickListener(this));
		pathPref.setOnPreferenceClickListener(new FolderPickClickListener(this));
		aboutPref.setOnPreferenceClickListener(new OpenAboutClickListener(this));
		helpPref.setOnPreferenceClickListener(new OpenHelpClickListener(this));

		scheduledBackupPref.setOnPreferenceChangeListener(new SettingsChangeListener(this));
	}

	final void openHelp() {
		Intent intent = new Intent(this, MbrHelpActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 101 returns a "path" extra. On RESULT_OK the path is saved and both summaries
		// refresh, because local usage is measured on that path; any other result leaves
		// everything unchanged.
		case 101:
			if (resultCode == RESULT_OK) {
				String newPath = data.getStringExtra("path");
				AppPreferences.putString(this, "restore_path", newPath);
				pathPref.setSummary(newPath);
				localUsagePref.setSummary(getLocalUsageSummary());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PreferenceManager prefManager = getPreferenceManager();
		prefManager.setSharedPreferencesName("mbr_preference");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.settings_preferences);
		scheduledBackupPref = (CheckBoxPreference) findPreference("scheduled_backup");
		backupOptionsPref = (SettingsPreferenceItem) findPreference("backup_options");
		accountCategory = (PreferenceCategory) findPreference("accountCategory");
		emailPref = (SettingsPreferenceItem) findPreference("email");
		emailPref.setTitle(R.string.setting_account_email_title);
		storagePref = (SettingsPreferenceItem) findPreference("storage");
		storagePref.setTitle(R.string.setting_account_storage_title);
		unlinkPref = (SettingsPreferenceItem) findPreference("unlink");
		unlinkPref.setTitle(R.string.setting_account_unlink_title);
		unlinkPref.setSummary(R.string.setting_account_unlink_summary);
		pathPref = (SettingsPreferenceItem) findPreference("path");
		pathPref.setSummary(AppPreferences.getRestorePath(getApplication()));

		localUsagePref = (SettingsPreferenceItem) findPreference("local_usage");
		localUsagePref.setSummary(getLocalUsageSummary());

		aboutPref = (SettingsPreferenceItem) findPreference("about");
		helpPref = (SettingsPreferenceItem) findPreference("help");

		emailPref.setSummary(AppPreferences.getAccount(getApplication()));
		storagePref.setSummary(getString(R.string.setting_account_storage_free, ScheduleHelper.formatBytes(getApplication(), AppPreferences.getLong(this, "server_storage_bytes"))));

		bindClickListeners();

		accountCategory.addPreference(emailPref);
		accountCategory.addPreference(unlinkPref);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {

		case 1000:
			// The negative button has a null listener, so cancel only dismisses the dialog, while
			// the positive button runs UnlinkAccountListener.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.verify_unlink_account_dialog_desc).setTitle(R.string.verify_unlink_account_dialog_title).setPositiveButton(R.string.dialog_unlink, new UnlinkAccountListener(this)).setNegativeButton(R.string.cancel, null)
					.create();
			break;

		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// The preference fields are cleared before super.onDestroy. Only these seven are cleared;
		// the other item fields keep their references.
		scheduledBackupPref = null;
		backupOptionsPref = null;
		accountCategory = null;
		emailPref = null;
		storagePref = null;
		unlinkPref = null;
		pathPref = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume, so a schedule time changed while this screen was hidden
		// shows in both the check state and the summary.
		scheduledBackupPref.setChecked(AppPreferences.getLong(getApplicationContext(), "scheduled_backup_time") != -1L);
		scheduledBackupPref.setSummaryOn(getScheduledBackupSummary(getApplicationContext()));

	}
}
