/*
 * Holds a row's child views so a reused row skips findViewById lookups.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class FileListViewHolder {
	ImageView icon;
	TextView name;
	CheckBox checkBox;
}
