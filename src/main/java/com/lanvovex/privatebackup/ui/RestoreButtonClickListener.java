/*
 * Handles the restore button: for the device whose name matches the device_name preference
 * (ignoring case), it sums the entry's masks and passes the name and total to showDialog; for any
 * other device, it opens a PasswordDialogFragment carrying the entry.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;

class RestoreButtonClickListener implements View.OnClickListener {

	final CloudRestoreFragment fragment;
	
	RestoreButtonClickListener(CloudRestoreFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		FileEntry entry = fragment.deviceList.get(fragment.selectedIndex);
		if(entry.name.equalsIgnoreCase(AppPreferences.getString(fragment.getActivity(), "device_name"))) {
			int mask = 0;
			for(int filter : entry.children) {
				mask += filter;
			}
			fragment.uiListener.showDialog(entry.name, mask);
		}
		else {
			PasswordDialogFragment d = new PasswordDialogFragment();
			d.setPendingRequest(entry);
			d.show(fragment.getFragmentManager(), "provide_password");
		}
	}
}
