/*
 * Handles the device search run from the name-device screen: with no existing devices it creates
 * one, otherwise it posts what 1003 with the response, and on a nonzero return code what 1002.
 */
package com.lanvovex.privatebackup.ui;

import com.pelsavio.neutron.callback.StatusCallback;
import com.pelsavio.neutron.response.SearchResponse;

class NameDeviceRegisterCallback  extends StatusCallback{

	final NameDeviceActivity activity;
	
	NameDeviceRegisterCallback(NameDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStatusReceived(SearchResponse task) {
		if (task.returnCode == 0) {
			if (task.nodes.isEmpty())
				activity.createDevice();
			else
				activity.handler.sendMessage(activity.handler.obtainMessage(1003, task));
		} else
			activity.handler.sendMessage(activity.handler.obtainMessage(1002, task));
	}

}
