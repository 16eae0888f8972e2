/*
 * Caches the five child views of one progress row, so a recycled row needs no findViewById calls.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.ImageView;
import android.widget.TextView;

class ProgressViewHolder {
    ImageView progressImage;
    ImageView statusImage;
    ImageView iconImage;
    TextView itemText;
    TextView countText;
}
