package com.lanvovex.privatebackup.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelsavio.neutron.NeutronBinder;

/**
 * Keeps LoginActivity.neutronService in step with the binding to the service.
 */
class LoginServiceConnection implements ServiceConnection{
	
	final LoginActivity activity;
	
	LoginServiceConnection(LoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the object we can use to
		// interact with the service.
		
		activity.neutronService = (NeutronBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		activity.neutronService = null;

	}

}
