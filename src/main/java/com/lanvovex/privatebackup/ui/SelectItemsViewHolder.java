/*
 * Holds references to one row's views: its layout, its ClippingImageView icon, its name and number
 * texts, and its check box.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovex.privatebackup.util.ClippingImageView;

class SelectItemsViewHolder {
    LinearLayout selectedLayout;
    ClippingImageView iconView;
    TextView nameText;
    TextView numberText;
    CheckBox checkBox;
}
