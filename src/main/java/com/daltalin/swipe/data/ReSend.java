/*
 * Carries one pending characteristic write: the GATT to write through, the characteristic's UUID,
 * the bytes, and a count of attempts that starts at 0. The setters store the given references as
 * they are, and getData hands back the same array, so changing that array changes the pending
 * write.
 */
package com.daltalin.swipe.data;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * A write that BlueModel tries again: where it goes, what it carries and how often it was retried.
 */
public class ReSend {
    private BluetoothGatt gatt;
    private byte[] data;
    private UUID uuid;
    private int retryCount = 0;

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
