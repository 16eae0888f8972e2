/*
 * Reports a checked folder row to the adapter's handler as a message whose what is the row
 * position; unchecking sends nothing.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.CompoundButton;

class FileCheckChangeListener implements CompoundButton.OnCheckedChangeListener{
	
	final FileListAdapter adapter;
	final int position;
	
	FileCheckChangeListener(FileListAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			adapter.handler.sendMessage(adapter.handler.obtainMessage(position));

	}

}
