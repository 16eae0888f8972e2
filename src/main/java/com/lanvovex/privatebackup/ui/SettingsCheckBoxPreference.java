/*
 * Check-box preference whose title, after the standard binding, is set to wrap over several lines
 * with no ellipsis instead of being cut to one line.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SettingsCheckBoxPreference extends CheckBoxPreference {

	public SettingsCheckBoxPreference(Context context) {
		super(context);
	}

	public SettingsCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Runs after super, so these settings override the ones the base binding applied.
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setSingleLine(false);
		titleView.setEllipsize(null);
	}
}
