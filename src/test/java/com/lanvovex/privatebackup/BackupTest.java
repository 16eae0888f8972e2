/*
 * Robolectric end-to-end backup tests. Each test fills the phone's content providers and external
 * storage with known data, signs in against the rule's cloud server and presses the app's own
 * buttons. It then reads what the server stored under storage/<email>/mobiles/<device name>. A
 * backup is always followed by finish, which presses OK on the result dialog, before the next
 * backup starts. Driver runs the press-Backup, wait-for-prepare, Start and wait-for-result flow.
 * one, count, first and queued read the SQLite files afterwards.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.ReadyToRunActivity;
import com.lanvovex.privatebackup.ui.RunningActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  /**
   * A new rule per test gives a fresh server, an empty storage folder and reset statics.
   */
  @Rule public AppRule app = new AppRule();

  /**
   * Inserts a raw contact, then a name row and a phone row that point at it through
   * raw_contact_id. The raw id is returned.
   */
  static long addContact(ContentResolver cr, String name, String phone) {
    ContentValues v = new ContentValues();
    v.put("account_name", "me@example.com");
    v.put("account_type", "com.google");
    // The provider answers with the new row's URI; its last path segment is the id.
    long id = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v).getLastPathSegment());
    v = new ContentValues();
    v.put("raw_contact_id", id);
    v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    v.put("data2", name);
    cr.insert(ContactsContract.Data.CONTENT_URI, v);
    v = new ContentValues();
    v.put("raw_contact_id", id);
    v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    v.put("data1", phone);
    // data2 on a phone row is the phone type column; 2 is Phone.TYPE_MOBILE.
    v.put("data2", 2);
    cr.insert(ContactsContract.Data.CONTENT_URI, v);
    return id;
  }

  /**
   * Writes size bytes of a pattern that depends on the position and the name length, so different
   * files get different content. For "pic.jpg" (7 characters), byte i is i*31+7, giving 7, 38, 69
   * and so on, wrapping to fit a byte.
   */
  static File media(String dir, String name, int size) throws Exception {
    File d = new File(Environment.getExternalStorageDirectory(), dir);
    d.mkdirs();
    File f = new File(d, name);
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) {
      b[i] = (byte) (i * 31 + name.length());
    }
    Files.write(f.toPath(), b);
    return f;
  }

  /** The phone: telephony, on Wi-Fi, charging. */
  static void phone() {
    // Every later step reads these settings from the application that Robolectric runs.
    android.app.Application a = org.robolectric.RuntimeEnvironment.getApplication();
    org.robolectric.Shadows.shadowOf(a.getPackageManager())
        .setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    // Reports an active, connected Wi-Fi network.
    org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
        android.net.NetworkInfo.State.CONNECTED));
    // External storage is reported as mounted, and the Downloads folder is created so it exists
    // before the app looks for it.
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    // a phone always holds the sticky battery broadcast: plugged in
    a.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
        .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING));
  }

  /**
   * Fills every category with two items: two contacts, two calendar events with a 10-minute
   * reminder each, two calls and two texts. It also adds three media files registered in the media
   * store. The files are returned in the order image, audio, video, and the first test matches its
   * sent array by that index.
   */
  static List<File> fillPhone(ContentResolver cr) throws Exception {
    phone();
    addContact(cr, "Alice Adams", "+15550001");
    addContact(cr, "Bob Brown", "+15550002");
    ContentValues v = new ContentValues();
    v.put("account_name", "me@example.com");
    v.put("account_type", "com.google");
    v.put("name", "Mine");
    v.put("calendar_displayName", "Mine");
    v.put("calendar_access_level", 700);
    v.put("ownerAccount", "me@example.com");
    v.put("calendar_timezone", "UTC");
    // The calendar is inserted as a sync adapter for the account: the three query parameters carry
    // caller_is_syncadapter and the account.
    long cal = Long.parseLong(cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter("caller_is_syncadapter", "true")
        .appendQueryParameter("account_name", "me@example.com")
        .appendQueryParameter("account_type", "com.google").build(), v).getLastPathSegment());
    for (int i = 0; i < 2; i++) {
      v = new ContentValues();
      v.put("calendar_id", cal);
      v.put("title", "Meeting " + i);
      // The events are a day apart (86400000 ms), and each lasts an hour (1700003600000 -
      // 1700000000000 = 3600000 ms).
      v.put("dtstart", 1700000000000L + i * 86400000L);
      v.put("dtend", 1700003600000L + i * 86400000L);
      v.put("eventTimezone", "UTC");
      remind(cr, cr.insert(CalendarContract.Events.CONTENT_URI, v), 10);
    }
    for (int i = 0; i < 2; i++) {
      v = new ContentValues();
      // The numbers become "+15550000" and "+15550001", with call types 1 and 2.
      v.put("number", "+1555000" + i);
      v.put("date", 1700000000000L + i);
      v.put("duration", 60 + i);
      v.put("type", 1 + i);
      cr.insert(CallLog.Calls.CONTENT_URI, v);
    }
    for (int i = 0; i < 2; i++) {
      v = new ContentValues();
      v.put("address", "+1555000" + i);
      v.put("body", "hello " + i);
      v.put("date", 1700000000000L + i);
      v.put("type", 1 + i);
      v.put("read", 1);
      cr.insert(Uri.parse("content://sms"), v);
    }
    List<File> files = new ArrayList<>();
    files.add(media("DCIM/Camera", "pic.jpg", 3000));
    files.add(media("Music", "song.mp3", 5000));
    files.add(media("Movies", "clip.mp4", 7000));
    for (File f : files) {
      v = new ContentValues();
      // The media store row points at the file through its _data path.
      v.put("_data", f.getAbsolutePath());
      cr.insert(Uri.parse("content://media/external/file"), v);
    }
    return files;
  }

  /**
   * Uses the latest dialog Robolectric saw. The cast fails if that dialog is not an AlertDialog.
   */
  static void clickPositive() {
    Dialog d = ShadowDialog.getLatestDialog();
    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** An alert reminder minutes before the event. */
  static void remind(ContentResolver cr, Uri event, int minutes) {
    ContentValues v = new ContentValues();
    v.put("event_id", Long.parseLong(event.getLastPathSegment()));
    v.put("minutes", minutes);
    v.put("method", 1);
    cr.insert(CalendarContract.Reminders.CONTENT_URI, v);
  }

  /**
   * Delegates to Driver, so every test in this class shares one flow.
   */
  void backUp(BackupRestoreActivity main, boolean first) {
    new Driver(app).backUp(main, first);
  }

  /**
   * Holds only the rule, so the same backup flow can run on any AppRule.
   */
  static class Driver {
    final AppRule app;
    Driver(AppRule app) {
      this.app = app;
    }
  /** Presses Backup on the Backup tab, Start on the ready screen, and waits for the result dialog. */
  void backUp(BackupRestoreActivity main, boolean first) {
    main.findViewById(R.id.backup_btn).performClick();
    // Lets the main looper handle the click for 300 ms. On the first backup a dialog is showing by
    // then, and its positive button is pressed.
    app.host.run(300);
    if (first) {
      clickPositive();
    }
    start(app.host.waitFor(ReadyToRunActivity.class, 15000));
  }

  /** Start on the ready screen once prepared; waits on the running screen for the result dialog. */
  void start(ReadyToRunActivity ready) {
    // Start is enabled only after the ready screen has handled a prepare_complete, so the test
    // waits for one first.
    app.prepared(ready, 1);
    assertTrue(app.host.screen(), ready.findViewById(R.id.btn_backup).isEnabled());
    ready.findViewById(R.id.btn_backup).performClick();
    RunningActivity running = app.host.waitFor(RunningActivity.class, 15000);
    // A showing dialog while the running screen is on top is the result dialog. The wait allows up
    // to 120 s for the whole upload.
    assertTrue(app.host.screen(), app.host.runUntil(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      return d != null && d.isShowing() && app.host.top() == running;
    }, 120000));
  }
  }

  /**
   * Asserts exactly one file with the suffix. listFiles returns null for a missing folder, which
   * the not-null check catches.
   */
  static File one(File dir, String suffix) {
    File[] f = dir.listFiles((d, n) -> n.endsWith(suffix));
    assertNotNull(dir.toString(), f);
    assertEquals(java.util.Arrays.toString(f), 1, f.length);
    return f[0];
  }

  static int count(File db, String table) {
    // The database is opened read-only, so checking it never changes what the server stored.
    SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
      c.moveToFirst();
      return c.getInt(0);
    } finally {
      d.close();
    }
  }

  /** OK on the completion dialog: back to the main screen. */
  BackupRestoreActivity finish() {
    // Presses OK on the completion dialog and returns the main screen that comes up next.
    clickPositive();
    return app.host.waitFor(BackupRestoreActivity.class, 15000);
  }

  @Test
  public void backUpAllItemsThenAgainAfterAddingAContactAndANumber() throws Exception {
    List<File> files = fillPhone(app.host.app.getContentResolver());
    BackupRestoreActivity main = app.signIn("My Phone");
    String noBackup = main.getString(R.string.no_backup);
    // true, because this account's first backup shows the extra dialog.
    backUp(main, true);
    main = finish();
    TextView time = main.findViewById(R.id.backup_time_info_textview);
    // The last-backup label must change from the no_backup text.
    assertTrue(app.host.runUntil(() -> !time.getText().toString().equals(noBackup), 15000));
    assertTrue(com.lanvovex.privatebackup.util.AppPreferences.getLong(main, "last_backup_time") > 0);
    // The server keeps each device's data under <email>/mobiles/<device name> in the rule's
    // storage folder.
    File device = new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone");
    assertEquals("1_1_2_contact.db", one(new File(device, "contact"), "_contact.db").getName());
    assertEquals(2, count(one(new File(device, "contact"), "_contact.db"), "android_raw_contact"));
    assertEquals(2, count(one(new File(device, "calendar"), "_calendar.db"), "android_event"));
    assertEquals(2, count(one(new File(device, "calendar"), "_calendar.db"), "android_reminder"));
    assertEquals(2, count(one(new File(device, "call_history"), "_call_history.db"), "common"));
    assertEquals(2, count(one(new File(device, "text_history"), "_text_history.db"), "common"));
    File[] sent = {new File(device, "image/Camera/pic.jpg"), new File(device, "audio/Music/song.mp3"),
        new File(device, "video/Movies/clip.mp4")};
    for (int i = 0; i < 3; i++) {
      assertArrayEquals(Files.readAllBytes(files.get(i).toPath()), Files.readAllBytes(sent[i].toPath()));
      // Back-dates the server copies. The final loop checks that the second backup left them
      // untouched, which shows unchanged media is not sent again.
      sent[i].setLastModified(1000000000000L);
    }

    addContact(main.getContentResolver(), "Carol Cole", "+15550003");
    // Alice gains a second number: merged into her stored contact, not added
    ContentValues v = new ContentValues();
    // Assumes Alice got raw id 1, the first row in a fresh provider.
    v.put("raw_contact_id", 1);
    v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    v.put("data1", "+15550009");
    main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    backUp(main, false);
    finish();
    // Carol adds a third raw contact, and Alice's new number must not add a fourth row; the file
    // name changes as well.
    assertEquals("1_2_3_contact.db", one(new File(device, "contact"), "_contact.db").getName());
    assertEquals(3, count(one(new File(device, "contact"), "_contact.db"), "android_raw_contact"));
    // no cursor that the backup's own steps opened is left open
    for (Throwable t : org.robolectric.shadows.ShadowCloseGuard.getErrors()) {
      String trace = android.util.Log.getStackTraceString(t);
      assertTrue(trace, !trace.contains("ContactSyncTask") && !trace.contains("DatabaseBackupTask"));
    }
    for (File f : sent) {
      assertEquals(1000000000000L, f.lastModified());
    }
  }

  /** The categories of the rows prepare queued, sorted. */
  static String queued(android.content.Context c) {
    List<String> out = new ArrayList<>();
    SQLiteDatabase d = SQLiteDatabase.openDatabase(c.getDatabasePath("mbr_task.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor cur = d.rawQuery("SELECT DISTINCT category FROM task ORDER BY category", null)) {
      while (cur.moveToNext()) {
        out.add(cur.getString(0));
      }
    } finally {
      d.close();
    }
    return out.toString();
  }

  @Test
  public void everyItemUntickedKeepsStartDisabledAndSendsNothing() throws Exception {
    fillPhone(app.host.app.getContentResolver());
    BackupRestoreActivity main = app.signIn("My Phone");
    main.findViewById(R.id.backup_btn).performClick();
    app.host.run(300);
    clickPositive();
    ReadyToRunActivity ready = app.host.waitFor(ReadyToRunActivity.class, 15000);
    app.prepared(ready, 1);
    // After prepare, all rows are ticked, so Start is enabled.
    assertTrue(ready.findViewById(R.id.btn_backup).isEnabled());
    android.widget.ListView list = ready.findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each click uses a fresh row view and toggles that row off.
      list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      // each untick asks the service to drop the category; its pass ends in a prepare_complete
      app.prepared(ready, i + 2);
    }
    app.host.run(2000);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      android.widget.CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.cb_select);
      assertTrue("row " + i, !box.isChecked());
    }
    assertTrue(!ready.findViewById(R.id.btn_backup).isEnabled());
    File device = new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone");
    String[] stored = device.list();
    // device.list() is null when the folder was never created; an empty folder also counts as
    // nothing sent.
    assertEquals(java.util.Arrays.toString(stored), 0, stored == null ? 0 : stored.length);
  }

  /** Signs in on the login screen as small@example.com (1 MiB, one device) and names the phone "Small Phone". */
  BackupRestoreActivity signInSmall() {
    app.host.launch();
    com.lanvovex.privatebackup.ui.LoginActivity login = app.host.waitFor(com.lanvovex.privatebackup.ui.LoginActivity.class, 15000);
    app.type(login, R.id.username, "small@example.com");
    app.type(login, R.id.password, "secret2");
    login.findViewById(R.id.ok).performClick();
    // This account has no device folder yet, so the name-device screen must come up.
    assertTrue(app.host.runUntil(() -> app.host.top() instanceof com.lanvovex.privatebackup.ui.NameDeviceActivity, 20000));
    app.host.run(300);
    app.type(app.host.top(), R.id.name_device_editbox, "Small Phone");
    app.host.top().findViewById(R.id.start_name_device_button).performClick();
    return app.host.waitFor(BackupRestoreActivity.class, 20000);
  }

  @Test
  public void deviceLimitCountsOnlyOtherPhones() throws Exception {
    phone();
    addContact(app.host.app.getContentResolver(), "Alice Adams", "+15550001");
    BackupRestoreActivity main = signInSmall();
    // The first backup takes the account's single device place for "Small Phone".
    backUp(main, true);
    main = finish();
    // the account's one place is this phone's own: its next backup goes through
    addContact(main.getContentResolver(), "Bob Brown", "+15550002");
    backUp(main, false);
    main = finish();
    File contact = new File(app.storage, "small@example.com/mobiles/Small Phone/contact");
    assertEquals("1_2_2_contact.db", one(contact, "_contact.db").getName());
    // another phone now holds the place and this one has none: refused with the too-many-devices dialog
    File mine = new File(app.storage, "small@example.com/mobiles/Small Phone");
    // Renaming the folder makes the place belong to "Old Phone", so this phone now has none.
    assertTrue(mine.renameTo(new File(app.storage, "small@example.com/mobiles/Old Phone")));
    addContact(main.getContentResolver(), "Carol Cole", "+15550003");
    main.findViewById(R.id.backup_btn).performClick();
    String title = main.getString(R.string.max_client_dialog_title);
    assertTrue(app.host.screen(), app.host.runUntil(() -> app.host.screen().contains(title), 60000));
    // The refused backup must not create the phone's folder again.
    assertTrue(!mine.exists());
  }

  /**
   * Returns the first column of the first row as a string, or null when the query finds no row.
   */
  static String first(File db, String sql) {
    SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor c = d.rawQuery(sql, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      d.close();
    }
  }

  /** Reminders point at their own event after a deletion; a COUNT rule keeps its last date. */
  @Test
  public void calendarSnapshotAfterDeletingAndAddingEvents() throws Exception {
    ContentResolver cr = app.host.app.getContentResolver();
    fillPhone(cr);
    BackupRestoreActivity main = app.signIn("My Phone");
    backUp(main, true);
    main = finish();
    // Deleting Meeting 1 shifts later event ids. The reminder check below catches reminders that
    // would then point at the wrong event.
    cr.delete(CalendarContract.Events.CONTENT_URI, "title=?", new String[] {"Meeting 1"});
    backUp(main, false);
    main = finish();
    ContentValues v = new ContentValues();
    try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[] {"_id"}, null, null, null)) {
      c.moveToFirst();
      v.put("calendar_id", c.getLong(0));
    }
    v.put("title", "Daily");
    v.put("dtstart", 1700200000000L);
    v.put("duration", "P3600S");
    v.put("rrule", "FREQ=DAILY;COUNT=3");
    // The third occurrence starts two days (172800000 ms) after dtstart and lasts P3600S. So
    // lastDate is 1700200000000 + 172800000 + 3600000 = 1700376400000.
    v.put("lastDate", 1700376400000L);
    v.put("eventTimezone", "UTC");
    remind(cr, cr.insert(CalendarContract.Events.CONTENT_URI, v), 30);
    backUp(main, false);
    finish();
    File db = one(new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/calendar"), "_calendar.db");
    // Only the new reminder has 30 minutes, so the join must find the Daily event.
    assertEquals("Daily", first(db, "SELECT e.title FROM android_reminder r LEFT JOIN android_event e ON e.id=r.event_id WHERE r.minutes=30"));
    // The snapshot stores the end in seconds: 1700376400000 ms becomes "1700376400".
    assertEquals("1700376400", first(db, "SELECT rdtend FROM common WHERE title='Daily'"));
  }

  @Test
  public void fullCloudShowsStorageFullAndStoresNothing() throws Exception {
    phone();
    // 1536 KiB is 1.5 MiB, more than the 1 MiB the small account holds.
    File big = media("Movies", "big.mp4", 1536 * 1024);
    ContentValues v = new ContentValues();
    v.put("_data", big.getAbsolutePath());
    app.host.app.getContentResolver().insert(Uri.parse("content://media/external/file"), v);
    BackupRestoreActivity main = signInSmall();
    backUp(main, true);
    String title = main.getString(R.string.online_storage_full_dialog_title);
    assertTrue(app.host.screen(), app.host.screen().contains(title));
    assertTrue(!new File(app.storage, "small@example.com/mobiles/Small Phone/video/Movies/big.mp4").exists());
  }

  @Test
  public void prepareQueuesOnlyWhatTheServerLacks() throws Exception {
    List<File> files = fillPhone(app.host.app.getContentResolver());
    BackupRestoreActivity main = app.signIn("My Phone");
    // the image is on the server already (same name, same size): only the others are queued
    File onServer = new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/image/Camera/pic.jpg");
    onServer.getParentFile().mkdirs();
    // An identical copy means the same name and size on the server, so prepare must leave the
    // image out.
    Files.copy(files.get(0).toPath(), onServer.toPath());
    backUp(main, true);
    assertEquals(1, app.prepareCompletes.size());
    // "image" is missing from the sorted categories; all other categories were queued.
    assertEquals("[audio, calendar, call_history, contact, text_history, video]", queued(main));
    main = finish();
    // an unchanged phone: the second prepare queues nothing and Start stays disabled
    main.findViewById(R.id.backup_btn).performClick();
    ReadyToRunActivity ready = app.host.waitFor(ReadyToRunActivity.class, 15000);
    app.prepared(ready, 1);
    assertEquals(2, app.prepareCompletes.size());
    app.host.run(300);
    // The second prepare on an unchanged phone leaves the task table empty.
    assertEquals("[]", queued(main));
    assertTrue(!ready.findViewById(R.id.btn_backup).isEnabled());
  }
}
