/*
 * Click handler for the schedule button: opens ScheduledSettingsActivity by explicit class, using
 * the fragment's activity as context and starting it through the fragment.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.view.View;

class ScheduleButtonListener implements View.OnClickListener {

    final BackupFragment fragment;
    
    ScheduleButtonListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(fragment.getActivity(), ScheduledSettingsActivity.class);
        fragment.startActivity(settingsIntent);
    }

}
