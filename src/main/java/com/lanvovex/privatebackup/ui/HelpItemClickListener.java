/*
 * Toggles the short and long explanation views inside a tapped help row, so each tap swaps which
 * of the two is shown when they start in opposite states.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

class HelpItemClickListener implements AdapterView.OnItemClickListener {

	final ResultHelpDialogFragment owner;

	HelpItemClickListener(ResultHelpDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		TextView simpleInfo = (TextView)view.findViewById( R.id.info_simple );
	    TextView detailInfo = (TextView)view.findViewById( R.id.info_detail );
	    if ( simpleInfo.getVisibility() == View.VISIBLE ) {
	        simpleInfo.setVisibility(View.GONE);
	    } else {
	        simpleInfo.setVisibility(View.VISIBLE);
	    }
	    
	    // Compared against GONE rather than VISIBLE, so an INVISIBLE detail view is hidden by the
	    // tap, not shown.
	    if ( detailInfo.getVisibility() == View.GONE) {
	    	detailInfo.setVisibility(View.VISIBLE);
	    } else {
	    	detailInfo.setVisibility(View.GONE);
	    }
	}

}
