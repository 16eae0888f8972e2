/*
 * Covers signing in: naming the phone, skipping sign-in on the next launch, a second phone on the
 * same account, a wrong password and rejected email input. AppRule supplies the account, the
 * storage folder and helpers such as signIn() and type(). Each test drives LoginActivity by typing
 * into its fields and clicking ok.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.LoginActivity;
import com.lanvovex.privatebackup.ui.NameDeviceActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DeviceUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Rule public AppRule app = new AppRule();

  @Test
  public void signInNamesThePhoneAndTheNextLaunchGoesStraightToTheMainScreen() {
    BackupRestoreActivity main = app.signIn("My Phone");
    String uuid = DeviceUtil.getUuid(main);
    // Signing in creates a profile folder named from the device uuid and the chosen name, and
    // stores the name, account and password.
    assertTrue(new File(app.storage, AppRule.EMAIL + "/profiles/Android_" + uuid + "_My Phone").isDirectory());
    assertEquals("My Phone", AppPreferences.getString(main, "device_name"));
    assertEquals(AppRule.EMAIL, AppPreferences.getAccount(main));
    assertEquals(AppRule.PASSWORD, AppPreferences.getPassword(main));
    assertTrue(app.host.screen().contains("Backup"));

    main.finish();
    app.host.run(500);
    // With the account still stored, the relaunch must reach the main screen without the login
    // screen.
    app.host.launch();
    app.host.waitFor(BackupRestoreActivity.class, 15000);
  }

  @Test
  public void aSecondPhoneSigningInToTheSameAccountIsAskedForAName() {
    app.signIn("First");
    app.host.top().finish();
    app.host.run(500);
    // After the reset, key_uuid is set to a fixed value, so this launch carries a uuid chosen by
    // the test instead of the one from the first sign-in.
    AppPreferences.resetPreferences(app.host.app);
    AppPreferences.putString(app.host.app, "key_uuid", "0123456789abcdef0123456789abcdef");
    app.host.launch();
    LoginActivity login = app.host.waitFor(LoginActivity.class, 15000);
    app.type(login, R.id.password, AppRule.PASSWORD);
    login.findViewById(R.id.ok).performClick();
    // The naming screen, awaited for up to 20000, is where the password alone leads for this uuid.
    app.host.waitFor(NameDeviceActivity.class, 20000);
  }

  @Test
  public void aWrongPasswordIsRefusedAndTheRefusalKeepsItsTextWhenTheScreenIsRecreated() {
    app.host.launch();
    LoginActivity login = app.host.waitFor(LoginActivity.class, 15000);
    app.type(login, R.id.username, AppRule.EMAIL);
    app.type(login, R.id.password, "wrong");
    login.findViewById(R.id.ok).performClick();
    // The refusal appears as a fragment tagged signin_fail, while the login screen stays on top.
    assertTrue(app.host.runUntil(() -> login.getSupportFragmentManager().findFragmentByTag("signin_fail") != null, 20000));
    assertTrue(app.host.top() instanceof LoginActivity);
    Bundle saved = new Bundle();
    InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(login, saved);
    // The system brings the screen back from its saved state, as after a rotation.
    Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup(saved);
    // A new activity is built from the saved bundle, and the dialog it brings back must carry the
    // same refusal text.
    assertEquals(login.getString(R.string.unable_sign_dialog_desc),
        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
  }

  @Test
  public void anEmptyOrMalformedEmailIsNotSent() {
    app.host.launch();
    LoginActivity login = app.host.waitFor(LoginActivity.class, 15000);
    app.type(login, R.id.password, AppRule.PASSWORD);
    login.findViewById(R.id.ok).performClick();
    TextView error = login.findViewById(R.id.err_user_account);
    // With the email left empty, the error view under the field becomes visible and shows
    // field_required.
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals(login.getString(R.string.field_required), error.getText().toString());
    app.type(login, R.id.username, "not-an-email");
    login.findViewById(R.id.ok).performClick();
    assertEquals(login.getString(R.string.Incorrect_email_format), error.getText().toString());
    // Still being on login after 300 shows that the malformed email started no sign-in.
    app.host.run(300);
    assertTrue(app.host.top() instanceof LoginActivity);
  }
}
