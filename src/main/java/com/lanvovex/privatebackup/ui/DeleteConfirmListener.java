/*
 * Turns the confirmation into a delete run by collecting the data types of the checked rows and
 * starting the first delete.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.lanvovex.privatebackup.b.DataType;

import java.util.HashMap;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
	
	final DeleteClickListener parent;
	
	DeleteConfirmListener(DeleteClickListener parent){
		this.parent = parent;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
        SimpleAdapter adapter = parent.activity.adapter;
        int count = adapter.getCount();
        // The queue is cleared first so entries from an earlier run are not deleted again; it is
        // rebuilt in row order from rows whose ItemChecked is true.
        parent.activity.deleteQueue.clear();
        for (int ix = 0; ix < count; ix++) {
        	HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(ix);
        	if ((Boolean) item.get("ItemChecked"))
        		parent.activity.deleteQueue.add((DataType) item.get("ItemType"));
        }
        parent.activity.showProgress();
        parent.activity.deleteNext();
	}

}
