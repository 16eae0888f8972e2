/*
 * Checks the typed device name and starts the device search that leads to creating the device.
 */
package com.lanvovex.privatebackup.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvovex.privatebackup.R;

class NameDeviceSaveClickListener implements View.OnClickListener{
	
	final NameDeviceActivity activity;
	
	NameDeviceSaveClickListener(NameDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// The trimmed name is stored on the activity before the check, so a blank entry is
		// rejected as empty and later steps read the trimmed value.
		activity.deviceName = activity.nameEditBox.getText().toString().trim();
		if ( TextUtils.isEmpty(activity.deviceName) ) {
			activity.showToast(R.string.device_name_is_empty, Toast.LENGTH_SHORT);
			return;
		}
		// Until the service is bound the tap does nothing.
		if (activity.service == null)
			return;
		activity.showProgress();
		activity.fetchDevices();
	}

}
