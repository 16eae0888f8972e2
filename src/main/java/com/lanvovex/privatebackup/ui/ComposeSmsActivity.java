/*
 * Activity subclass that adds no members, so it behaves as a plain Activity.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {

}
