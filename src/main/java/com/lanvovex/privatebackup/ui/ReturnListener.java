/*
 * Dialog button listener that stops preparing by calling stopPreparing on the shared activity.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class ReturnListener implements DialogInterface.OnClickListener
{
    ReturnListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.stopPreparing();
    }
}
