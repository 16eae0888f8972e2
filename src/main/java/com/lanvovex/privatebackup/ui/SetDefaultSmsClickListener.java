/*
 * Click handler that opens the system prompt asking the user to make this app the default SMS app.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.view.View;

class SetDefaultSmsClickListener implements View.OnClickListener {
	final SetAsDefSMSActivity activity;

	SetDefaultSmsClickListener(SetAsDefSMSActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
		// The package extra names the app the prompt offers, here this application's own package.
		intent.putExtra("package", activity.getApplicationContext().getPackageName());
		activity.startActivity(intent);
	}
}
