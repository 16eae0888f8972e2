/*
 * Binds each SelectableItem to a row with an icon, a label, number text and a check box. Each row
 * is inflated once and its views are cached in a SelectItemsViewHolder stored as the tag. The
 * item's CheckStatus picks the number text and whether the icon's clipping is started or stopped.
 * Checkability and error state then pick the check-box visibility, the colours, and which of the
 * item's three icons is shown.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.CheckStatus;
import com.lanvovex.privatebackup.util.ClippingImageView;

import java.util.List;

public class SelectItemsAdapter extends ArrayAdapter<SelectableItem> {

    private LayoutInflater inflater;
    private Context context;


    public SelectItemsAdapter(Context context, List<SelectableItem> data) {
        super(context, 0, data);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SelectItemsViewHolder viewHolder;
        SelectableItem item = null;

        item = getItem(position);

        // A null item at this position yields a null view, and no row is inflated.
        if (item == null) {
            return null;
        }

        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the layout's own layout params
            // apply without the row being added to the list here.
            convertView = inflater.inflate(R.layout.select_items, parent, false);
            viewHolder = new SelectItemsViewHolder();
            viewHolder.selectedLayout = (LinearLayout) convertView.findViewById(R.id.selectedlayout);
            viewHolder.iconView = (ClippingImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (SelectItemsViewHolder) convertView.getTag();
        }

        view = convertView;

        viewHolder.nameText.setText(item.getLabel());

        // Every branch calls either startClipping or stopClipping, so a recycled row never keeps
        // the clipping state of its previous item.
        if (item.getStatus() == CheckStatus.Checking) {

            viewHolder.numberText.setText(context.getString(R.string.checking));
            viewHolder.iconView.startClipping();

        } else if (item.getStatus() == CheckStatus.Waiting) {
            viewHolder.numberText.setText(context.getString(R.string.wait));
            viewHolder.iconView.stopClipping();

        } else {


            // Items with any other status, including the initial None, show their own display
            // text.
            viewHolder.numberText.setText(item.getDisplayText());
            viewHolder.iconView.stopClipping();

        }

        // A clickable layout consumes taps. Checkable rows leave it unclickable so taps reach the
        // list, while non-checkable rows swallow them.
        if (item.isCheckable()) {
            viewHolder.selectedLayout.setClickable(false);
            viewHolder.checkBox.setChecked(item.isSelected());

            // Errored items hide the check box and show the number in red with the error icon;
            // their checked state is still bound above.
            if (item.hasError()) {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textview_text_color));

                viewHolder.numberText.setTextColor(context.getResources().getColor(R.color.red));
                viewHolder.iconView.setImageResource(item.errorIcon);

            } else {

                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textview_text_color));

                viewHolder.numberText.setTextColor(context.getResources().getColor(R.color.textview_text_color));
                viewHolder.iconView.setImageResource(item.getEnabledIcon());

            }

        } else {
            viewHolder.selectedLayout.setClickable(true);
            // Drawing a non-checkable row also clears its selection, so getView changes the item
            // as well as the view.
            item.setSelected(false);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textview_init_text_color));

            viewHolder.numberText.setTextColor(context.getResources().getColor(R.color.textview_init_text_color));
            viewHolder.iconView.setImageResource(item.getDisabledIcon());
        }

        return view;
    }

}
