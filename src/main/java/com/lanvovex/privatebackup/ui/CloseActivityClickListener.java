/*
 * Click handler that ends the activity it holds by calling finish() each time its view is clicked.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

class CloseActivityClickListener implements View.OnClickListener {
	final SetAsDefSMSActivity activity;

	CloseActivityClickListener(SetAsDefSMSActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
