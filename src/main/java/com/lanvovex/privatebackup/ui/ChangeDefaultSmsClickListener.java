/*
 * Handles a click in the revert activity by asking the system to change the default SMS app,
 * passing as the package extra the name stored in preferences under default_sms_app.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;

class ChangeDefaultSmsClickListener implements View.OnClickListener {
    final RevertToPreDefSMSActivity activity;

    ChangeDefaultSmsClickListener(RevertToPreDefSMSActivity revertActivity)
    {
        activity = revertActivity;
    }

    public final void onClick(View view)
    {
        Intent i = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
        i.putExtra("package", AppPreferences.getString(activity.getApplicationContext(), "default_sms_app"));
        activity.startActivity(i);
    }
}
