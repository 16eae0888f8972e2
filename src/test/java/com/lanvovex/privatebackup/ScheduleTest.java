/*
 * Drives the scheduled-backup settings screen under Robolectric and checks the alarms it arms and
 * the unattended runs those alarms start. Each test begins on Wi-Fi and on the charger, set in
 * phone(). Most tests build a Monday and Thursday 02:30 schedule through schedule(), which taps
 * rows and dialogs as a user would. Alarms are read from the shadow AlarmManager and fired by
 * rebroadcasting their saved intents, and the service's progress is followed through the local
 * broadcasts that listen() collects. Wi-Fi and charger changes come from wifi() and power(), and
 * results are checked as files under the account's email in the app's storage folder.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.service.BackupServiceApi;
import com.lanvovex.privatebackup.ui.ScheduledSettingsActivity;
import com.lanvovex.privatebackup.ui.SettingsPreferences;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
  @Rule public AppRule app = new AppRule();
  /**
   * Shadow of the app's AlarmManager, taken fresh before each test; the tests inspect and fire the
   * alarms in its scheduled list.
   */
  private ShadowAlarmManager alarms;

  @Before
  public void phone() {
    alarms = shadowOf((AlarmManager) app.host.app.getSystemService(Context.ALARM_SERVICE));
    // Every test starts on Wi-Fi and on the charger, so a fired run is not held back by either
    // until a test changes them.
    wifi(true);
    power(true);
  }

  private void wifi(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) app.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Off still leaves a connected network, only of mobile type, so the app sees the phone online
    // but not on Wi-Fi, rather than offline.
    NetworkInfo info = on
        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setActiveNetworkInfo(info);
  }

  private void broadcast(Intent intent) {
    app.host.app.sendBroadcast(intent);
    // Advances the host by 100 after sending, so receivers have done their work before the caller
    // checks anything.
    app.host.run(100);
  }

  private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    // Delivers the intent saved in the alarm's PendingIntent as a broadcast, which is what the
    // system sends when the alarm goes off.
    broadcast(shadowOf(alarm.operation).getSavedIntent());
  }

  private ScheduledSettingsActivity openSchedule() {
    SettingsPreferences settings = SettingsTest.openSettings(app, app.signIn("My Phone"));
    SettingsTest.click(settings, "backup_options");
    // The backup_options row in settings leads to the schedule screen, which is awaited for up to
    // 5000.
    return app.host.waitFor(ScheduledSettingsActivity.class, 5000);
  }

  private static void clickRow(ScheduledSettingsActivity screen, String key) {
    ListView list = screen.getListView();
    // Item views exist only once populated; without this the loop below would find no children to
    // click.
    shadowOf(list).populateItems();
    Preference pref = screen.findPreference(key);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Matches the row by identity with the preference object, then clicks through the list so
      // the preference reacts as it would to a tap.
      if (list.getAdapter().getItem(i) == pref) {
        list.performItemClick(list.getChildAt(i), i, i);
        return;
      }
    }
    // Reaching here means the preference is not among the list's rows; the key becomes the failure
    // message.
    throw new AssertionError(key);
  }

  /** Turns scheduled backup on for Monday and Thursday at 02:30, backing up contacts. */
  private ScheduledSettingsActivity schedule() {
    ScheduledSettingsActivity screen = openSchedule();
    // The first tap turns the schedule on; a second tap, as one test makes, turns it off again.
    clickRow(screen, "scheduled_backup");
    clickRow(screen, "scheduled_backup_Repeat");
    AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(days.getListView()).populateItems();
    // Toggles only the items whose checked state differs from the wanted one, so the result is the
    // same whatever was checked before. The Mon, Thu summary asserted in the first test shows that
    // index 1 is Monday and index 4 is Thursday.
    for (int i = 0; i < 7; i++) {
      if (days.getListView().isItemChecked(i) != (i == 1 || i == 4)) {
        shadowOf(days).clickOnItem(i);
      }
    }
    days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    clickRow(screen, "scheduled_backup_time");
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(2, 30);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    clickRow(screen, "backup_contacts");
    // Lets the settings and alarm changes from these taps settle before the screen is returned.
    app.host.run(100);
    return screen;
  }

  /**
   * Computes the expected trigger time. For each given day it takes 02:30:00.000 on that weekday
   * in the current calendar week, moves it a week on if it is not strictly in the future, and
   * returns the earliest result. Example: on a Wednesday at 10:00, this week's Monday 02:30 has
   * passed and becomes next Monday, while Thursday 02:30 is tomorrow, so Thursday is returned.
   */
  private static long next(int... days) {
    long best = Long.MAX_VALUE;
    for (int day : days) {
      Calendar c = Calendar.getInstance();
      c.set(Calendar.DAY_OF_WEEK, day);
      c.set(Calendar.HOUR_OF_DAY, 2);
      c.set(Calendar.MINUTE, 30);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      long t = c.getTimeInMillis();
      if (t <= System.currentTimeMillis()) {
        t += 7 * AlarmManager.INTERVAL_DAY;
      }
      best = Math.min(best, t);
    }
    return best;
  }

  @Test
  public void aScheduledBackupRunsAtItsAlarmWithNoScreenAndArmsTheNext() throws Exception {
    BackupTest.addContact(app.host.app.getContentResolver(), "Alice Adams", "+15550001");
    schedule();
    assertEquals("Mon, Thu", ((ScheduledSettingsActivity) app.host.top()).findPreference("scheduled_backup_Repeat").getSummary().toString());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    // The alarm must be armed for the nearer of the two days, the value that next() derives.
    assertEquals(next(Calendar.MONDAY, Calendar.THURSDAY), alarm.triggerAtTime);
    // every screen is closed: each finish reaches the host before the next screen is on top
    while (app.host.top() != null) {
      app.host.top().finish();
      app.host.step();
    }
    // Lets the app settle with no activity on top, so the fired run starts with no screen open.
    app.host.run(300);

    List<String> seen = listen();
    fire(alarm);
    assertTrue(seen.toString(), app.host.runUntil(() -> seen.contains(ACTION + "run_complete"), 60000));
    // Exactly one contact backup file is written for the single contact added.
    assertEquals(1, new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/contact").list().length);
    // listFiles() returns null when the image folder does not exist, so nothing was written for
    // photos, which this test never selects.
    assertNull(new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/image").listFiles());
    // The clock has not moved, so the alarm armed again after the run falls on the same computed
    // time.
    assertEquals(next(Calendar.MONDAY, Calendar.THURSDAY), alarms.getNextScheduledAlarm().triggerAtTime);
  }

  @Test
  public void turningTheScheduleOffArmsAReminderThatPostsTheNotification() {
    ScheduledSettingsActivity screen = schedule();
    clickRow(screen, "scheduled_backup");
    app.host.run(100);
    List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
    // Turning the schedule off leaves exactly one alarm, the reminder, and resets the stored time
    // to -1.
    assertEquals(1, set.size());
    Intent remind = shadowOf(set.get(0).operation).getSavedIntent();
    assertEquals("mbr.intent.action.SCHEDULE_REMIND", remind.getAction());
    assertEquals(-1L, AppPreferences.getLong(app.host.app, "scheduled_backup_time"));

    // Emptying the shadow's list first means any alarm seen after firing was set by the reminder's
    // own handling.
    alarms.getScheduledAlarms().clear();
    fire(set.get(0));
    NotificationManager nm = (NotificationManager) app.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The reminder posts notification id 102 and then arms another reminder.
    assertNotNull(shadowOf(nm).getNotification(102));
    assertEquals("mbr.intent.action.SCHEDULE_REMIND",
        shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
  }

  @Test
  public void bootArmsTheStoredAlarmsAgain() {
    schedule();
    long at = alarms.getNextScheduledAlarm().triggerAtTime;
    // Iterates over a copy because cancel removes entries from the list being walked.
    for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
      ((AlarmManager) app.host.app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
    }
    // Clears the shadow's record of created PendingIntents, so the alarm seen after boot must come
    // from an intent the app builds anew.
    ShadowPendingIntent.reset();
    assertNull(alarms.getNextScheduledAlarm());
    // The boot broadcast is limited to the app's package. Its receiver must rebuild the alarm from
    // stored settings, at the same time as before.
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.host.app.getPackageName()));
    assertEquals(at, alarms.getNextScheduledAlarm().triggerAtTime);
  }

  @Test
  public void droppingWifiPausesAScheduledRunAndItsReturnResumesIt() throws Exception {
    BackupTest.addContact(app.host.app.getContentResolver(), "Alice Adams", "+15550001");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    List<File> pics = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      // Six pictures of 4 << 20 bytes, 4,194,304 each, are written to DCIM/Camera and registered
      // with the media provider by their paths.
      pics.add(BackupTest.media("DCIM/Camera", "pic" + i + ".jpg", 4 << 20));
      ContentValues v = new ContentValues();
      v.put("_data", pics.get(i).getAbsolutePath());
      app.host.app.getContentResolver().insert(Uri.parse("content://media/external/file"), v);
    }
    clickRow(schedule(), "backup_photos");
    app.host.run(100);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    List<String> seen = listen();
    fire(alarm);
    // Wi-Fi drops once the first photo is up, while the others are still uploading.
    assertTrue(seen.toString(), app.host.runUntil(() -> seen.contains(ACTION + "running_progress_update:image"), 60000));
    wifi(false);
    // The app learns of the change only through this broadcast; the shadow's network info is
    // swapped first so that its receiver reads a mobile network.
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(seen.toString(), app.host.runUntil(() -> seen.contains(ACTION + "run_cold_paused"), 30000));
    wifi(true);
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(seen.toString(), app.host.runUntil(() -> seen.contains(ACTION + "run_complete"), 60000));
    assertEquals(1, new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/contact").list().length);
    // Every picture must arrive byte for byte under image/Camera, including those whose upload the
    // pause cut off.
    for (File f : pics) {
      assertArrayEquals(Files.readAllBytes(f.toPath()),
          Files.readAllBytes(new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/image/Camera/" + f.getName()).toPath()));
    }
  }

  @Test
  public void aRunRefusedAsItStartsForWantOfTheChargerRunsWhenItIsBack() {
    BackupTest.addContact(app.host.app.getContentResolver(), "Alice Adams", "+15550001");
    schedule();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    List<String> seen = listen();
    // The charger is pulled once the contacts are prepared, before the run starts.
    LocalBroadcastManager.getInstance(app.host.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        power(false);
      }
    }, new IntentFilter(ACTION + "prepared"));
    fire(alarm);
    // The charger comes back only once the refused run waits paused, as the service reports it.
    assertTrue(seen.toString(), app.host.runUntil(() -> runState() == TaskState.run_error_paused, 60000));
    // Nothing may complete while the run waits for the charger. The paused state is read from the
    // service, not from a broadcast, since listen() does not record run_error_paused.
    assertFalse(seen.toString(), seen.contains(ACTION + "run_complete"));
    power(true);
    assertTrue(seen.toString(), app.host.runUntil(() -> seen.contains(ACTION + "run_complete"), 60000));
    assertEquals(1, new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/contact").list().length);
  }

  private TaskState runState() {
    BackupRestoreService service = app.host.service(BackupRestoreService.class);
    // Null when the service is not running; otherwise the state is read through the binder that
    // the service returns, cast to BackupServiceApi.
    return service == null ? null : ((BackupServiceApi) service.onBind(null)).getRunState();
  }

  private void power(boolean on) {
    // Sent sticky, so a receiver registered later, or a direct query for the battery status, sees
    // the latest value. The one-shot connect or disconnect broadcast follows it.
    app.host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
        on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    app.host.app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
  }

  /**
   * Prefix of the service's local broadcast actions; listen() and the tests append action names to
   * it.
   */
  private static final String ACTION = "com.pelsavio.backuprestore.action.";

  /** The service's broadcasts that the running screen follows. */
  private List<String> listen() {
    // The returned list fills as broadcasts arrive, so runUntil conditions can poll it. Each entry
    // is the action, plus :type when an ActionState extra is present, as in
    // running_progress_update:image.
    List<String> seen = new ArrayList<>();
    IntentFilter f = new IntentFilter();
    for (String a : new String[] {"prepare_complete", "running_progress_update", "run_cold_paused", "run_cold_resumed", "run_complete"}) {
      f.addAction(ACTION + a);
    }
    LocalBroadcastManager.getInstance(app.host.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        ActionState s = i.getParcelableExtra("com.pelsavio.backuprestore.action_state");
        seen.add(i.getAction() + (s == null ? "" : ":" + s.actionType));
      }
    }, f);
    return seen;
  }
}
