/*
 * Implemented by the host activity to receive the dialog type and the pressed button.
 */
package com.lanvovex.privatebackup.ui;

public interface ErrorDialogListener {
	
	public void onErrorDialogAction(final int dialogType, final int action);

}
