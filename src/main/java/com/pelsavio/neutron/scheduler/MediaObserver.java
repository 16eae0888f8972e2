/*
 * Forwards change notices for the image or video media table to its CameraUploader, which recounts
 * that kind and flags a rescan when the count grew.
 */
package com.pelsavio.neutron.scheduler;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelsavio.neutron.util.Log2;

final class MediaObserver extends ContentObserver {
	final CameraUploader owner;
	final boolean isImages;

	MediaObserver(CameraUploader uploader, Handler handler, boolean images) {
		super(handler);
		owner = uploader;
		isImages = images;
	}

	/**
	 * The one-argument callback delegates, so both platform entry points log and recheck the same
	 * way.
	 */
	public void onChange(boolean selfChange) {
		onChange(selfChange, null);
	}

	public void onChange(boolean selfChange, Uri uri) {
		if (isImages) {
			Log2.info(CameraUploader.TAG,
					"detected change in images: " + selfChange);
		} else {
			Log2.info(CameraUploader.TAG,
					"detected change in videos: " + selfChange);
		}
		owner.checkForNewMedia(isImages);
	}
}
