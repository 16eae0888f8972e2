/*
 * Checks the settings screen reached from the main screen's menu: the account shown, unlinking,
 * picking a restore folder, and the about and help pages. openSettings() and click() are shared
 * helpers that ScheduleTest also calls. The first opens settings through the action_settings menu
 * item, and the second fires a preference's click handling directly.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.ui.AboutActivity;
import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.ListFolderActivity;
import com.lanvovex.privatebackup.ui.LoginActivity;
import com.lanvovex.privatebackup.ui.MbrHelpActivity;
import com.lanvovex.privatebackup.ui.SettingsPreferences;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Rule public AppRule app = new AppRule();

  static SettingsPreferences openSettings(AppRule app, BackupRestoreActivity main) {
    // Selecting the menu item starts the settings activity, which is then awaited for up to 5000.
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
    return app.host.waitFor(SettingsPreferences.class, 5000);
  }

  static void click(PreferenceActivity screen, String key) {
    Preference pref = screen.findPreference(key);
    // Runs the preference's click handling as a tap on that screen would, without needing its list
    // row to exist as a view.
    pref.performClick(screen.getPreferenceScreen());
  }

  @Test
  public void settingsShowTheAccountAndUnlinkReturnsToSignInWithPreferencesAndAlarmsReset() {
    BackupRestoreActivity main = app.signIn("My Phone");
    SettingsPreferences settings = openSettings(app, main);
    assertEquals(AppRule.EMAIL, settings.findPreference("email").getSummary().toString());
    // One tap turns the schedule on with its defaults, giving a stored future time and one armed
    // alarm for the unlink to clear.
    click(settings, "scheduled_backup");
    app.host.run(200);
    AlarmManager am = (AlarmManager) app.host.app.getSystemService(Context.ALARM_SERVICE);
    assertTrue(AppPreferences.getLong(app.host.app, "scheduled_backup_time") > System.currentTimeMillis());
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());

    click(settings, "unlink");
    ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    app.host.waitFor(LoginActivity.class, 10000);
    // Unlinking must reset the schedule time to -1, forget the device name and the last sign-in
    // flag, and cancel every alarm.
    assertEquals(-1L, AppPreferences.getLong(app.host.app, "scheduled_backup_time"));
    assertNull(AppPreferences.getString(app.host.app, "device_name"));
    assertFalse(AppPreferences.getBoolean(app.host.app, "last_signin"));
    assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
  }

  @Test
  public void aWritableRestoreFolderPickedInTheListIsStored() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File root = Environment.getExternalStorageDirectory();
    new File(root, "Alpha").mkdirs();
    new File(root, "Restored").mkdirs();
    SettingsPreferences settings = openSettings(app, app.signIn("My Phone"));
    // The storage usage summary must show a number, not the NaN that a zero-by-zero floating
    // division prints.
    assertFalse(settings.findPreference("local_usage").getSummary().toString().contains("NaN"));
    click(settings, "path");
    ListFolderActivity list = app.host.waitFor(ListFolderActivity.class, 5000);
    ListView rows = list.findViewById(android.R.id.list);
    shadowOf(rows).populateItems();
    // Row 2 holds Restored, as asserted; ticking its checkbox picks that folder and returns to
    // settings.
    assertEquals("Restored", ((TextView) rows.getChildAt(2).findViewById(R.id.item_name)).getText().toString());
    ((CheckBox) rows.getChildAt(2).findViewById(R.id.item_check)).performClick();
    app.host.waitFor(SettingsPreferences.class, 5000);
    String path = new File(root, "Restored").getPath();
    // Both the stored restore path and the path row's summary must equal the folder's full path.
    assertEquals(path, AppPreferences.getRestorePath(app.host.app));
    assertEquals(path, settings.findPreference("path").getSummary().toString());
  }

  @Test
  public void aboutShowsTheVersionAndHelpLoadsTheFaqAsset() {
    SettingsPreferences settings = openSettings(app, app.signIn("My Phone"));
    click(settings, "about");
    AboutActivity about = app.host.waitFor(AboutActivity.class, 5000);
    // The screen text is the failure message, so a failure shows what was on screen.
    assertTrue(app.host.screen(), app.host.screen().contains("Version 1.0"));
    about.finish();
    app.host.waitFor(SettingsPreferences.class, 5000);
    click(settings, "help");
    MbrHelpActivity help = app.host.waitFor(MbrHelpActivity.class, 5000);
    WebView web = help.findViewById(R.id.license_content);
    // Help must load the FAQ page from the app's assets into the WebView.
    assertEquals("file:///android_asset/FAQ/MBR_FAQ.html", shadowOf(web).getLastLoadedUrl());
  }
}
