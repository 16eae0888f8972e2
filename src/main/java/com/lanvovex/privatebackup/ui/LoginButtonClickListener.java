/*
 * Starts sign-in when the OK button is tapped, after both fields pass validation.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.R;

class LoginButtonClickListener implements View.OnClickListener{

	final LoginActivity activity;

	LoginButtonClickListener(LoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			activity.validateUsername();
			activity.validatePassword();
			// The validators report failure by showing their error views, so visibility is the
			// check; both run first so both errors can show at once.
			if (activity.usernameError.getVisibility() == View.VISIBLE ||
					activity.passwordError.getVisibility() == View.VISIBLE)
				return;
			
			// email is taken from the username field and userKey from the password field.
			activity.email = activity.usernameField.getText().toString();
			activity.userKey = activity.passwordField.getText().toString();
			activity.showProgress();
			activity.signIn(activity.email, activity.userKey);
			break;
		}
		
	}

}
