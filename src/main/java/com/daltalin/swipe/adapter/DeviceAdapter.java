/*
 * Binds BluetoothDevice items to the platform's two-line list layout and reuses recycled rows, so
 * a list view needs only this adapter and the caller's list.
 */
package com.daltalin.swipe.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per scanned shoe: its name over its address. It shows the caller's list as it changes.
 */
public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    public DeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_2, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds both TextViews, so inflating only when none is offered
        // keeps scrolling from building new views.
        if (convertView == null) {
            convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
        }
        // getItem reads the adapter's list at this position; a device with no known name gives
        // null, which TextView shows as empty text.
        BluetoothDevice device = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
