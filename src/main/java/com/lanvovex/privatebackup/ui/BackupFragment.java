/*
 * Fragment that shows the device name and last backup time, switching among loading, display and
 * error layouts. onResume shows the loading state and calls refreshBackupInfo, which either shows
 * the stored last_backup_time or starts a ModifiedTimeTask. That task asks the server and, on the
 * main thread, calls back showLastBackupTime and setUiState. showLastBackupTime keeps the newer of
 * the server and stored times. The button listeners and ModifiedTimeTask use its package-visible
 * fields, and the host activity must implement UiListener, which onAttach checks.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.service.UpdateModifiedTimeService;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.NetworkUtil;

import java.text.SimpleDateFormat;

public class BackupFragment extends Fragment
		implements RunningCallback {

	/**
	 * Values accepted by setUiState; ModifiedTimeTask passes DISPLAY and ERRORPAGE after its
	 * request.
	 */
	static final int UI_STATE_LOADING = 2004;
	static final int UI_STATE_DISPLAY = 2005;
	static final int UI_STATE_ERRORPAGE = 2006;

	private RelativeLayout errorLayout;
	private ImageButton scheduleButton;
	private Button backupButton;
	private Button tryAgainButton;
	private TextView deviceNameView;
	private TextView backupTimeView;
	private TextView errorDescView;
	private LinearLayout mainLayout;
	private ImageView loadingView;
	private AnimationDrawable loadingAnimation;
	/**
	 * make sure backup textview lazy refresh
	 */
	private boolean forceRefresh = false;
	/**
	 * The request this fragment currently owns, or null; ModifiedTimeTask nulls it after handling
	 * a result, and onDestroy cancels and nulls it.
	 */
	ModifiedTimeTask modifiedTask;
    /**
     * Set only to true, by formatTimeAgo when the gap is two weeks or more; it then selects the
     * last_backup_long text in showLastBackupTime.
     */
    boolean longDateFormat = false;
    /**
     * Host activity cast in onAttach; the backup button and ModifiedTimeTask report through it.
     */
    UiListener uiListener;


	private void setButtonListeners() {
		backupButton.setOnClickListener(new BackupButtonListener(this));
		scheduleButton.setOnClickListener(new ScheduleButtonListener(this));
		tryAgainButton.setOnClickListener(new RetryButtonListener(this));
	}

	/**
	 * A stored 0 counts as known and is shown without a request; only -1 or a pending forceRefresh
	 * starts the server fetch, whose task later sets the UI state.
	 */
	private void refreshBackupInfo() {
		long time = AppPreferences.getLong(BackupFragment.this.getActivity(),
				"last_backup_time");

		// If the time is not set, fetch it from server.
		// Otherwise, display the time accordingly.
		//
		if (time == -1L || forceRefresh) {
			fetchModifiedTime();
		} else {
            showLastBackupTime(time);
            setUiState(UI_STATE_DISPLAY);
		}
	}

	/**
	 * The path is the stored mobile_filesview prefix plus the URI-encoded device name, e.g. a name
	 * of 'My Phone' appends My%20Phone; the UI keeps its current state until the task's result
	 * arrives.
	 */
	private void fetchModifiedTime() {
		String path = AppPreferences.getString(BackupFragment.this.getActivity(),
				"mobile_filesview");
		String deviceName = AppPreferences.getString(BackupFragment.this.getActivity(),
				"device_name");
		deviceName = Uri.encode(deviceName);
		path += deviceName;
		modifiedTask = new ModifiedTimeTask(this);
		modifiedTask.execute(path);
	}

	/**
	 * Takes milliseconds, and zero or below means no backup. ModifiedTimeTask passes the server
	 * time and refreshBackupInfo the stored time, in which case both match and neither sync branch
	 * runs.
	 */
	void showLastBackupTime(long modifiedTime) {
		if (modifiedTime > 0) {
			scheduleButton.setVisibility(View.VISIBLE);

			// A positive time shows a backup exists, so the first-backup flag is cleared.
			AppPreferences.putBoolean(BackupFragment.this.getActivity(),
					"first_backup", false);
			long lastBackupTime = AppPreferences.getLong(BackupFragment.this.getActivity(),
					"last_backup_time");
			// time synchronization
			// always keep lastest time
			if (lastBackupTime > modifiedTime) {
				// Keep the newer time. If the local time is newer, it is sent to
				// UpdateModifiedTimeService with the path and displayed. If the
				// server is newer, it is stored and the completed flag is cleared.
				Intent updateService = new Intent(getActivity(), UpdateModifiedTimeService.class);
				String uri = AppPreferences.getString(getActivity(),
						"mobile_filesview");
				String user = AppPreferences.getString(getActivity(),
						"device_name");
				uri += Uri.encode(user);
				updateService.putExtra("uri", uri);
				updateService.putExtra("modifiedTime", lastBackupTime);
				getActivity().startService(updateService);
				modifiedTime = lastBackupTime;
			} else if (lastBackupTime < modifiedTime) {
				//reset last backup completed flag if the server has a newer backup time
				//
				AppPreferences.putLong(getActivity(),
						"last_backup_time", modifiedTime);
				AppPreferences.putBoolean(getActivity(),
						"last_backup_completed", false);
			}

			// Read after the branch above, so a newer server time is shown as not completed.
			boolean lastBackupCompleted = AppPreferences.getBoolean(getActivity(),
					"last_backup_completed");
			//shorter language format, display as "x days ago"
			String diff = formatTimeAgo(modifiedTime);
			// formatTimeAgo returns null only when modifiedTime is later than the device clock;
			// then an absolute date in the default locale pattern is shown.
			if (diff != null) {
				// The long format takes precedence over the completed flag; longDateFormat may
				// have just been set by the formatTimeAgo call above.
				backupTimeView.setText(Html.fromHtml(String.format(
						getResources().getString(longDateFormat ? R.string.last_backup_long :
								lastBackupCompleted ? R.string.last_backup_good : R.string.last_backup), diff)));
			} else {
				SimpleDateFormat fmt = new SimpleDateFormat();
				String strLastTime = fmt.format(modifiedTime);
				backupTimeView.setText(Html.fromHtml(String.format(
						getResources().getString(!lastBackupCompleted ? R.string.last_backup
								: R.string.last_backup_good), strLastTime)));
			}
		} else {
			// With no backup, the schedule button is hidden only while AppPreferences reports a
			// first backup.
			scheduleButton.setVisibility(AppPreferences
					.isFirstBackup(getActivity()) ? View.GONE : View.VISIBLE);
			backupTimeView.setText(getString(R.string.no_backup));
		}
	}

	/**
	 * Must run before setButtonListeners and setUiState touch these fields; the loading image's
	 * background must be an AnimationDrawable or the cast throws.
	 */
	private void bindViews(View view) {
		scheduleButton = (ImageButton) view.findViewById(R.id.schedule_btn);
		backupButton = (Button) view.findViewById(R.id.backup_btn);
		deviceNameView = (TextView) view.findViewById(R.id.device_name_textview);
		backupTimeView = (TextView) view.findViewById(R.id.backup_time_info_textview);
		mainLayout = (LinearLayout) view.findViewById(R.id.backup_tab_main_layout);
		loadingView = (ImageView) view.findViewById(R.id.loading_imageview);
		loadingAnimation = (AnimationDrawable) loadingView.getBackground();
		errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout_page);
		errorDescView = (TextView) view.findViewById(R.id.cannot_connect_error_desc_textview);
		tryAgainButton = (Button) view.findViewById(R.id.btn_try_again);

		String deviceName = AppPreferences.getString(getActivity(),
				"device_name");

		deviceNameView.setText(deviceName);
	}

	/**
	 * @param modifiedTime time in milliseconds
	 * @return text telling how long ago the given time was, or null if no unit is positive
	 */
	private String formatTimeAgo(long modifiedTime) {
		// Adding one second makes a time equal to now read as one second ago. Each unit is the
		// remainder after the larger ones, and only the largest nonzero one is used: a gap of
		// 90061000 ms gives day 1, hour 1, minute 1, second 1, so the day text is chosen.
		long gap = System.currentTimeMillis() - modifiedTime + 1000;
		long day = gap / (24 * 3600 * 1000);
		long hour = gap / (3600 * 1000) - 24 * day;
		long minute = gap / (60 * 1000) - 24 * 60 * day - 60 * hour;
		long second = gap / (1000) - 24 * 60 * 60 * day - 60 * 60 * hour - 60*minute;
		String timeAgo;
		if (day > 0) {
			// Months are 30-day and years 365-day blocks, e.g. 45 days gives month 1 and 400 days
			// gives year 1.
			long year = day / 365;
			long month = day / 30;
			long week = day / 7;
			if (year > 0) {
				longDateFormat = true;
				timeAgo = year + " " + getResources().getString(year == 1 ? R.string.year : R.string.years);
			} else if (month > 0) {
				longDateFormat = true;
				timeAgo = month + " " + getResources().getString(month == 1 ? R.string.month : R.string.months);
			} else if (week > 0) {
				// A single week (7 to 13 days) keeps the short format.
				if (week > 1) longDateFormat = true;
				timeAgo = week + " " + getResources().getString(week == 1 ? R.string.week : R.string.weeks);
			} else {
				timeAgo = day + " " + getResources().getString(day == 1 ? R.string.day : R.string.days);
			}
		} else if (hour > 0) {
			timeAgo = hour + " " + getResources().getString(hour == 1 ? R.string.hour : R.string.hours);
		} else if (minute > 0) {
			timeAgo = minute + " " + getResources().getString(minute == 1 ? R.string.minute : R.string.minutes);
		} else if (second > 0) {
			timeAgo = second + " " + getResources().getString(second == 1 ? R.string.second : R.string.seconds);
		} else return null;
		return timeAgo + " " + getResources().getString(R.string.ago);
	}

	/**
	 * Unknown values change nothing. LOADING hides the time and schedule button and disables
	 * backup; DISPLAY re-enables backup but leaves the schedule button's visibility to
	 * showLastBackupTime.
	 */
	void setUiState(int state) {
		switch (state) {
			case UI_STATE_LOADING:
				errorLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.VISIBLE);
				loadingAnimation.start();
				backupTimeView.setVisibility(View.GONE);
				scheduleButton.setVisibility(View.GONE);
				backupButton.setEnabled(false);
				backupButton.setTextColor(getResources().getColor(R.color.button_disable_textcolor));
				break;
			case UI_STATE_DISPLAY:
				// Cleared only here, so after an error page the forced refresh stays pending and
				// the next onResume fetches again.
				forceRefresh = false;
				loadingAnimation.stop();
				loadingView.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				backupTimeView.setVisibility(View.VISIBLE);
				backupButton.setEnabled(true);
				backupButton.setTextColor(getResources().getColor(R.color.textview_text_color));
				break;
			case UI_STATE_ERRORPAGE:
				loadingAnimation.stop();
				mainLayout.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				// The error text depends on connectivity at the moment the error page is shown.
				if (!NetworkUtil.isNetworkAvailable(getActivity())) {
					errorDescView.setText(R.string.network_error_desc);
				} else {
					errorDescView
							.setText(R.string.pelsavio_not_reponse_error_desc);
				}
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_in);
				errorLayout.startAnimation(anim);
				break;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// bindViews must come before setButtonListeners, which attaches to the buttons it found.
		View view = inflater.inflate(R.layout.backup_main, container, false);
		bindViews(view);
		setButtonListeners();
		return view;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			uiListener = (UiListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UiListener");
		}
	}

	@Override
	public void onToggle(boolean toShow) {
		// Hiding marks the data stale and calls onResume(), which shows loading and refreshes.
		if (toShow) {
			refreshBackupInfo();
		} else {
			forceRefresh = true;
			onResume();
		}
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stops a fade-in left running by the error page before the layouts are switched.
		errorLayout.clearAnimation();
		setUiState(UI_STATE_LOADING);
		refreshBackupInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		errorLayout.clearAnimation();
	}

	@Override
	public void onDestroy() {
		// Nulling the field also makes handleResult return early if a result still arrives.
		if (modifiedTask != null) {
			modifiedTask.cancel(true);
			modifiedTask = null;
		}
		super.onDestroy();
	}
}
