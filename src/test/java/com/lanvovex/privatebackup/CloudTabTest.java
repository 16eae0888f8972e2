/*
 * Runs the Cloud tab under Robolectric against backups written straight into the server's storage
 * for the signed-in account. backedUp lays out a fake backed-up phone, openCloudTab signs in
 * beside a backed-up Tablet and waits for the device list, openDevice taps a row and waits for
 * that device's category screen, and tickOnlyAndDelete presses Delete on a single category. Each
 * helper works on the screen the previous one waited for, so they are called in that order. The
 * tests check listed sizes, that a confirmed delete removes the category's media and its profile
 * listing while sparing other categories and devices, that cancelling deletes nothing, and that
 * expired tokens are renewed for both the listing and the delete.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.ReadyToDeleteActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DeviceUtil;
import com.pelsavio.neutron.NeutronSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTabTest {
  @Rule public AppRule app = new AppRule();

  /**
   * The account's folder under the server storage; every path the tests write or check is relative
   * to it.
   */
  private File account() {
    return new File(app.storage, AppRule.EMAIL);
  }

  /** A backed-up phone on the server: contact DB and one image, with its media listing DB. */
  private void backedUp(String device, String uuid, int imageBytes) throws Exception {
    // The test expects 6000 for a Tablet with 5000 image bytes, which is 1000 + 5000, so the
    // 300-byte listing DB under profiles is not counted in a device's listed size.
    write(new File(account(), "mobiles/" + device + "/contact/1_1_2_contact.db"), 1000);
    write(new File(account(), "mobiles/" + device + "/image/DCIM/a.jpg"), imageBytes);
    // The profile folder joins "Android_", the UUID and the device name, and the delete tests
    // expect its image folder to go together with the media folder.
    write(new File(account(), "profiles/Android_" + uuid + "_" + device + "/image/1_1_1_image.db"), 300);
  }

  private static void write(File f, int size) throws Exception {
    // Creates the nested category folders first; the zero-filled content is irrelevant, since only
    // the length matters.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), new byte[size]);
  }

  /** Signs in as "My Phone" beside a backed-up "Tablet" and opens the Cloud tab. */
  private ListView openCloudTab() throws Exception {
    // The Tablet gets a fixed UUID, while My Phone's is read after sign-in so that its profile
    // folder matches the UUID the app uses for this phone.
    backedUp("Tablet", "0123456789abcdef0123456789abcdef", 5000);
    BackupRestoreActivity main = app.signIn("My Phone");
    backedUp("My Phone", DeviceUtil.getUuid(main), 2000);
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
    // Page index 2 of the pager is the Cloud tab; the list has one more row than there are
    // backed-up devices, so three here and two in the test that backs up only the Tablet.
    ListView list = main.findViewById(R.id.cloud_list);
    assertTrue(app.host.screen(), app.host.runUntil(() -> list.isShown() && list.getCount() == 3, 20000));
    return list;
  }

  private int row(ListView list, String device) {
    for (int i = 0; i < list.getCount(); i++) {
      // Matches the device by the ItemDeviceName value in each row's map and fails with a screen
      // dump instead of returning a missing position.
      if (device.equals(((Map) list.getItemAtPosition(i)).get("ItemDeviceName"))) return i;
    }
    throw new AssertionError(device + " not listed:\n" + app.host.screen());
  }

  /** Taps the device row and waits for its categories. */
  private ReadyToDeleteActivity openDevice(ListView list, String device) {
    int pos = row(list, device);
    // Builds the row view from the adapter so that the click goes through the list's item-click
    // path, as a tap would.
    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    ReadyToDeleteActivity screen = app.host.waitFor(ReadyToDeleteActivity.class, 10000);
    ListView types = screen.findViewById(R.id.delete_list);
    // Ready once each category shows its size.
    assertTrue(app.host.screen(), app.host.runUntil(() -> types.getCount() > 0 && screen.findViewById(R.id.btn_delete).isEnabled()
        && !"".equals(((Map) types.getItemAtPosition(types.getCount() - 1)).get("ItemSizeText")), 20000));
    return screen;
  }

  /** Leaves only the named category ticked and presses Delete. */
  private AlertDialog tickOnlyAndDelete(ReadyToDeleteActivity screen, String type) {
    // Each row whose ItemType differs gets a click, which toggles it off when all rows start
    // ticked; for example, "image" leaves only the image row ticked.
    ListView types = screen.findViewById(R.id.delete_list);
    for (int i = 0; i < types.getCount(); i++) {
      Map row = (Map) types.getItemAtPosition(i);
      if (!row.get("ItemType").toString().equals(type)) {
        types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
      }
    }
    screen.findViewById(R.id.btn_delete).performClick();
    // Delete opens a confirmation dialog, which is returned as the latest dialog so that callers
    // can press either button.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void theCloudTabShowsBothPhonesAndDeletesACategoryOfOne() throws Exception {
    ListView list = openCloudTab();
    BackupRestoreActivity main = (BackupRestoreActivity) app.host.top();
    String screen0 = app.host.screen();
    // The free-space text comes from the account quota shown on the Cloud tab.
    assertTrue(screen0, screen0.contains("of 1.0 GB free"));
    // Sizes are summed media bytes: Tablet 1000 + 5000 = 6000 and My Phone 1000 + 2000 = 3000.
    assertEquals(6000L, ((Map) list.getItemAtPosition(row(list, "Tablet"))).get("ItemSize"));
    assertEquals(3000L, ((Map) list.getItemAtPosition(row(list, "My Phone"))).get("ItemSize"));

    ReadyToDeleteActivity screen = openDevice(list, "Tablet");
    String before = text(screen, R.id.delete_size);
    AlertDialog confirm = tickOnlyAndDelete(screen, "image");
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ListView types = screen.findViewById(R.id.delete_list);
    // After the confirmed delete, the category list shrinks to the single contact row.
    assertTrue(app.host.runUntil(() -> types.getCount() == 1, 10000));
    assertFalse(new File(account(), "mobiles/Tablet/image").exists());
    assertFalse(new File(account(), "profiles/Android_0123456789abcdef0123456789abcdef_Tablet/image").exists());
    assertTrue(new File(account(), "mobiles/Tablet/contact/1_1_2_contact.db").exists());
    assertTrue(new File(account(), "mobiles/My Phone/image/DCIM/a.jpg").exists());
    assertEquals("contact", ((Map) types.getItemAtPosition(0)).get("ItemType").toString());
    // The total size label must change once the image bytes are gone.
    assertTrue(before + " -> " + text(screen, R.id.delete_size), !before.equals(text(screen, R.id.delete_size)));

    screen.onBackPressed();
    // Back returns to the main screen, where the Tablet's size must drop to 1000, the contact DB
    // alone; Long.valueOf is needed because the row map holds a Long.
    app.host.waitFor(BackupRestoreActivity.class, 5000);
    assertTrue(app.host.screen(), app.host.runUntil(() -> list.getCount() == 3
        && Long.valueOf(1000L).equals(((Map) list.getItemAtPosition(row(list, "Tablet"))).get("ItemSize")), 10000));
    main.findViewById(R.id.browse_btn).performClick();
    assertTrue(app.host.runUntil(() -> !app.host.external.isEmpty(), 5000));
    // The Browse button's ACTION_VIEW intent is captured in app.host.external rather than
    // launched.
    Intent view = app.host.external.get(app.host.external.size() - 1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The expected web address swaps "api/v2/usersession" in the session URL for "m" and appends
    // the current token as _auth.
    String url = AppPreferences.getString(main, "session_url").replace("api/v2/usersession", "m")
        + "?_auth=" + NeutronSession.getInstance().authToken;
    assertEquals(url, view.getDataString());
  }

  @Test
  public void cancellingTheConfirmationDeletesNothing() throws Exception {
    ReadyToDeleteActivity screen = openDevice(openCloudTab(), "Tablet");
    // Cancelling the confirmation must leave the contact file and both category rows in place.
    tickOnlyAndDelete(screen, "contact").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    app.host.run(2000);
    assertTrue(new File(account(), "mobiles/Tablet/contact/1_1_2_contact.db").exists());
    assertEquals(2, ((ListView) screen.findViewById(R.id.delete_list)).getCount());
  }

  @Test
  public void anExpiredTokenIsRenewedForTheListingAndForTheDeleteOfThisPhonesPhotos() throws Exception {
    ListView list = openCloudTab();
    // The first expiry forces a renewal when the device's categories are listed.
    app.server.expireTokens(AppRule.EMAIL);
    ReadyToDeleteActivity screen = openDevice(list, "My Phone");
    assertEquals(2, ((ListView) screen.findViewById(R.id.delete_list)).getCount());
    String uuid = DeviceUtil.getUuid(screen);
    String old = NeutronSession.getInstance().authToken;
    // The second expiry forces another renewal for the delete itself, so the token must end up
    // different from the one read just before.
    app.server.expireTokens(AppRule.EMAIL);
    tickOnlyAndDelete(screen, "image").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ListView types = screen.findViewById(R.id.delete_list);
    assertTrue(app.host.screen(), app.host.runUntil(() -> types.getCount() == 1, 15000));
    assertFalse(new File(account(), "mobiles/My Phone/image").exists());
    assertFalse(new File(account(), "profiles/Android_" + uuid + "_My Phone/image").exists());
    assertTrue(new File(account(), "mobiles/My Phone/contact/1_1_2_contact.db").exists());
    assertFalse(old.equals(NeutronSession.getInstance().authToken));
    // Deleting this phone's own photos clears the last_backup_completed flag.
    assertFalse(AppPreferences.getBoolean(screen, "last_backup_completed"));
  }

  @Test
  public void theCloudTabRenewsAnExpiredTokenAndListsThePhones() throws Exception {
    backedUp("Tablet", "0123456789abcdef0123456789abcdef", 5000);
    BackupRestoreActivity main = app.signIn("My Phone");
    String old = NeutronSession.getInstance().authToken;
    app.server.expireTokens(AppRule.EMAIL);
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
    // Only the Tablet is backed up here, so two rows are expected after the token is renewed.
    ListView list = main.findViewById(R.id.cloud_list);
    assertTrue(app.host.screen(), app.host.runUntil(() -> list.isShown() && list.getCount() == 2, 20000));
    assertFalse(old.equals(NeutronSession.getInstance().authToken));
  }
}
