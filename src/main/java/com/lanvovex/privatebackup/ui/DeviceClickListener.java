/*
 * Opens ReadyToDeleteActivity for a tapped device row. The row's name, timestamp and byte size go
 * in as extras under the same keys the row map uses.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final CloudFragment cloud;

    DeviceClickListener(CloudFragment cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Row 0 is the PC entry, built from total usage rather than a server node, and is skipped.
        if (position != 0) {
            Intent intent = new Intent();
            intent.setClass(cloud.getActivity(), ReadyToDeleteActivity.class);

            HashMap item = (HashMap) parent.getItemAtPosition(position);
            intent.putExtra("ItemDeviceName", (String) item.get("ItemDeviceName"));
            intent.putExtra("ItemTimeStamp", (String) item.get("ItemTimeStamp"));
            intent.putExtra("ItemSize", (Long) item.get("ItemSize"));

            cloud.startActivity(intent);
        }
    }
}
