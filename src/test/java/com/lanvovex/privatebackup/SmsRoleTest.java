/*
 * Robolectric tests of the app acting as the default SMS app. One test walks the whole cycle:
 * taking the role, storing and notifying on incoming messages, answering through the
 * respond-via-message service and handing the role back. Others check two-part and truncated PDUs
 * and the manifest entries the role needs. Incoming messages are built as raw GSM PDUs by pdu(),
 * broadcast to SMSReceiver by deliver() and checked by counting rows in the Telephony providers.
 * roleDialog() plays the system dialog: it checks the request the app made, switches the shadow
 * default and pauses and resumes the caller so it sees the change.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.telephony.GsmAlphabet;
import com.lanvovex.privatebackup.receiver.SMSReceiver;
import com.lanvovex.privatebackup.service.HeadlessSmsSendService;
import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.RevertToPreDefSMSActivity;
import com.lanvovex.privatebackup.ui.SetAsDefSMSActivity;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

@RunWith(RobolectricTestRunner.class)
public class SmsRoleTest {
  private static final String MESSAGING = "com.android.messaging";
  @Rule public AppRule app = new AppRule();

  @Test
  public void theAppTakesTheSmsRoleKeepsIncomingSmsSendsARepliesAndGivesTheRoleBack() throws Exception {
    // The messaging package holds the role before the app takes it, so it is the value the app
    // must remember and later hand the role back to.
    ShadowSms.setDefaultSmsPackage(MESSAGING);
    BackupRestoreActivity main = app.signIn("My Phone");
    main.startActivity(new Intent(main, SetAsDefSMSActivity.class));
    SetAsDefSMSActivity set = app.host.waitFor(SetAsDefSMSActivity.class, 5000);
    set.findViewById(R.id.next_btn).performClick();
    // The request must name this app's own package; after the switch the app is expected to have
    // saved the previous holder under default_sms_app.
    roleDialog(app, set, app.host.app.getPackageName());
    assertEquals(MESSAGING, AppPreferences.getString(main, "default_sms_app"));
    // The main screen, back on top, asks for the role to be given back.
    RevertToPreDefSMSActivity revert = app.host.waitFor(RevertToPreDefSMSActivity.class, 5000);

    deliver(pdu("+15550001", "Hello there", null));
    deliver(pdu("+15550002", "Second one", null));
    // Both delivered messages must be stored unread, so exactly 2 inbox rows match read=0.
    assertEquals(2, count(Telephony.Sms.Inbox.CONTENT_URI, "read=0"));
    assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "address='+15550001' AND body='Hello there'"));
    NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification 200 must be posted after delivery, and the last assertion of the test expects
    // it gone once the role is given back.
    assertNotNull(shadowOf(nm).getNotification(200));

    // The reply names its recipient through the sms: URI and carries the text in EXTRA_TEXT, the
    // form a respond-via-message request takes.
    Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("sms:+15550001"))
        .setClass(main, HeadlessSmsSendService.class).putExtra(Intent.EXTRA_TEXT, "Call you later");
    main.startService(reply);
    // The test polls for up to 5000 ms instead of asserting at once, so the service may write the
    // Sent row after startService returns.
    app.host.runUntil(() -> count(Telephony.Sms.Sent.CONTENT_URI, "body='Call you later'") == 1, 5000);
    assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "address='+15550001' AND body='Call you later'"));
    // Checks that the text really went through SmsManager to the number taken from the URI, not
    // only that a row was written.
    assertEquals("+15550001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

    revert.onBackPressed();
    app.host.step();
    // Back is pressed but the revert screen stays on top, so it cannot be dismissed without giving
    // the role back.
    assertTrue(app.host.top() instanceof RevertToPreDefSMSActivity);
    revert.findViewById(R.id.next_btn).performClick();
    // This time the request must name the messaging package saved earlier.
    roleDialog(app, revert, MESSAGING);
    app.host.waitFor(BackupRestoreActivity.class, 5000);
    // Once the role is back, the saved previous default is cleared, the platform default is the
    // messaging app again and the notification is cancelled.
    assertNull(AppPreferences.getString(main, "default_sms_app"));
    assertEquals(MESSAGING, Telephony.Sms.getDefaultSmsPackage(main));
    assertNull(shadowOf(nm).getNotification(200));
  }

  @Test
  public void aMessageInTwoPartsIsKeptAsOneMessage() throws Exception {
    // The two headers differ only in their last byte (1, then 2); both parts come in one broadcast
    // and must end up as a single inbox row with the texts joined in that order.
    deliver(pdu("+15550003", "First half, ", new byte[] {0, 3, 7, 2, 1}),
        pdu("+15550003", "second half", new byte[] {0, 3, 7, 2, 2}));
    assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, null));
    assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "body='First half, second half'"));
  }

  @Test
  public void aPartThatCannotBeReadLeavesTheRestKept() throws Exception {
    // The second part is cut off after its first two bytes.
    deliver(pdu("+15550004", "Kept", null), new byte[] {0x00, 0x04});
    // The readable first part must still be stored although the second PDU cannot be parsed.
    assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "body='Kept'"));
  }

  @Test
  public void theManifestMakesTheAppEligibleForTheSmsRole() {
    PackageManager pm = app.host.app.getPackageManager();
    String me = app.host.app.getPackageName();
    // SMS_DELIVER, MMS WAP push, respond-via-message and SENDTO for smsto: are the components
    // Android looks for in a default SMS app; each query must match exactly one, and each guard
    // permission must be the system-held one.
    ResolveInfo sms = only(pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(me), 0));
    assertEquals(android.Manifest.permission.BROADCAST_SMS, sms.activityInfo.permission);
    ResolveInfo mms = only(pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setDataAndType(null, "application/vnd.wap.mms-message").setPackage(me), 0));
    assertEquals(android.Manifest.permission.BROADCAST_WAP_PUSH, mms.activityInfo.permission);
    ResolveInfo respond = only(pm.queryIntentServices(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
        Uri.parse("smsto:123")).setPackage(me), 0));
    assertEquals(android.Manifest.permission.SEND_RESPOND_VIA_MESSAGE, respond.serviceInfo.permission);
    only(pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:123")).setPackage(me), 0));
  }

  private static ResolveInfo only(java.util.List<ResolveInfo> found) {
    // The found list is the failure message, so a wrong count shows what matched.
    assertEquals(String.valueOf(found), 1, found.size());
    return found.get(0);
  }

  /** The system's role dialog: it is asked for the package, makes it the default and closes. */
  static void roleDialog(AppRule app, Activity caller, String expected) {
    app.host.step();
    // Removing the last recorded intent keeps a later call from seeing this request again.
    Intent asked = app.host.external.remove(app.host.external.size() - 1);
    assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.getAction());
    assertEquals(expected, asked.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    ShadowSms.setDefaultSmsPackage(expected);
    // Pausing and resuming the caller imitates the dialog covering it and closing, so its resume
    // code runs with the new default already set.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    app.host.step();
  }

  private void deliver(byte[]... pdus) {
    Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        .setClass(app.host.app, SMSReceiver.class)
        .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
    app.host.app.sendBroadcast(intent);
    app.host.step();
  }

  private int count(Uri uri, String where) {
    try (Cursor c = app.host.app.getContentResolver().query(uri, null, where, null, null)) {
      return c.getCount();
    }
  }

  /** A GSM SMS-DELIVER PDU (no SMSC, international originator, 7-bit text, optional user data header). */
  static byte[] pdu(String from, String text, byte[] header) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An SMSC address length of 0 means no service centre address, so the next byte is the first
    // octet of the SMS-DELIVER.
    out.write(0x00);
    // 0x04 marks that no more messages are waiting; adding 0x40 sets the flag saying the user data
    // begins with a header, used only when one is given.
    out.write(header == null ? 0x04 : 0x44);
    String digits = from.substring(1);
    // The address length counts digits, not bytes, and leaves out the plus sign.
    out.write(digits.length());
    out.write(0x91);
    // Digits are written as swapped pairs with F filling an odd count; for +15550001 the pairs 15
    // 55 00 01 become bytes 0x51 0x55 0x00 0x10.
    String padded = digits.length() % 2 == 0 ? digits : digits + "F";
    for (int i = 0; i < padded.length(); i += 2) {
      out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
    }
    // Protocol identifier 0 and data coding scheme 0, the GSM 7-bit default alphabet that the
    // packing below produces.
    out.write(0x00);
    out.write(0x00);
    // The seven-byte service centre time stamp, fixed so every PDU built here carries the same
    // one.
    byte[] scts = {0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00};
    out.write(scts, 0, scts.length);
    // The packed text, with the header when given, is appended unchanged as the user data part
    // that ends the PDU.
    byte[] ud = GsmAlphabet.stringToGsm7BitPackedWithHeader(text, header);
    out.write(ud, 0, ud.length);
    return out.toByteArray();
  }
}
