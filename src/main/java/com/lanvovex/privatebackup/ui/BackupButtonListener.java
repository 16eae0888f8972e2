/*
 * Click handler for the backup button: when the stored last backup time is zero or below it shows
 * a warning dialog tagged first_time_tip, otherwise it asks the fragment's UiListener to start a
 * backup.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;

class BackupButtonListener implements View.OnClickListener {

    final BackupFragment fragment;
    
    BackupButtonListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if(AppPreferences.getLong(fragment.getActivity(),
                "last_backup_time") <= 0) {
            ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(ErrorDialogFragment.NO2G_WARNNING);
            newFragment.show(fragment.getFragmentManager(), "first_time_tip");
        } else {
            fragment.uiListener.onBackupRequested();
        }
    }

}
