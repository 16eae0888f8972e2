/*
 * Holds the views of one selectable row: its layout, icon, name text, number text and check box.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class SelectItemViewHolder {

    LinearLayout selectedLayout;
    ImageView icon;
    TextView nameView;
    TextView numberView;
    CheckBox checkBox;

}
