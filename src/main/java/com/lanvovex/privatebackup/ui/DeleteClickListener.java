/*
 * Asks for confirmation before deleting backups: a tap shows a dialog whose Delete button hands
 * off to DeleteConfirmListener, which reads the checked rows from this listener's activity, while
 * Cancel just closes the dialog.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.view.View;

import com.lanvovex.privatebackup.R;

class DeleteClickListener implements View.OnClickListener{

	final ReadyToDeleteActivity activity;
	
	DeleteClickListener(ReadyToDeleteActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
        AlertDialog.Builder delete = new AlertDialog.Builder(activity);
        delete.setTitle(activity.getString(R.string.delete_backup));
        delete.setMessage(activity.getString(R.string.are_you_sure));
        delete.setPositiveButton(R.string.delete, new DeleteConfirmListener(this));
        delete.setNegativeButton(R.string.cancel, null);
        delete.show();
		
	}

}
