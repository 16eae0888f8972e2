/*
 * Builds an alert dialog for one of several error or notice types, chosen by an integer kept in
 * the fragment arguments. newInstance stores the type, onAttach captures the host activity as the
 * listener if it implements ErrorDialogListener, and onCreateDialog reads the type back and fills
 * title, message and button from string resources. Only the last notice type wires its button to
 * ErrorDialogClickListener, which reports the press through the captured callback; every other
 * type's button only dismisses the dialog.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import com.lanvovex.privatebackup.R;

public class ErrorDialogFragment extends android.support.v4.app.DialogFragment {


    public final static int DUPLICATED_DEVICE_NAME_DIALOG = 2;
    public final static int CANNOT_SIGN_DIALOG = 3;
    public final static int CANNOT_CONTACT_SERVER_DIALOG = 4;
    public final static int INTERNET_ERROR_DIALOG = 5;
    public final static int GENERIC_ERROR_DIALOG = 6;
    public final static int NOT_CLS_ACCOUNT_DIALOG = 7;
    public final static int SSL_ERROR = 8;
    public final static int NO2G_WARNNING = 9;
    
    /**
     * Set in onCreateDialog from the arguments; ErrorDialogClickListener reads it to tell the
     * callback which dialog was answered.
     */
    int dialogType;
    
    /**
     * Stays null when the activity does not implement ErrorDialogListener, and clicks are then not
     * reported.
     */
    ErrorDialogListener callback;

	private String detailText = "";


    /**
     * Use this factory rather than the bare constructor, because onCreateDialog reads the type
     * from the arguments set here.
     */
    public static ErrorDialogFragment newInstance(int type) {
    	ErrorDialogFragment result = new ErrorDialogFragment();
    	Bundle args = new Bundle();
    	args.putInt("dialogType", type);
    	result.setArguments(args);
    	
    	return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is ignored and leaves callback null, which the click listener checks
        // before calling it.
        try {
            callback = (ErrorDialogListener)activity;
        } catch(ClassCastException e) {
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Read from the arguments, which the system keeps when it recreates this fragment.
        dialogType = getArguments().getInt("dialogType");
        
        switch(dialogType) {
        case DUPLICATED_DEVICE_NAME_DIALOG:
            builder.setTitle(R.string.duplicated_device_name_dialog_title)
                   .setMessage(R.string.duplicated_device_name_dialog_desc)
                   .setPositiveButton(R.string.ok,null);
            break;
        case CANNOT_SIGN_DIALOG:
            builder.setTitle(R.string.unable_sign_dialog_title)
                   .setMessage(R.string.unable_sign_dialog_desc)
                   .setPositiveButton(R.string.ok,null);
            break;
        case CANNOT_CONTACT_SERVER_DIALOG:
            builder.setTitle(R.string.can_not_server_desc)
                    .setMessage(R.string.unable_contact_server_dialog_desc)
                    .setPositiveButton(R.string.ok,null);
            break;
        case INTERNET_ERROR_DIALOG:
            builder.setTitle(R.string.can_not_server_desc)
                   .setMessage(R.string.internet_error_dialog_desc)
                   .setPositiveButton(R.string.ok,null);
            break;
        case GENERIC_ERROR_DIALOG:
        	// The detail text fills the format placeholder, and the result is parsed as HTML so
        	// markup in the string resource is rendered.
        	String msg1 = String.format(getString(R.string.generic_error_dialog_desc), detailText);
            builder.setTitle(R.string.generic_error_dialog_title)
                   .setMessage(Html.fromHtml(msg1))
                   .setPositiveButton(R.string.ok,null);
            break;
        case NOT_CLS_ACCOUNT_DIALOG:
        	builder.setTitle(R.string.unsopprted_account_dialog_title)
            		.setMessage(R.string.unsopprted_account_dialog_desc)
            		.setPositiveButton(R.string.ok,null);
            		break;
        case SSL_ERROR:
            builder.setTitle(R.string.generic_error_dialog_title)
                   .setMessage(R.string.ssl_error)
                   .setPositiveButton(R.string.ok,null);
            break;
        case NO2G_WARNNING:
        	builder.setTitle(R.string.usage_notification_dialog_title)
        	.setMessage(R.string.first_backup_tip)
        	.setPositiveButton(R.string.ok,new ErrorDialogClickListener(this));
        	
        
        }
        return builder.create();
    }

}
