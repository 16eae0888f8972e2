package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Validates the password when its field loses focus.
 */
class LoginSecondFieldFocusListener implements View.OnFocusChangeListener{
	
	final LoginActivity activity;
	
	LoginSecondFieldFocusListener(LoginActivity activity){
		this.activity = activity;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus)
			activity.validatePassword();

	}

}
