package com.lanvovex.privatebackup.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelsavio.neutron.NeutronBinder;

/**
 * Keeps NameDeviceActivity.service in step with the binding to the service.
 */
class NameDeviceServiceConnection implements ServiceConnection{
	
	final NameDeviceActivity activity;
	
	NameDeviceServiceConnection(NameDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the object we can use to
		// interact with the service.

		activity.service = (NeutronBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		activity.service = null;

	}

}
