/*
 * Holds one GATT connection to the right shoe for bound clients. connect opens the connection; the
 * callback then discovers services, turns on notifications one descriptor write at a time, and
 * broadcasts each step. Incoming values are turned into Tools state or broadcasts. Commands go out
 * as writes to characteristic ONE, and each command schedules its own repeat through mHandler
 * until a matching reply cancels the pending messages. Connection state is kept both in the static
 * mConnectionRightState and in BlueModel.RIGHT_STATE.
 */
package com.daltalin.swipe.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.StringUtils;
import com.daltalin.swipe.model.Tools;

import java.util.UUID;

import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.ACTION_DATA_SWIPE_RIGHT;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.ACTION_GATT_CONNECTED;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.ACTION_GATT_DISCONNECTED;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.ACTION_GATT_SERVICES_DISCOVERED;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.STATE_CONNECTED;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.STATE_DISCONNECTED;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_THREE;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_TWO;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_SERVICE_SWIPE;

/**
 * The right shoe's GATT connection: what BluetoothLeftLeService does for the left shoe, with the
 * right shoe's state, settings and a services-discovered broadcast of "type" 3.
 */
@SuppressLint("NewApi")
public class BluetoothRightLeService extends Service {
    private final static String TAG = BluetoothRightLeService.class.getSimpleName();

    /**
     * Static, so other classes can read the right shoe's state without binding; the callback and
     * disconnect both update it.
     */
    public static int mConnectionRightState = STATE_DISCONNECTED;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddressRight;
    private BluetoothGatt mBluetoothGattRight;
    /**
     * Set by setBlueEnable(true); while it is true, connect ignores any open GATT and opens a
     * fresh one. It is cleared by each new connect and on every connection.
     */
    boolean isBlueEnable = false;
    private final IBinder mBinder = new LocalBinder();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Step of the notification chain: 0 enables TWO, 1 enables THREE, and 2 or more ends the
        // chain. It is reset on each successful discovery.
        private int mState = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "onConnectionStateChange=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isBlueEnable = false;
                mConnectionRightState = STATE_CONNECTED;
                BlueModel.RIGHT_STATE = STATE_CONNECTED;
                // Discovery starts the notification setup; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionRightState = STATE_DISCONNECTED;
                BlueModel.RIGHT_STATE = STATE_DISCONNECTED;
                // write sends nothing while the charge flag is set, so clearing it here keeps a
                // value left from the last link from blocking commands after a reconnect.
                Tools.setChargeRight(false);
                // Closing drops the GATT object, so the next connect always builds a new one
                // instead of reusing it.
                close();
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        // Turns on the notifications of characteristic TWO, then, once its descriptor is
        // written, of THREE.
        private void enableNextSensor(BluetoothGatt gatt) {
            // Trace: after discovery mState is 0, so TWO is enabled. Its descriptor write raises
            // mState to 1 and THREE is enabled. The next write makes it 2, uuid is null, and
            // "connect" is broadcast once.
            UUID uuid = mState == 0 ? UUID_CHARACTERISTIC_SWIPE_TWO
                    : mState == 1 ? UUID_CHARACTERISTIC_SWIPE_THREE : null;
            if (uuid == null) {
                sendBroadcast(new Intent("connect"));
                return;
            }
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID_SERVICE_SWIPE)
                    .getCharacteristic(uuid);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor desc = characteristic
                    .getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Only one GATT operation may be outstanding at a time, so the next characteristic
            // waits for onDescriptorWrite instead of being enabled here in a loop.
            gatt.writeDescriptor(desc);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mState = 0;
                enableNextSensor(gatt);
                Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
                // The action is shared with BluetoothLeftLeService, whose constants are imported,
                // so the "type" extra is what sets this broadcast apart.
                intent.putExtra("type", 3);
                sendBroadcast(intent);
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Callbacks from a GATT that a later connect has already replaced are ignored, since
            // the same callback object serves every connection.
            if (gatt == mBluetoothGattRight) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gatt == mBluetoothGattRight) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // mState rises whatever the status, so a failed descriptor write still moves the chain
            // on instead of stalling it.
            mState++;
            enableNextSensor(gatt);
        }
    };

    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        String value = "";
        // Builds lower-case hex, two digits per byte; for example, bytes 0x02 and 0x80 give
        // "0280".
        for (byte b : data) {
            value += String.format("%02x", b & 0xff);
        }
        Log.e("broadcastUpdate", ACTION_DATA_SWIPE_RIGHT + "," + value);
        // Values with this prefix are only compared with the two reply strings; any other value
        // with the prefix is dropped. PAIR_REPLY cancels the queued repeats of setPair (1) and
        // setDelPair (3). PHONE_REPLY cancels those of setPhone (4), setEndPhone (5) and
        // setHangUpPhone (6).
        if (value.startsWith("0280")) {
            if (value.equalsIgnoreCase(BluetoothLeftLeService.PAIR_REPLY)) {
                mHandler.removeMessages(1);
                mHandler.removeMessages(3);
            } else if (value.equalsIgnoreCase(BluetoothLeftLeService.PHONE_REPLY)) {
                mHandler.removeMessages(4);
                mHandler.removeMessages(5);
                mHandler.removeMessages(6);
            }
        } else if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_SWIPE_THREE)) {
            // For THREE, byte 3 is stored as the battery level and byte 2 above zero counts as
            // charging, so the value needs at least four bytes. Bytes are signed, so only 0x01 to
            // 0x7F count as charging. A level of 20 or more clears the low-battery flag; a lower
            // level leaves it as it was.
            Intent intent = new Intent("charge");
            Tools.setBatteryRight(data[3]);
            if (Tools.getBatteryRight() >= 20) {
                Tools.setLowBatteryRight(false);
            }
            intent.putExtra("flag", data[2] > 0);
            Tools.setChargeRight(data[2] > 0);
            intent.putExtra("type", 3);
            sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(BlueModel.UUID_VERSION)) {
            // The version characteristic's bytes are kept as trimmed text.
            Tools.setVersionRight(StringUtils.toString(data, 0, data.length));
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process call this service directly after binding.
         */
        public BluetoothRightLeService getService() {
            return BluetoothRightLeService.this;
        }
    }

    public BluetoothGatt getmBluetoothGattRight() {
        return mBluetoothGattRight;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears down the connection and frees the GATT, so a new bind has to connect
        // again.
        disconnect();
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, which returns false while mBluetoothAdapter is null.
     */
    public boolean initialize(Context c) {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public void setBlueEnable(boolean flag) {
        isBlueEnable = flag;
    }

    /**
     * Reuses the open GATT of the same address unless Bluetooth was turned off in between;
     * otherwise closes the old one and opens a new one. Returns false when no connect started.
     */
    public synchronized boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The reuse path needs three things: Bluetooth not flagged as re-enabled, the same address
        // as last time (case-sensitive), and a GATT whose device matches (case-insensitive). Then
        // it only reconnects that GATT and returns its result.
        if (!isBlueEnable && address.equals(mBluetoothDeviceAddressRight)
                && mBluetoothGattRight != null
                && mBluetoothGattRight.getDevice().getAddress().equalsIgnoreCase(address)) {
            return mBluetoothGattRight.connect();
        }
        isBlueEnable = false;
        // getRemoteDevice accepts only upper-case hex addresses, hence toUpperCase.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase());
        // Closing first means this service never keeps two GATT clients open at once.
        close();
        // autoConnect false makes a direct connection attempt; its result arrives in
        // mGattCallback.
        mBluetoothGattRight = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddressRight = address;
        return true;
    }

    public synchronized void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGattRight == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Forgetting the address means the next connect cannot take the reuse path and always
        // opens a new GATT.
        mBluetoothDeviceAddressRight = null;
        // The state is set before the callback reports the drop, so a second disconnect call does
        // not call gatt.disconnect again; only BlueModel.RIGHT_STATE waits for the callback.
        if (mConnectionRightState != STATE_DISCONNECTED) {
            mConnectionRightState = STATE_DISCONNECTED;
            mBluetoothGattRight.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGattRight != null) {
            // A closed GATT can't be used again, so the field is nulled; write and the other null
            // checks then skip it.
            mBluetoothGattRight.close();
            mBluetoothGattRight = null;
        }
    }

    /**
     * One repeat counter per command; resend takes each from 0 up to 3, then back to 0.
     */
    int pairCount = 0;
    int delPaircount = 0;
    int hangupPhonecount = 0;
    int endPhonecount = 0;
    int phonecount = 0;

    // Each command is sent again after 200 ms, up to three times, until the shoe replies.
    public synchronized void setPair() {
        // Trace: the first call queues message 1 and sets pairCount to 1; the handler calls
        // setPair again, making 2, then 3. The fourth call finds 3, queues nothing and resets to
        // 0. One call therefore writes four times unless a reply empties the queue first.
        pairCount = resend(1, pairCount);
        // The pair flag is recorded on every call, even one where write sends nothing.
        Tools.setPairRight(true);
        write(new byte[] {0x01, 0x52, (byte) 0xA1});
    }

    public synchronized void setDelPair() {
        delPaircount = resend(3, delPaircount);
        Tools.setPairRight(false);
        write(new byte[] {0x01, 0x52, (byte) 0xA2});
    }

    public void setPhone() {
        phonecount = resend(4, phonecount);
        // With call alert off, the repeats still run through their counts, but nothing is written.
        if (Tools.isCallAlert()) {
            write(new byte[] {0x01, 0x52, (byte) 0xA3});
        }
    }

    public void setHangUpPhone() {
        hangupPhonecount = resend(6, hangupPhonecount);
        if (Tools.isCallAlert()) {
            write(new byte[] {0x01, 0x52, (byte) 0xA4});
        }
    }

    public void setEndPhone() {
        endPhonecount = resend(5, endPhonecount);
        if (Tools.isCallAlert()) {
            write(new byte[] {0x01, 0x52, (byte) 0xA5});
        }
    }

    /**
     * Returns the next counter value: below 3 it queues message what for 200 ms later and adds
     * one; at 3 it queues nothing and starts again at 0.
     */
    private int resend(int what, int count) {
        if (count < 3) {
            mHandler.sendEmptyMessageDelayed(what, 200);
            return count + 1;
        }
        return 0;
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setPair();
                    break;
                case 3:
                    setDelPair();
                    break;
                case 4:
                    setPhone();
                    break;
                case 5:
                    setEndPhone();
                    break;
                case 6:
                    setHangUpPhone();
                    break;
            }
        }
    };

    private void write(byte[] wc) {
        BluetoothGatt gatt = mBluetoothGattRight;
        // Commands are skipped while the shoe is flagged as charging, and while there is no GATT
        // or swipe service; the caller is not told about the skip.
        if (gatt != null && !Tools.isChargeRight()) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE_SWIPE);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTIC_SWIPE_ONE);
            if (characteristic != null) {
                characteristic.setValue(wc);
                gatt.writeCharacteristic(characteristic);
            }
        }
    }
}
