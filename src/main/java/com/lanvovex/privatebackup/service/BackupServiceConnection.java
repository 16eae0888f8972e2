/*
 * Connection callback for the cloud client binding. On connect it stores the binder on the
 * service, hands it to the task manager as the session, then runs the service's current action. On
 * disconnect it clears both the client and the connection reference.
 */
package com.lanvovex.privatebackup.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelsavio.neutron.NeutronBinder;

class BackupServiceConnection implements ServiceConnection
{
	final BackupRestoreService service;

	BackupServiceConnection(BackupRestoreService service) {
		this.service = service;
	}

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
    	// The cast throws ClassCastException if the bound service returns any other binder type.
    	this.service.cloudClient = (NeutronBinder)binder;  
    	// The session must be set before executeAction is called with the current action.
    	this.service.taskManager.setSession(this.service.cloudClient);
    	this.service.executeAction(this.service.currentAction);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    	this.service.cloudClient = null;
    	this.service.serviceConnection = null;
    }     
}
