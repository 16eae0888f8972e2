package com.lanvovex.privatebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.ReadyToRunActivity;
import com.lanvovex.privatebackup.ui.RunningActivity;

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
    try (Cursor c = cr.query(uri, null, null, null, null)) {
      return c.getCount();
    }
  }

  /** Restore tab, Restore, Start; waits for the completion dialog and presses OK. */
  BackupRestoreActivity restore(BackupRestoreActivity main) {
    ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    View button = main.findViewById(R.id.btn_restore);
    assertTrue(app.host.screen(), app.host.runUntil(() -> button.isShown() && button.isEnabled(), 20000));
    button.performClick();
    ReadyToRunActivity ready = app.host.waitFor(ReadyToRunActivity.class, 15000);
    assertTrue(app.host.runUntil(() -> ready.findViewById(R.id.btn_backup).isEnabled(), 60000));
    ready.findViewById(R.id.btn_backup).performClick();
    RunningActivity running = app.host.waitFor(RunningActivity.class, 15000);
    assertTrue(app.host.screen(), app.host.runUntil(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      return d != null && d.isShowing() && app.host.top() == running;
    }, 120000));
    BackupTest.clickPositive();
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
    for (int i = 0; i < 3; i++) {
      bytes[i] = Files.readAllBytes(files.get(i).toPath());
      files.get(i).delete();
    }
    PhoneData.clear();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.host.app.getPackageName());

    main = restore(main);
    Uri sms = Uri.parse("content://sms");
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Reminders.CONTENT_URI));
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, sms));
    File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "My Phone");
    String[] paths = {"image/Camera/pic.jpg", "audio/Music/song.mp3", "video/Movies/clip.mp4"};
    for (int i = 0; i < 3; i++) {
      assertArrayEquals(paths[i], bytes[i], Files.readAllBytes(new File(restored, paths[i]).toPath()));
    }

    restore(main);
    assertEquals(2, rows(cr, ContactsContract.RawContacts.CONTENT_URI));
    assertEquals(2, rows(cr, CalendarContract.Events.CONTENT_URI));
    assertEquals(2, rows(cr, CallLog.Calls.CONTENT_URI));
    assertEquals(2, rows(cr, sms));
  }
}
