/*
 * Caches a row's four text views so recycled rows skip repeated view lookups.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.TextView;

class ResultHelpViewHolder {
	 TextView count;
	 TextView type;
	 TextView simpleInfo;
	 TextView detailInfo;
}
