package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * This class extends preference item and override the on bind function to
 * prevent from the preference to be truncated
 *
 */
public class SettingsPreferenceItem extends Preference {

	public SettingsPreferenceItem(Context context) {
		super(context);
	}

	public SettingsPreferenceItem(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Applied after super.onBindView on every bind, so recycled rows also get a wrapping title
		// with no ellipsis.
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setSingleLine(false);
		titleView.setEllipsize(null);
	}
}
