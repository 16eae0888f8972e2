/*
 * Forwards each tap of its button to ReadyToDeleteActivity.loadDevice, with no checks of its own.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

class ReadyToDeleteButtonListener implements View.OnClickListener{

	final ReadyToDeleteActivity activity;
	
	ReadyToDeleteButtonListener(ReadyToDeleteActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.loadDevice();
	}
}
