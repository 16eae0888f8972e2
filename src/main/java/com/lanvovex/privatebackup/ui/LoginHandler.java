package com.lanvovex.privatebackup.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class LoginHandler extends Handler{
	
	private final WeakReference activityRef;

	LoginHandler(LoginActivity activity){
		activityRef = new WeakReference(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		LoginActivity activity = (LoginActivity)activityRef.get();
		// A reply that comes after the activity is gone is dropped.
		if (activity != null)
			activity.handleMessage(msg);
	}
	
}
