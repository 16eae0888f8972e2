/*
 * Checks the typed password against the stored account password: a wrong entry shows the error and
 * clears the field, while a match reports the pending entry's name and total count to the
 * UiListener and closes the dialog.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;

class PasswordConfirmClickListener implements View.OnClickListener {
	
	final PasswordDialogShowListener showListener;
	
	PasswordConfirmClickListener(PasswordDialogShowListener showListener){
		this.showListener = showListener;
	}
	
	@Override
	public void onClick(View v) {
		String password = showListener.fragment.passwordInput.getText().toString();
		if (password == null || password.length() < 1 || ! password.equals(AppPreferences.getPassword(showListener.fragment.getActivity()) ) ) {
			showListener.fragment.errorView.setVisibility(View.VISIBLE);
			showListener.fragment.passwordInput.setText("");
		} else {
			// selectCount is the sum of the integers in children, e.g. [3, 0, 2] gives 5.
			int selectCount = 0;
			for (Integer count : showListener.fragment.pendingRequest.children)
				selectCount += count;
			showListener.fragment.resultListener.showDialog(showListener.fragment.pendingRequest.name, selectCount);
			showListener.dialog.dismiss();
		}
	}
}
