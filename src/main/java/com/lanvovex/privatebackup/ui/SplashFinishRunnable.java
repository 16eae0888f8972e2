/*
 * Task that gives the splash activity's caller RESULT_OK and then finishes the splash.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;

class SplashFinishRunnable implements Runnable {
	final SplashActivity activity;

	SplashFinishRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
