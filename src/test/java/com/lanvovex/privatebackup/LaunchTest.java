/*
 * On first launch the app shows the splash screen and then the sign-in screen, whose OK button
 * reads "Sign in"; the splash has 5 s to appear and sign-in 10 s.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.lanvovex.privatebackup.ui.LoginActivity;
import com.lanvovex.privatebackup.ui.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Rule public AppRule app = new AppRule();

  @Test
  public void firstLaunchShowsSplashThenSignIn() {
    app.host.launch();
    app.host.waitFor(SplashActivity.class, 5000);
    LoginActivity login = app.host.waitFor(LoginActivity.class, 10000);
    assertEquals("Sign in", ((Button) login.findViewById(R.id.ok)).getText().toString());
  }
}
