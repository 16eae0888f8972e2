/*
 * Asks the user to re-enter the account password, showing the stored account name. The host
 * activity must implement UiListener, which onAttach checks, and setPendingRequest must be called
 * before OK is tapped, since PasswordConfirmClickListener reads pendingRequest and resultListener
 * from this fragment. OK's handler is attached only once the dialog is shown, through
 * PasswordDialogShowListener.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;

public class PasswordDialogFragment extends android.support.v4.app.DialogFragment {

	EditText passwordInput;
	TextView errorView;
	FileEntry pendingRequest;
	private TextView emailView;
	private TextView descView;
	UiListener resultListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			resultListener = (UiListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a wrongly hosted dialog fails on
			// attach instead of at confirm.
			throw new ClassCastException(activity.toString() + " must implement UiListener");
		}
	}

	void setPendingRequest(FileEntry fileEntry) {
		this.pendingRequest = fileEntry;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View passwordView = inflater.inflate(R.layout.provide_password_layout, null);
	    descView = (TextView) passwordView.findViewById(R.id.provide_password_desc_textview);
	    emailView = (TextView) passwordView.findViewById(R.id.provide_password_email_textview);
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	descView.setTextColor(Color.WHITE);
	    	emailView.setTextColor(Color.WHITE);
	    }
	    
	    passwordInput = (EditText) passwordView.findViewById(R.id.provide_password);
	    errorView = (TextView) passwordView.findViewById(R.id.provide_password_error);
	    emailView.setText(AppPreferences.getAccount(getActivity()));
	    
	    // OK gets a null listener here, and its real listener is set after the dialog shows, so a
	    // wrong password does not close the dialog.
	    builder.setTitle(R.string.provide_password_dialog_title)
	           .setView(passwordView)
	           .setPositiveButton(R.string.ok, null)
	           .setNegativeButton(R.string.cancel, null);

	    AlertDialog dialog = builder.create();
	    // Asks for the soft keyboard to be visible when the dialog opens.
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    dialog.setOnShowListener(new PasswordDialogShowListener(this, dialog));
	    return dialog;
	}

}
