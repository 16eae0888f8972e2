/*
 * Lets the name-device dialog be cancelled with no further action; onCancel has an empty body.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class NameDeviceCancelListener implements DialogInterface.OnCancelListener{

	final NameDeviceActivity activity;
	
	NameDeviceCancelListener(NameDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {

	}

}
