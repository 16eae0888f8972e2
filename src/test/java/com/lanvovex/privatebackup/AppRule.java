package com.lanvovex.privatebackup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import cloudserver.CloudServer;
import host.AndroidHost;
import phonedata.PhoneData;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.LoginActivity;
import com.lanvovex.privatebackup.ui.NameDeviceActivity;
import com.lanvovex.privatebackup.ui.ReadyToRunActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * The app's world for a test: the stand-in cloud server on the address that the app's product
 * asset names, the phone-data stand-ins and the Android host.
 */
public class AppRule extends ExternalResource {
  public static final String EMAIL = "user@example.com";
  public static final String PASSWORD = "secret1";
  public CloudServer server;
  public AndroidHost host;
  public File storage;
  /** The screen on top each time the app handled the service's prepare_complete, in order. */
  public final List<Activity> prepareCompletes = new ArrayList<>();

  @Override
  protected void before() throws Throwable {
    // Robolectric keeps one class loader for many tests: drop the caches a new app process lacks.
    set(com.lanvovex.privatebackup.util.AppPreferences.class, "preferences", null);
    set(com.pelsavio.neutron.db.TaskDatabase.class, "instance", null);
    set(com.pelsavio.neutron.NeutronSession.class, "instance", null);
    // Receivers of an earlier test's activities would still get this test's broadcasts.
    set(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    // A service left running by an earlier test keeps its static state: a new process has none.
    set(com.lanvovex.privatebackup.service.BackupRestoreService.class, "running", false);
    set(com.lanvovex.privatebackup.service.BackupRestoreService.class, "runType", com.lanvovex.privatebackup.b.TriggerType.Unknown);
    set(com.lanvovex.privatebackup.service.BackupRestoreService.class, "phase", com.lanvovex.privatebackup.b.Phase.None);
    host = new AndroidHost();
    // Delivered in the same pass as to the ready screen's own receiver.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        prepareCompletes.add(host.top());
      }
    }, new IntentFilter("com.pelsavio.backuprestore.action.prepare_complete"));
    storage = Files.createTempDirectory("cloud").toFile();
    server = CloudServer.start(productPort(), storage, null);
    PhoneData.install();
  }

  @Override
  protected void after() {
    server.stop();
  }

  private static void set(Class<?> type, String field, Object value) throws Exception {
    java.lang.reflect.Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  private int productPort() throws Exception {
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(host.app.getAssets().open("product")))) {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.startsWith("server_address=")) {
          return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        }
      }
    }
    throw new IllegalStateException("no server_address in the product asset");
  }

  /**
   * Waits, as a person's pace does, until the ready screen has handled the app's own
   * prepare_complete the given number of times: only then do Start and Back find the service
   * prepared.
   */
  public void prepared(ReadyToRunActivity ready, int times) {
    assertTrue(host.screen(), host.runUntil(() -> Collections.frequency(prepareCompletes, ready) >= times, 60000));
  }

  /** Types into the field with the id and returns it. */
  public EditText type(Activity activity, int id, String text) {
    EditText field = activity.findViewById(id);
    field.setText(text);
    return field;
  }

  /** Launches the app and signs in; a phone without a device folder is named first. */
  public BackupRestoreActivity signIn(String deviceName) {
    host.launch();
    LoginActivity login = host.waitFor(LoginActivity.class, 15000);
    type(login, R.id.username, EMAIL);
    type(login, R.id.password, PASSWORD);
    login.findViewById(R.id.ok).performClick();
    host.runUntil(() -> !(host.top() instanceof LoginActivity), 20000);
    if (host.top() instanceof NameDeviceActivity) {
      host.run(300);
      type(host.top(), R.id.name_device_editbox, deviceName);
      host.top().findViewById(R.id.start_name_device_button).performClick();
    }
    return host.waitFor(BackupRestoreActivity.class, 20000);
  }
}
