/*
 * Robolectric tests of how BackupRestoreService deals with state left by an earlier run. The first
 * stages a media listing database in the device's cache folder with the two preferences naming it
 * and its server destination. It then starts and stops the service and polls until the file
 * appears under the account's profiles folder in app.storage with the same bytes and both
 * preferences cleared. The second leaves a backup marked as running with the SD card last seen
 * available, unmounts external storage and expects a notification with the sd_not_readable text
 * when the service starts.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.service.UploadCacheService;
import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadCacheTest {
  @Rule public AppRule app = new AppRule();

  @Test
  public void aMediaListingLeftUnsentReachesTheServerWhenTheServiceEnds() throws Exception {
    BackupRestoreActivity main = app.signIn("My Phone");
    // A photo backup was made (its folder is on the server); its listing database was not sent.
    new File(app.storage, AppRule.EMAIL + "/mobiles/My Phone/image").mkdirs();
    File dir = new File(DbFileNames.getCacheFilePath(main, "My Phone"));
    dir.mkdirs();
    File db = new File(dir, "1_2_3_image.db");
    Files.write(db.toPath(), "listing".getBytes());
    // The destination is the profile files URL, then the device name built from the stored uuid
    // and the encoded name, then image/ and the file name.
    String device = DbFileNames.buildAndroidName(AppPreferences.getString(main, "key_uuid"), Uri.encode("My Phone"));
    AppPreferences.putString(main, "image_backup_dbcache_file", db.getPath());
    AppPreferences.putString(main, "image_backup_dbcache_dest",
        AppPreferences.getString(main, "profile_filesview") + device + "/image/" + db.getName());

    main.startService(new Intent(main, BackupRestoreService.class));
    app.host.step();
    main.stopService(new Intent(main, BackupRestoreService.class));
    File sent = new File(app.storage, AppRule.EMAIL + "/profiles/" + "Android_"
        + AppPreferences.getString(main, "key_uuid") + "_My Phone/image/1_2_3_image.db");
    // The upload is only expected once the service has stopped, so the test waits up to 20000 ms
    // for both the file and the cleared destination preference.
    app.host.runUntil(() -> sent.isFile() && AppPreferences.getString(main, "image_backup_dbcache_dest") == null, 20000);
    assertNull(AppPreferences.getString(main, "image_backup_dbcache_file"));
    assertArrayEquals("listing".getBytes(), Files.readAllBytes(sent.toPath()));
    assertNull(AppPreferences.getString(main, "image_backup_dbcache_dest"));
  }

  @Test
  public void aServiceStartingAfterARunDiedWithTheSdCardGoneWarns() {
    BackupRestoreActivity main = app.signIn("My Phone");
    AppPreferences.putBoolean(main, "service_running", true);
    AppPreferences.putBoolean(main, "last_sd_available", true);
    AppPreferences.putString(main, "run_type", "backup");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    main.startService(new Intent(main, BackupRestoreService.class));
    app.host.step();
    NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    // All notifications and the first one's content text are joined into one string, so the check
    // passes if the warning is in either and a failure shows what was posted.
    String shown = shadowOf(nm).getAllNotifications().toString() + " "
        + (shadowOf(nm).getAllNotifications().isEmpty() ? "" :
            shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    assertTrue(shown, shown.contains(main.getString(R.string.sd_not_readable)));
    // Stops the service so the test does not leave it running.
    main.stopService(new Intent(main, BackupRestoreService.class));
    app.host.step();
  }
}
