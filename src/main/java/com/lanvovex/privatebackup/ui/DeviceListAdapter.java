/*
 * Renders deviceItems as list rows. Each HashMap supplies a name, a byte size and a timestamp, and
 * row 0 is styled as the PC with its own icon and background. Rows are inflated from
 * devices_on_cloud once and reused through a DeviceViewHolder stored as the view's tag. The list
 * is the same object CloudFragment fills, so the adapter shows whatever that list holds when it
 * draws.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;

import java.util.ArrayList;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Stored by reference, so changes CloudFragment makes to the list show up here.
     */
    private ArrayList items;

    public DeviceListAdapter(Context ctx, ArrayList items) {
        context = ctx;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Disabling row 0 keeps the list from delivering clicks on the PC row.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;

        // A negative position or an empty list returns null instead of a row.
        if (position >= 0 && items.size() > 0) {
            // A fresh row is inflated and its four views looked up once. A recycled row reuses the
            // holder from its tag.
            if (convertView == null) {
                holder = new DeviceViewHolder();

                convertView =
                        LayoutInflater.from(context).inflate(R.layout.devices_on_cloud, null);

                holder.nameText = (TextView) convertView.findViewById(R.id.txt_device);
                holder.infoText = (TextView) convertView.findViewById(R.id.info_device);
                holder.timeText = (TextView) convertView.findViewById(R.id.info_timestamp);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.info_progressbar);

                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder)convertView.getTag();
            }

            Map item = (Map)items.get(position);

            String deviceName = (String)item.get("ItemDeviceName");
            String currentDeviceName = AppPreferences.getString(context, "device_name");

            // The row whose name equals the stored device_name gets the this-device suffix.
            if (currentDeviceName.equals(deviceName)) {
                holder.nameText.setText(deviceName + " (" +
                                context.getString(R.string.this_device) + ")");
            } else {
                holder.nameText.setText(deviceName);
            }

            if (position < items.size()) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img_device);
                if (position == 0) {
                    // Set icons to PC only for PC icon
                    imageView.setImageResource(R.drawable.icon_pc_small);
                } else {
                    // Set icons to phone only for mobile icon
                    imageView.setImageResource(R.drawable.icon_phone_small);
                }
                imageView.setVisibility(View.VISIBLE);

                holder.infoText.setVisibility(View.VISIBLE);

                Long itemSize = (Long)item.get("ItemSize");
                // The PC row's timestamp is null, which leaves the time text empty.
                holder.timeText.setText((String)item.get("ItemTimeStamp"));

                // A size of -1 replaces the timestamp with the progress bar and blanks the size.
                // Any other value is formatted with ScheduleHelper.formatBytes. Both branches
                // reset visibility because a recycled row may come from the other case.
                if (-1 == itemSize) {
                    holder.timeText.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.infoText.setText("");
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.timeText.setVisibility(View.VISIBLE);

                    holder.infoText.setText(ScheduleHelper.formatBytes(context, itemSize));
                }
            }

            // The background is set on every bind because rows are recycled across positions.
            if (position == 0) {

                convertView.setBackgroundResource(R.drawable.cloud_device_color01_pc);

            } else {
                // Other rows cycle through ten selectors. Example: position 1 uses item02,
                // position 9 uses item10, position 10 uses item01 and position 11 uses item02
                // again.
                switch (position % 10) {
                    case 0:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item01_selector);
                        break;
                    case 1:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item02_selector);
                        break;
                    case 2:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item03_selector);
                        break;
                    case 3:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item04_selector);
                        break;
                    case 4:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item05_selector);
                        break;
                    case 5:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item06_selector);
                        break;
                    case 6:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item07_selector);
                        break;
                    case 7:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item08_selector);
                        break;
                    case 8:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item09_selector);
                        break;
                    case 9:
                        convertView.setBackgroundResource(R.drawable.cloud_device_item10_selector);
                        break;
                    default:
                        break;
                }

            }
        } else {
            convertView = null;
        }

        return convertView;
    }
}
