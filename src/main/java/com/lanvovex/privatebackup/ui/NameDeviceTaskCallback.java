/*
 * Handles the device-creation reply: return code 0 opens the backup and restore screen, and any
 * other code is posted to the handler as what 1004.
 */
package com.lanvovex.privatebackup.ui;

import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.response.ObjectResponse;

class NameDeviceTaskCallback extends ResultCallback {

	final NameDeviceActivity activity;
	
	NameDeviceTaskCallback(NameDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onInfoReceived(ObjectResponse task) {
		if (task.returnCode == 0)
			activity.openBackupRestore();
		else
			activity.handler.sendMessage(activity.handler.obtainMessage(1004, task));
	}

}
