/*
 * Shows a help dialog listing the error codes reported for a backup or restore, each with its
 * count. The caller passes parallel integer lists of codes and counts plus an isBackup flag in the
 * arguments. onCreate turns each code into a help item with a title, short text and long text and
 * wraps the items in a ResultHelpAdapter. onCreateDialog puts that adapter into an inflated list
 * whose rows expand on tap through HelpItemClickListener.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lanvovex.privatebackup.R;

import java.util.ArrayList;
import java.util.List;

public class ResultHelpDialogFragment extends android.support.v4.app.DialogFragment {

	private ResultHelpAdapter adapter;
	private List errorItems;

	/**
	 * errorCount is read at the same index as errors, so it must be at least as long; both keys
	 * must be present, since a missing key yields null and the loop then fails.
	 */
	private void loadErrorItems() {
		errorItems = new ArrayList();
		ArrayList<Integer> errors = getArguments().getIntegerArrayList("errors");
		ArrayList<Integer> errorCount = getArguments().getIntegerArrayList("errorCount");
		
		for (int i = 0; i < errors.size(); i++) {
			ResultHelpItem item = buildErrorItem(errors.get(i).intValue());
			item.count = errorCount.get(i);
			errorItems.add(item);
		}
	}

	/**
	 * Unlisted codes fall to the unknown-error texts. Codes 22 and 52 share one entry, as do 53
	 * and 54, and codes 3 and 21 get no detail text.
	 */
	private ResultHelpItem buildErrorItem(final int errorCode) {
		ResultHelpItem item = new ResultHelpItem();
		
		switch(errorCode) {
		case 1:
			item.type 		= getString(R.string.result_failed_type_internet);
			item.simpleInfo = getString(R.string.result_failed_type_internet_simple_info);
			item.detailInfo = getString(R.string.result_failed_type_internet_detail_info);
			break;
		case 3:
			item.type 		= getString(R.string.result_failed_type_pelsavio_simple_info);
			item.simpleInfo = getString(R.string.result_failed_type_pelsavio_detail_info);
			item.detailInfo = "";
			break;
		case 20:
			item.type 		= getString(R.string.result_failed_type_storage);
			item.simpleInfo = getString(R.string.result_failed_type_storage_simple_info);
			item.detailInfo = getString(R.string.result_failed_type_storage_detail_info);
			break;
		case 22:
		case 52:
			item.type 		= getString(R.string.result_failed_type_file_not_found);
			item.simpleInfo = getString(R.string.result_failed_type_file_not_found_simple_info);
			item.detailInfo = getString(R.string.result_failed_type_file_not_found_detail_info);
			break;
		case 53:
		case 54:
			item.type 		= getString(R.string.result_failed_type_phone_space);
			item.simpleInfo = getString(R.string.result_failed_type_phone_space_simple_info);
			item.detailInfo = getString(R.string.result_failed_type_phone_space_detail_info);
			break;
		case 50:
			item.type 		= getString(R.string.result_failed_type_sdcard);
			item.simpleInfo = getString(R.string.result_failed_type_sdcard_no_available_simple_info);
			item.detailInfo = getString(R.string.result_failed_type_sdcard_no_available_detail_info);
			break;
		case 21:
		   item.type = getString(R.string.max_client_dialog_title);
           item.simpleInfo = getString(R.string.max_client_dialog_desc);
           item.detailInfo = "";
           break;
		default:
			item.type 		= getString(R.string.result_failed_type_unknown_error);
			item.simpleInfo = getString(R.string.result_failed_type_unknown_error_simple_info);
			// The detail string takes one format argument, filled here with an empty string.
			item.detailInfo = getString(R.string.result_failed_type_unknown_error_detail_info, new Object[]{""});
			break;
		}
		return item;
	}

	// =================================================
	// Life Cycles
	// =================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Items and the adapter are built once per fragment instance, before onCreateDialog, which
		// needs the adapter ready.
		loadErrorItems();
		adapter = new ResultHelpAdapter( getActivity() , errorItems);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.result_help_layout, null);
	    ListView listView = (ListView) view.findViewById( R.id.error_list );
	    listView.setAdapter( adapter );
	    // Each tap toggles the short and long text of the tapped row.
	    listView.setOnItemClickListener( new HelpItemClickListener(this) );
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	    	listView.setBackgroundColor(Color.BLACK); //Default to black color
	    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	    
	    // A missing flag reads as false and selects the restore title.
	    boolean isBackup = getArguments().getBoolean("isBackup");
	    int title = isBackup ? R.string.result_backup_help_title : R.string.result_restore_help_title;
	    builder.setTitle( getString( title ) ).setView( view );
	    return builder.create();
	    
	}

	
	
}
