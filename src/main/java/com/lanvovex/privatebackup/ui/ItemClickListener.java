/*
 * Handles taps on the item list: an item with an error is forced to unselected, and any other item
 * is toggled before the list and the selection summary are refreshed.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener
{
    ItemClickListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        SelectableItem item = (SelectableItem) activity.itemList.get(position);
        
        if (item.hasError())
        {
            // The adapter is not notified on this path.
            item.setSelected(false);
        }
        else
        {
            activity.toggleItem(item);
            activity.adapter.notifyDataSetChanged();
            // This call comes after the adapter has been notified of the toggle.
            activity.refreshSelection();
        }
    }
}
