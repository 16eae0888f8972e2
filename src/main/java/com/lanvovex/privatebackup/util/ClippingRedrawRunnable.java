package com.lanvovex.privatebackup.util;

import java.lang.ref.WeakReference;

/**
 * A redraw runnable, which can be used to posted to a view to advance the
 * clipping.
 * Use it with WeakReference to avoid memory leaks.
 *
 */
class ClippingRedrawRunnable implements Runnable {
	
	private WeakReference<ClippingImageView> viewRef;
	
	ClippingRedrawRunnable(ClippingImageView v) {
		viewRef = new WeakReference<>(v);
	}
	
	@Override
	public void run() {
		// The view may already have been collected. The run then ends and the clip loop stops.
		ClippingImageView view = viewRef.get();
		if (view != null) {
			view.advanceClip();
		}
	}

}
