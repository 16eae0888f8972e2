/*
 * Adapts a list of SelectableItem objects for a list view, showing each as an icon, label and
 * display text. Rows are recycled through a holder kept in the view tag, and every bind sets icon,
 * enabled state and text colors anew, so a recycled row never carries over another item's look.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

import java.util.List;

public class SelectItemAdapter extends ArrayAdapter {

	private LayoutInflater inflater;
	private Context context;

	public SelectItemAdapter(Context context, List items) {
		super(context, 0, items);
		this.context = context;
		this.inflater = LayoutInflater.from (context);
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		SelectItemViewHolder holder;
		View view;
		SelectableItem item = (SelectableItem) getItem (position);
		// A null item yields a null row view instead of an inflated one.
		if (item == null) {
			return null;
		} else {
            if (convertView == null) {
                view = inflater.inflate(R.layout.select_items, null);
                holder = new SelectItemViewHolder();
                holder.selectedLayout = (LinearLayout) view.findViewById(R.id.selectedlayout);
                holder.icon = (ImageView) view.findViewById(R.id.img_icon);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.numberView = (TextView) view.findViewById(R.id.tv_number);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
                view.setTag(holder);
            }
			else {
                view = convertView;
                holder = (SelectItemViewHolder) view.getTag();
            }

			// Selected items get the enabled icon and enabled text; unselected ones get the
			// disabled icon and disabled text.
			holder.icon.setImageResource (item.isSelected() ? item.getEnabledIcon(): item.getDisabledIcon());
			holder.nameView.setText(item.getLabel());
			holder.numberView.setText(item.getDisplayText());
            holder.nameView.setEnabled(item.isSelected());
            holder.numberView.setEnabled(item.isSelected());
            holder.nameView.setTextColor(context.getResources().getColor (R.color.textview_text_color));
			// Error items show their display text in red; others reset it to the normal color,
			// since a recycled row may have been red.
			if (item.hasError()) {
                holder.numberView.setTextColor(context.getResources().getColor(R.color.red));
			}
			else {
                holder.numberView.setTextColor(context.getResources().getColor(R.color.textview_text_color));
			}
            // The row layout is clickable only for non-checkable items, and the checkbox is hidden
            // on every row.
            holder.selectedLayout.setClickable(!item.isCheckable());
            holder.checkBox.setVisibility(View.GONE);
		}

		return view;
	}
}
