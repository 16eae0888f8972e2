/*
 * Replaces the OK button's click handling once the dialog is shown, because getButton returns the
 * button only then; the new handler, not the dialog, decides when to dismiss.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class PasswordDialogShowListener implements DialogInterface.OnShowListener {
	
	final PasswordDialogFragment fragment;
	final AlertDialog dialog;
	
	PasswordDialogShowListener(PasswordDialogFragment fragment, AlertDialog dialog){
		this.fragment = fragment;
		this.dialog = dialog;
	}
	@Override
	public void onShow(DialogInterface dialog2) {
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new PasswordConfirmClickListener(this));
	}
}
