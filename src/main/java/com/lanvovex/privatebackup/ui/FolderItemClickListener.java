package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvovex.privatebackup.R;

import java.io.File;

/**
 * Handles taps in the folder list. Row 0 is the "up" entry, matching how FileListAdapter draws row
 * 0; every other row opens the folder whose path is in its ItemInfo.path.
 */
class FolderItemClickListener implements AdapterView.OnItemClickListener{

	final ListFolderActivity activity;
	
	FolderItemClickListener(ListFolderActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		
		// The root directory is checked again on every tap. If it can't be set up, a toast is
		// shown and the activity is asked to finish.
		if (!activity.initRootDir()) {
			Toast.makeText(activity.getApplicationContext(),
					R.string.sdcard_unavailable_dialog_title,
					Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}
		// Row 0 always means go up one level, whatever its ItemInfo holds.
		if (position == 0)
			activity.navigateUp();
		else {
			File file = new File(((ItemInfo) activity.items.get(position)).path);
			if (file != null && file.isDirectory()) {
				// Folders that can't be read show a toast and are not entered.
				if (file.canRead()) {
					// The list jumps back to the top only when navigateTo reports success.
					if (activity.navigateTo(file))
						activity.listView.setSelectionAfterHeaderView();
				} else {
					Toast.makeText(activity,
							activity.getString(R.string.cannot_access),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	
	
	}

}
