/*
 * Passes each message to the activity's selectFolder, holding the activity through a WeakReference
 * so pending messages do not keep it from being collected.
 */
package com.lanvovex.privatebackup.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class FolderHandler extends Handler {
	private final WeakReference activityRef;

	FolderHandler(ListFolderActivity activity) {
		activityRef = new WeakReference(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		((ListFolderActivity)activityRef.get()).selectFolder(msg);
	}
	
}
