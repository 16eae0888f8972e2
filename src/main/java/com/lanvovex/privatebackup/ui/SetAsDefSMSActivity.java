/*
 * Screen that asks the user to make this app the default SMS app, with cancel and next buttons
 * whose listeners act on this activity. onCreate records which package was the default at that
 * moment. Each onResume checks whether this app has become the default. If it has, the recorded
 * package is saved under "default_sms_app", RESULT_OK is set and the activity finishes.
 */
package com.lanvovex.privatebackup.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.Button;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;

/**
 * This activity asks the user to set this app as the default SMS app
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SetAsDefSMSActivity extends Activity {
    private Button cancelButton = null;
    private Button nextButton = null;
    private TextView infoView = null;
    private String defaultSmsPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_default_sms_app);

        // update default request
        infoView = (TextView) findViewById(R.id.main_info);
        infoView.setText(String.format(getString(R.string.set_as_default_sms_app), getString(R.string.app_name)));

        // Exit button
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new CloseActivityClickListener(this));

        // 'Next' button
        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new SetDefaultSmsClickListener(this));

        // Captured once, before the user can change anything, so it still names the earlier
        // default when onResume later finds this app as the default.
        defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getApplicationContext();
        // Checked on every resume, including the first one. If this app is already the default,
        // the screen finishes at once and saves its own package name.
        if (ctx.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(ctx))) {

            // Remember the previous default SMS app in the preferences
            AppPreferences.putString(getApplicationContext(), "default_sms_app", defaultSmsPackage);

            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
