/*
 * Pairs a Bluetooth device with a signal strength reading, held as two public mutable fields.
 */
package com.daltalin.swipe.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BlueToothInformation {
    public int rssi;
    public BluetoothDevice device;

    public BlueToothInformation() {
    }

    public BlueToothInformation(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
