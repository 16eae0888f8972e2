/*
 * Toggles a row's checkbox on tap, copies the new state into that row's ItemChecked entry, and
 * enables the delete button only while at least one row is checked.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.lanvovex.privatebackup.R;

import java.util.HashMap;

class DeleteItemClickListener implements AdapterView.OnItemClickListener{

	final ReadyToDeleteActivity activity;
	
	DeleteItemClickListener(ReadyToDeleteActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox box = (CheckBox) view.findViewById(R.id.cb_type);
		box.setChecked(!box.isChecked());
		SimpleAdapter adapter = activity.adapter;
		((HashMap<String, Object>) adapter.getItem(position)).put("ItemChecked", box.isChecked());
		adapter.notifyDataSetChanged();
		// The button is disabled first and re-enabled at the first checked row found, so
		// unchecking the last row leaves it off; e.g. rows [false, true, false] enable it at row 1
		// and the scan stops.
		activity.deleteButton.setEnabled(false);
		int count = adapter.getCount();
		for (int ix = 0; ix < count; ix++) {
			boolean checked = (Boolean) ((HashMap<String, Object>) adapter.getItem(ix)).get("ItemChecked");
			if (checked) {
				activity.deleteButton.setEnabled(true);
				break;
			}
		}
	}

}
