/*
 * Feeds a list of ResultHelpItem objects into a list view, one row per item showing count, type
 * and a short description. Rows are recycled: the first use of a view inflates the layout and
 * caches its four text views in a holder stored as the view's tag, and later uses read the holder
 * back and only rebind the text.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

import java.util.List;

 public class  ResultHelpAdapter extends BaseAdapter {

	 private LayoutInflater inflater;
	 private List items;

     public ResultHelpAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
     }
     
     public int getCount() {
        return items.size();
     }
     public Object getItem(int position) {
    	 return null;
     }
     public long getItemId(int position) {
        return 0;
     }
     public View getView(int position, View convertView, ViewGroup parent) {
    	// Elements must be ResultHelpItem instances; any other type fails this cast.
    	ResultHelpItem item = (ResultHelpItem) items.get (position); 
    	View view = null;
    	ResultHelpViewHolder holder;
    	
    	if (convertView == null) {
    		view = inflater.inflate (R.layout.result_help_item, null);
    		holder = new ResultHelpViewHolder();
    		holder.count = (TextView) view.findViewById (R.id.txt_count);
    		holder.type = (TextView) view.findViewById(R.id.txt_type);
    		holder.simpleInfo = (TextView) view.findViewById(R.id.info_simple); 
    		holder.detailInfo = (TextView) view.findViewById(R.id.info_detail);
    		// Below Honeycomb the four text colors are forced to white once, at inflation;
    		// recycled views keep that setting.
    		if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB) {
    			holder.count.setTextColor(Color.WHITE);
    			holder.type.setTextColor(Color.WHITE);
    			holder.simpleInfo.setTextColor(Color.WHITE);
    			holder.detailInfo.setTextColor(Color.WHITE);
    		}
    		view.setTag (holder);
    	} else {
    		view = convertView;
    		holder = (ResultHelpViewHolder) view.getTag();
    	}
  
    	holder.count.setText (String.valueOf(item.count));
  		holder.type.setText(item.type);
    	holder.simpleInfo.setText (item.simpleInfo);
    	holder.detailInfo.setText (item.detailInfo);
    	// Visibility is reset on every bind, so a recycled row always shows the simple text and
    	// hides the detail text whatever its earlier state.
    	holder.simpleInfo.setVisibility (View.VISIBLE);
    	holder.detailInfo.setVisibility (View.GONE);
    	
    	return view;
     }
}
