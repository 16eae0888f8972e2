/*
 * Body of CameraUploader's worker thread. It first resumes the first saved MISC transfer, if there
 * is one, then loops until stopped. Each pass scans and uploads when a rescan is flagged,
 * otherwise it idles; on exit it runs stopWork and clears the owner's thread field.
 */
package com.pelsavio.neutron.scheduler;

import java.util.ArrayList;

final class UploadRunnable implements Runnable {
	final CameraUploader owner;

	UploadRunnable(CameraUploader uploader) {
		owner = uploader;
	}

	public void run() {
		
		ArrayList tasklist = owner.binder.loadTasks(TaskType.MISC);		
		if (!tasklist.isEmpty()) {
			owner.retrying = true;
			owner.currentPath = ((Task)tasklist.get(0)).getTransfer().getSource();
			owner.currentName = owner.currentPath.substring(owner.currentPath.lastIndexOf("/") + 1);
			if (owner.messageCallback != null && owner.currentName.length() > 0) {
				owner.messageCallback.onMessage(owner.currentName, owner.currentPath);
			}
			while (!owner.stopped && owner.retrying) {
				owner.binder.resumeTask((Task)tasklist.get(0),owner.resultCallback, owner.progressListener);
				owner.waitForSignal(false);
				// Null arguments keep success out of both databases. A code that clears retrying
				// also ends this loop, since only resumes happen here.
				if (owner.stopped || owner.tryUpload(null, null, null)) {
					break;
				}
			}
		}
		do {
			if (owner.stopped) {
				break;
			}

			if (owner.rescanNeeded) {
				owner.openCursors();
				owner.uploadPending();
			} else {
				owner.waitForSignal(true);
			}
		} while (true);

		owner.stopWork();
		owner.thread = null;
	}
}
