/*
 * Handles the device search made after sign-in: with no devices it opens the name-device screen
 * and closes login; otherwise it posts the response to the login handler, as what 1003 when
 * devices exist and 1002 on a nonzero return code.
 */
package com.lanvovex.privatebackup.ui;

import com.pelsavio.neutron.callback.StatusCallback;
import com.pelsavio.neutron.response.SearchResponse;

class LoginAccountCallback extends StatusCallback{

	final LoginActivity activity;
	
	LoginAccountCallback(LoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStatusReceived(SearchResponse response) {
		if (response.returnCode == 0) {
			if (response.nodes.isEmpty()) {
				activity.openNameDevice();
				activity.hideProgress();
				activity.finish();
			} else
				activity.handler.sendMessage(activity.handler.obtainMessage(1003, response));
		} else
			activity.handler.sendMessage(activity.handler.obtainMessage(1002, response));
	}

}
