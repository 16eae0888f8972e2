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
		((LoginActivity)activityRef.get()).handleMessage(msg);
	}
	
}
