package com.lanvovex.privatebackup.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds the activity weakly, so queued messages don't keep it alive.
 */
class NameDeviceHandler extends Handler {
	
	private final WeakReference activityRef;
	
	NameDeviceHandler(NameDeviceActivity activity) {
		activityRef = new WeakReference(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		NameDeviceActivity activity = (NameDeviceActivity)activityRef.get();
		// A reply that comes after the activity is gone is dropped.
		if (activity != null)
			activity.handleMessage(msg);
	}
	
		
}
