/*
 * Supplies the section header rows for the failed-result list. Each header is a TextView that
 * shows the section caption; a given convertView is reused, and otherwise the header layout is
 * inflated.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

class FailedResultHeaderAdapter extends SectionedAdapter {

	final FailedResultActivity activity;

	FailedResultHeaderAdapter(FailedResultActivity activity) {
		this.activity = activity;
	}

	@Override
	protected View createHeaderView(String caption, int index, View convertView, ViewGroup parent) {
		TextView result = (TextView) convertView;

		if (convertView == null) {
			result = (TextView) activity.getLayoutInflater().inflate(R.layout.result_failed_header_layout, null);
		}

		result.setText(caption);

		return (result);
	}

}
