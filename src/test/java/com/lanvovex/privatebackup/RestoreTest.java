/*
 * Drives restores end to end under Robolectric: the phone is filled through BackupTest.fillPhone
 * and backed up through the UI, its data is cleared or edited, and then it is restored and checked
 * by counting rows in the contacts, calendar, call log and SMS providers and by comparing
 * downloaded media bytes. restore opens the Restore tab (pager page 1), presses Restore and hands
 * the ready screen to start, which runs BackupTest.Driver and presses OK on the completion dialog.
 * restoreTakingTheRole instead goes through the default-SMS screens, taking the role for the run
 * and handing it back to the messaging app afterwards. The tests cover restoring without
 * duplicates, another device's password-protected backup, asking for the SMS role, an empty
 * selection and restoring only what is missing.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.ReadyToRunActivity;
import com.lanvovex.privatebackup.ui.RevertToPreDefSMSActivity;
import com.lanvovex.privatebackup.ui.RunningActivity;
import com.lanvovex.privatebackup.ui.SetAsDefSMSActivity;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import phonedata.PhoneData;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
  @Rule public AppRule app = new AppRule();

  static int rows(ContentResolver cr, Uri uri) {
    // Counts every row at the URI, with try-with-resources closing the cursor.
    try (Cursor c = cr.query(uri, null, null, null, null)) {
      return c.getCount();
    }
  }

  /** Opens the Restore tab and waits until the device on screen can be restored. */
  View restoreButton(BackupRestoreActivity main) {
    ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    View button = main.findViewById(R.id.btn_restore);
    // The button is usable only once it is both shown and enabled, which can take up to 20 s after
    // switching tabs.
    assertTrue(app.host.screen(), app.host.runUntil(() -> button.isShown() && button.isEnabled(), 20000));
    return button;
  }

  /** Start on the ready screen once prepared; waits for the completion dialog and presses OK. */
  BackupRestoreActivity start(ReadyToRunActivity ready) {
    new BackupTest.Driver(app).start(ready);
    // Dismisses the completion dialog so that the main screen comes back on top.
    BackupTest.clickPositive();
    return app.host.waitFor(BackupRestoreActivity.class, 15000);
  }

  /** Restore tab, Restore, Start; waits for the completion dialog and presses OK. */
  BackupRestoreActivity restore(BackupRestoreActivity main) {
    restoreButton(main).performClick();
    return start(app.host.waitFor(ReadyToRunActivity.class, 15000));
  }

  /** Restore while another app is the SMS app: the app's own step takes the role, OK then gives it back. */
  BackupRestoreActivity restoreTakingTheRole(BackupRestoreActivity main) {
    SetAsDefSMSActivity set = startRestoreAskingForTheRole(main);
    set.findViewById(R.id.next_btn).performClick();
    // The app's own step asks for the role, which is granted to this package.
    SmsRoleTest.roleDialog(app, set, app.host.app.getPackageName());
    app.host.waitFor(RunningActivity.class, 15000);
    // The run can take up to 120 s before the completion text appears on screen.
    assertTrue(app.host.screen(), app.host.runUntil(() -> app.host.screen().contains("Restore completed"), 120000));
    BackupTest.clickPositive();
    RevertToPreDefSMSActivity revert = app.host.waitFor(RevertToPreDefSMSActivity.class, 15000);
    revert.findViewById(R.id.next_btn).performClick();
    // The revert screen hands the role back to com.android.messaging, as the assertion below
    // confirms.
    SmsRoleTest.roleDialog(app, revert, "com.android.messaging");
    main = app.host.waitFor(BackupRestoreActivity.class, 5000);
    assertEquals("com.android.messaging", Telephony.Sms.getDefaultSmsPackage(main));
    return main;
  }

  /** Starts a restore from the main screen; texts are in it, so the app asks for the SMS role. */
  SetAsDefSMSActivity startRestoreAskingForTheRole(BackupRestoreActivity main) {
    restoreButton(main).performClick();
    ReadyToRunActivity ready = app.host.waitFor(ReadyToRunActivity.class, 15000);
    // Waits for the first prepare pass, after which Start must be enabled.
    app.prepared(ready, 1);
    assertTrue(app.host.screen(), ready.findViewById(R.id.btn_backup).isEnabled());
    ready.findViewById(R.id.btn_backup).performClick();
    // Because the restore includes texts and another app or no app holds the role, Start leads to
    // the role screen instead of the run.
    return app.host.waitFor(SetAsDefSMSActivity.class, 5000);
  }

  /** Fills the phone, signs in under the name and backs up; returns the main screen. */
  BackupRestoreActivity backedUp(String device) throws Exception {
    BackupTest.fillPhone(app.host.app.getContentResolver());
    BackupRestoreActivity main = app.signIn(device);
    new BackupTest.Driver(app).backUp(main, true);
    BackupTest.clickPositive();
    // Leaves the app as the default SMS app after the backup; the no-SMS-app test then overrides
    // this with null.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.host.app.getPackageName());
    return app.host.waitFor(BackupRestoreActivity.class, 15000);
  }

  @Test
  public void restoreAllItemsOntoAClearedPhoneOnlyOnce() throws Exception {
    ContentResolver cr = app.host.app.getContentResolver();
    List<File> files = BackupTest.fillPhone(cr);
    BackupRestoreActivity main = app.signIn("My Phone");
    new BackupTest.Driver(app).backUp(main, true);
    BackupTest.clickPositive();
    main = app.host.waitFor(BackupRestoreActivity.class, 15000);
    byte[][] bytes = new byte[3][];
    // Keeps each media file's bytes and deletes the file, so the restore has to download it again.
    for (int i = 0; i < 3; i++) {
      bytes[i] = Files.readAllBytes(files.get(i).toPath());
      files.get(i).delete();
    }
    PhoneData.clear();
    // Another app holds the SMS role, so the restore has to take it and give it back.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");

    main = restoreTakingTheRole(main);
    Uri sms = Uri.parse("content://sms");
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Reminders.CONTENT_URI));
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, sms));
    // Media is restored under Downloads/<device name>/<category>/<original folder>, for example
    // Music/song.mp3 to audio/Music/song.mp3.
    File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "My Phone");
    String[] paths = {"image/Camera/pic.jpg", "audio/Music/song.mp3", "video/Movies/clip.mp4"};
    for (int i = 0; i < 3; i++) {
      assertArrayEquals(paths[i], bytes[i], Files.readAllBytes(new File(restored, paths[i]).toPath()));
    }

    // A second restore onto a full phone must leave every count at 2, so nothing is added twice.
    main = restore(main);
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, sms));
    main.onBackPressed();
    app.host.run(300);
    // Back on the main screen leaves no activity on top.
    assertNull(app.host.screen(), app.host.top());
  }

  @Test
  public void anotherDevicesBackupIsRestoredOnlyWithTheAccountPassword() throws Exception {
    backedUp("Old Phone").finish();
    app.host.run(500);
    // Clearing preferences and setting a fixed UUID make the app look like a different device,
    // which then signs in and backs up as New Phone.
    AppPreferences.resetPreferences(app.host.app);
    AppPreferences.putString(app.host.app, "key_uuid", "0123456789abcdef0123456789abcdef");
    BackupRestoreActivity main = app.signIn("New Phone");
    new BackupTest.Driver(app).backUp(main, true);
    BackupTest.clickPositive();
    main = app.host.waitFor(BackupRestoreActivity.class, 15000);
    PhoneData.clear();
    ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    // The Restore tab shows the other device on either the left or the right side, so the test
    // clicks whichever cloud is shown to select Old Phone.
    TextView right = main.findViewById(R.id.right_device_name_textview);
    TextView left = main.findViewById(R.id.left_device_name_textview);
    assertTrue(app.host.screen(), app.host.runUntil(() -> right.isShown() || left.isShown(), 20000));
    main.findViewById(right.isShown() ? R.id.restore_right_cloud : R.id.restore_left_cloud).performClick();
    assertEquals("Old Phone", ((TextView) main.findViewById(R.id.restore_infomation_device_name_textview)).getText().toString());
    restoreButton(main).performClick();
    assertTrue(app.host.runUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.provide_password) != null, 5000));
    // Five steps let the dialog's show listener run before its buttons are used.
    for (int i = 0; i < 5; i++) {
      app.host.step(); // the dialog's show listener runs after it is shown
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.provide_password)).setText("wrong");
    // A wrong password keeps the dialog open, shows the error text and stays on the main screen.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.host.run(300);
    assertTrue(dialog.isShowing());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.provide_password_error).getVisibility());
    assertTrue(app.host.top() instanceof BackupRestoreActivity);

    ((TextView) dialog.findViewById(R.id.provide_password)).setText(AppRule.PASSWORD);
    // The account password lets the restore reach the ready screen.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    start(app.host.waitFor(ReadyToRunActivity.class, 15000));
    ContentResolver cr = app.host.app.getContentResolver();
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, Uri.parse("content://sms")));
    File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Old Phone");
    // The restored picture keeps its original 3000 bytes.
    assertEquals(3000, new File(restored, "image/Camera/pic.jpg").length());
  }

  @Test
  public void restoringTextsOnAPhoneWithNoSmsAppAsksForTheRole() throws Exception {
    BackupRestoreActivity main = backedUp("My Phone");
    PhoneData.clear();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
    // The helper's own wait for SetAsDefSMSActivity is the assertion: with no SMS app set, the
    // restore still asks for the role.
    startRestoreAskingForTheRole(main);
  }

  @Test
  public void withEveryRowUntickedNothingCanBeStarted() throws Exception {
    BackupRestoreActivity main = backedUp("My Phone");
    PhoneData.clear();
    restoreButton(main).performClick();
    ReadyToRunActivity ready = app.host.waitFor(ReadyToRunActivity.class, 15000);
    View startButton = ready.findViewById(R.id.btn_backup);
    // Pass 1 is the initial prepare; the untick at index i brings pass i + 2.
    app.prepared(ready, 1);
    assertTrue(app.host.screen(), startButton.isEnabled());
    ListView list = ready.findViewById(android.R.id.list);
    // Clicking a row unticks it, and once every row is unticked Start must be disabled.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      // each untick asks the service to drop the category; Back waits for that pass to end
      app.prepared(ready, i + 2);
    }
    assertFalse(startButton.isEnabled());
    ready.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    app.host.waitFor(BackupRestoreActivity.class, 15000);
    // The extra second gives any stray run time to act; zero contacts and calls show that nothing
    // was restored.
    app.host.run(1000);
    ContentResolver cr = app.host.app.getContentResolver();
    assertEquals(0, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(0, rows(cr, CallLog.Calls.CONTENT_URI));
  }

  /**
   * Prepare queues what the phone lacks: a deleted call and SMS come back once, the kept ones are
   * not doubled; an event edited on the phone (same title, start and end) is overwritten, not
   * added; only the media file gone from the phone is downloaded.
   */
  @Test
  public void onlyWhatThePhoneLacksIsRestored() throws Exception {
    BackupRestoreActivity main = backedUp("My Phone");
    ContentResolver cr = app.host.app.getContentResolver();
    Uri sms = Uri.parse("content://sms");
    // Removes one call and one text, so that each has to come back exactly once.
    cr.delete(CallLog.Calls.CONTENT_URI, "number = ?", new String[] {"+15550000"});
    cr.delete(sms, "body = ?", new String[] {"hello 1"});
    ContentValues v = new ContentValues();
    v.put("description", "edited");
    // Only the description changes, so title, start and end still match the backed-up event.
    assertEquals(1, cr.update(CalendarContract.Events.CONTENT_URI, v, "title = ?", new String[] {"Meeting 0"}));
    File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
    byte[] bytes = Files.readAllBytes(song.toPath());
    song.delete();
    // Removes the media-store row as well, so the phone no longer lists the song.
    cr.delete(Uri.parse("content://media/external/file"), "_data = ?", new String[] {song.getAbsolutePath()});

    restore(main);
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, sms));
    // The deleted text comes back exactly once and is not doubled.
    try (Cursor c = cr.query(sms, null, "body = ?", new String[] {"hello 1"}, null)) {
      assertEquals(1, c.getCount());
    }
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    // The edited event is overwritten rather than added, so Meeting 0 stays at one row.
    try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, null, "title = ?", new String[] {"Meeting 0"}, null)) {
      assertEquals(1, c.getCount());
    }
    File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "My Phone");
    assertArrayEquals(bytes, Files.readAllBytes(new File(restored, "audio/Music/song.mp3").toPath()));
    // Files still present on the phone are not downloaded, so only the song appears.
    assertFalse(new File(restored, "image/Camera/pic.jpg").exists());
    assertFalse(new File(restored, "video/Movies/clip.mp4").exists());
  }
}
