/*
 * Pairs a cloud layer's ClipDrawable with its cumulative level.
 */
package com.lanvovex.privatebackup.ui;

import android.graphics.drawable.ClipDrawable;

class CloudLayer {
    public ClipDrawable drawable;
    public int level;
}
