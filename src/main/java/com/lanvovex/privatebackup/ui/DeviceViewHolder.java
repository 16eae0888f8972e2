/*
 * Caches a device row's text views and progress bar, kept as the row's tag.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

class DeviceViewHolder {
    TextView nameText;
    TextView infoText;
    TextView timeText;
    ProgressBar progressBar;
	
}
