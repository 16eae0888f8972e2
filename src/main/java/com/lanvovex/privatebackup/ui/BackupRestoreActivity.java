/*
 * Main screen with tabbed pages. It reacts to callbacks from those pages and hands backup or
 * restore jobs to a background service. onCreate wires the view pager, tab strip and page
 * listener, records a sign-in flag and registers a schedule receiver; onDestroy unregisters that
 * receiver and cancels any pending info load. A backup or restore request opens ReadyToRunActivity
 * with the eligible and selected category bits, starts BackupRestoreService with a prepare action
 * and the selected bits, then finishes this activity. Account errors, a RESULT_FIRST_USER result
 * and the should_provide_pwd flag all lead to returnToLogin.
 */
package com.lanvovex.privatebackup.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.util.List;

public class BackupRestoreActivity extends android.support.v7.app.AppCompatActivity implements UiListener,
        ErrorDialogListener {

	private static final String TAG = BackupRestoreActivity.class
			.getSimpleName();

	private PagerSlidingTabStrip tabStrip;
	ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private ScheduleStartReceiver scheduleReceiver;
	/**
	 * onServiceUnavailable starts a new task only while this is null.
	 */
	BackupInfoTask loadTask;

	private ViewPager.OnPageChangeListener pageChangeHandler = new BackupRestorePageListener(this);

	/**
	 * An index of -1 toggles every pager page off; any other index toggles only that page. Pages
	 * are found by tags of the form android:switcher:<pager id>:<index>, so index 2 looks up
	 * android:switcher:<id>:2, and a missing page is skipped. Each matched fragment must implement
	 * RunningCallback, or the cast throws.
	 */
	void refreshTab(int index) {
		if (index == -1) {
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragments) {
				// The fragment list can hold null slots for removed fragments.
				if (fragment == null) {
					continue;
				}

				if (fragment
						.getTag()
						.startsWith(
								"android:switcher:" + viewPager.getId() + ":")) {
					((RunningCallback) fragment).onToggle(false);
				}
			}
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + viewPager.getId() + ":" + index);
			if (fragment != null) {
				((RunningCallback) fragment).onToggle(false);
			}
		}
	}

	/**
	 * Cancels all of the app's notifications and resets scheduled alarms before leaving. It marks
	 * the login intent with loginInvalid when a password is still required, and finish keeps back
	 * from returning here.
	 */
	final void returnToLogin() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		Intent intent = new Intent(this, LoginActivity.class);
		if (AppPreferences.getBoolean(this, "should_provide_pwd")) {
			intent.putExtra("loginInvalid", true);
		}

		ScheduleHelper.resetAlarms(this);
		startActivity(intent);
		finish();
	}

	@Override
	public void onErrorDialogAction(int type, int action) {
		// type and action are ignored; every dialog action retries the backup.
		onBackupRequested();
	}

	@Override
	public void showDialog(String deviceName, int items) {
		Intent intent = new Intent(this, ReadyToRunActivity.class);
		intent.putExtra("mode", "restore");
		// Only categories that are both in the items passed in and available on this device are
		// eligible, and the stored restore choice is then masked by that set. Example: items
		// 0b0111, available 0b0101 and stored choice 0b0001 give eligible 0b0101 and selected
		// 0b0001.
		int eligable_items = DataType
				.getAvailableMask(BackupRestoreActivity.this)
				& items;
		intent.putExtra("eligable_items", eligable_items);
		int select_items = eligable_items
				& AppPreferences.getRestoreItems(this);
		intent.putExtra("select_items", select_items);
		startActivity(intent);

		// The service gets only the selected bits and the device name passed in, not the wider
		// eligible set.
		Intent startTask = new Intent(BackupRestoreActivity.this,
				BackupRestoreService.class);
		startTask.putExtra("action_type", TaskEvent.RestorePrepare);
		startTask.putExtra("category_bits", select_items);
		startTask.putExtra("device_name", deviceName);
		startService(startTask);

		finish();
	}

	@Override
	public void onServiceUnavailable() {
		// Starts the info load once; later calls do nothing while loadTask is set.
		if (loadTask == null) {
			loadTask = new BackupInfoTask(this);
			loadTask.execute();
		}
	}

	@Override
	public void onAccountError() {
		returnToLogin();
	}

	@Override
	public void onBackupRequested() {
		Intent intent = new Intent(BackupRestoreActivity.this,
				ReadyToRunActivity.class);
		intent.putExtra("mode", "backup");
		// For backup, the eligible set is every category available on the device. The stored
		// backup choice goes unmasked to both the screen and the service.
		intent.putExtra("eligable_items",
				DataType.getAvailableMask(BackupRestoreActivity.this));
		intent.putExtra("select_items",
				AppPreferences.getBackupItems(this));
		startActivity(intent);

		Intent startTask = new Intent(BackupRestoreActivity.this,
				BackupRestoreService.class);
		startTask.putExtra("action_type", TaskEvent.BackupPrepare);
		startTask.putExtra("category_bits",
				AppPreferences.getBackupItems(this));
		startTask.putExtra("device_name", AppPreferences.getString(
				this, "device_name"));
		startService(startTask);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER from any launched activity, such as settings, forces a return to login.
		if (resultCode == RESULT_FIRST_USER) {
			returnToLogin();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 初始化各个控件
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);

		// 初始化ViewPager
		pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Converts 4 dp to pixels for the current density; for example, density 2.0 gives 8 px.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		// 绑定ViewPager
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(pageChangeHandler);

		AppPreferences.putBoolean(this,
				"last_signin", true);
        // The returned receiver is kept so onDestroy can unregister the same instance.
        scheduleReceiver = ScheduleHelper.registerScheduleReceiver(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending info load, interrupting it if it is running, before the screen goes
		// away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

        ScheduleHelper.unregisterScheduleReceiver(this, scheduleReceiver);

		// Clears the pager's views and detaches and drops the page listener, so neither is
		// referenced after destruction.
		viewPager.removeAllViews();
		tabStrip.setOnPageChangeListener(null);
		pageChangeHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
        case R.id.action_refresh:
            refreshTab(-1);
            break;
        case R.id.action_settings:
            // Uses request code 1. Whatever the settings screen returns arrives in
            // onActivityResult, where RESULT_FIRST_USER leads to login.
            startActivityForResult(new Intent(BackupRestoreActivity.this,
                    SettingsPreferences.class), 1);
            break;
        case R.id.action_help:
            startActivity(new Intent(BackupRestoreActivity.this,
                    MbrHelpActivity.class));
            break;
        default:
            handled = false;
            break;
		}
		return handled;
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so the password requirement applies
        // whenever this screen comes back to the front.
        if (AppPreferences.getBoolean(this, "should_provide_pwd")) {
            returnToLogin();
            return;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		MbrLogger.debug(TAG, "onStart()");

        // On KITKAT and later, a stored default_sms_app value opens RevertToPreDefSMSActivity; the
        // value itself is not passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String pkg = AppPreferences.getString(getApplicationContext(),
                    "default_sms_app");
            if (pkg != null) {
                Intent intent = new Intent();
                intent.setClass(this, RevertToPreDefSMSActivity.class);
                startActivity(intent);
            }
        }

        Intent intent = getIntent();
        // A non-zero tab extra selects that page once, and removing the extra keeps a later
        // onStart on the same intent from jumping there again. Tab 0 is the pager's starting page
        // and needs no move.
        int tab = intent.getIntExtra("tab", 0);
        if (tab != 0) {
            viewPager.setCurrentItem(tab);
            intent.removeExtra("tab");
        }
	}

	@Override
	protected void onStop() {

		// Null slots are skipped, and each matched page must implement RunningCallback.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment == null) {
				continue;
			}
			// Pages matching the switcher tag and that are not detached refresh before the
			// activity stops.
			if (!fragment.isDetached()
					&& fragment.getTag().startsWith(
							"android:switcher:" + viewPager.getId() + ":")) {
				((RunningCallback) fragment).onRefresh();
			}
		}

		super.onStop();
	}
}
