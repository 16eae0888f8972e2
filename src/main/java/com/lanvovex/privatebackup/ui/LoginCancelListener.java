/*
 * When the progress dialog is cancelled, cancels the running service request if one was started; a
 * requestId of 0 means none was.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class LoginCancelListener implements DialogInterface.OnCancelListener{
	
	final LoginActivity activity;
	
	LoginCancelListener(LoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.requestId != 0)
			activity.neutronService.cancelTask(activity.requestId);

	}

}
