/*
 * Rejects invalid device names as they are typed by putting back the last valid text and moving
 * the cursor back to where the bad edit began.
 */
package com.lanvovex.privatebackup.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.lanvovex.privatebackup.R;

class NameInputWatcher implements TextWatcher{
	
	final NameDeviceActivity activity;
	private String namePattern;
	private int cursorPosition;
	private boolean pendingRestore;
	
	NameInputWatcher(NameDeviceActivity activity) {
		this.activity = activity;
		// Matches names containing none of the listed characters, so an empty name passes here.
		namePattern = "[^/\\\\<>@#$%^&*\"():?]*";
		cursorPosition = 0;
		pendingRestore = false;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String value = s.toString();
		if (value.length() > 100 || !value.matches(namePattern)) {
			// setText calls afterTextChanged again with the last valid name; pendingRestore then
			// restores the cursor and stops onTextChanged from overwriting the saved position.
			pendingRestore = true;
			activity.nameEditBox.setText(activity.initialName);
			activity.showToast(value.length() > 100 ? R.string.name_length_limitation : R.string.name_invalid, Toast.LENGTH_SHORT);
		} else {
			if ( pendingRestore ) {
				activity.nameEditBox.setSelection(cursorPosition);
				pendingRestore = false;
			}
			activity.initialName = value;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if ( ! pendingRestore )
			cursorPosition = start;
	}
	
}
