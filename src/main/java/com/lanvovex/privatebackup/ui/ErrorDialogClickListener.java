/*
 * Forwards a button press to the owning fragment's callback, tagged with its dialog type, and does
 * nothing when no callback is attached.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {

	final ErrorDialogFragment owner;

	ErrorDialogClickListener(ErrorDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (owner.callback != null) {
			owner.callback.onErrorDialogAction(owner.dialogType, which);
		}
	}

}
