package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.lanvovex.privatebackup.R;

/**
 * Shows the splash for a moment, then returns RESULT_OK to LauncherActivity through
 * SplashFinishRunnable.
 */
public class SplashActivity extends Activity {
    /**
     * Time in milliseconds before the splash closes itself.
     */
    private static final long SPLASH_DELAY = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        new Handler().postDelayed(new SplashFinishRunnable(this), SPLASH_DELAY);
    }
}
