/*
 * Draws the folder list rows, reusing row views through a FileListViewHolder kept in each view's
 * tag. Row 0 is drawn as a back entry with a hidden checkbox; every other row shows a folder icon
 * and a checkbox bound to that item's checked flag. Checking a box sends the row position to the
 * handler given to the constructor, through a FileCheckChangeListener.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<ItemInfo>{

	private LayoutInflater inflater;
	Handler handler;
	
	public FileListAdapter(Context context, List<ItemInfo> objects, ListView listView, Handler handler) {
		// Resource id 0 is passed because getView inflates adapter_file_list itself and never
		// calls the superclass's getView.
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
		this.handler = handler;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileListViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_file_list, null);
			viewHolder = new FileListViewHolder();
			viewHolder.icon  = (ImageView) convertView.findViewById(R.id.item_image);
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_name);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (FileListViewHolder) convertView.getTag();

		ItemInfo fileInfo = getItem(position);
		if (position == 0) {
			viewHolder.icon.setImageResource(R.drawable.ico_back);
			viewHolder.name.setText(fileInfo.name);
			// INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		}
		else {
			viewHolder.icon.setImageResource(R.drawable.folder);
			viewHolder.name.setText(fileInfo.name);
			// The checkbox state comes from ItemInfo.checked. The old listener is removed first,
			// so setting it does not report the row this view showed before.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(fileInfo.checked);
			viewHolder.checkBox.setOnCheckedChangeListener(new FileCheckChangeListener(this, position));
			// Visibility is set again because a reused view may come from row 0, where it was
			// hidden.
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
