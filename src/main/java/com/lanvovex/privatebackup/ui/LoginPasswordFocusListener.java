/*
 * Validates the password field when it loses focus, so its error shows before OK is tapped.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

class LoginPasswordFocusListener implements View.OnFocusChangeListener{
	
	final LoginActivity activity;
	
	LoginPasswordFocusListener(LoginActivity activity){
		this.activity = activity;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus)
			activity.validatePassword();

	}

}
