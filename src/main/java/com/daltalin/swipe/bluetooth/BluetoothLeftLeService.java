/*
 * Runs an Android bound service that keeps one BLE GATT connection to a device, subscribes to its
 * notifications and turns incoming bytes into broadcasts and Tools state. connect() opens the
 * link, and the shared callback then discovers services and enables notifications on two
 * characteristics, one descriptor write at a time. Each value goes through broadcastUpdate, which
 * hex-encodes it and then either stops command resends, records battery and charge data, or
 * records a version. Command methods write three-byte codes to the first characteristic and resend
 * them through mHandler every 200 ms until a matching reply arrives or the count runs out.
 * Separately, a one-second timer polls running tasks through handlerMail.
 */
package com.daltalin.swipe.bluetooth;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.StringUtils;
import com.daltalin.swipe.model.Tools;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeftLeService extends Service {
    private final static String TAG = BluetoothLeftLeService.class.getSimpleName();

    /**
     * Action strings for the intents this service broadcasts; receivers must filter on these exact
     * values.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_SWIPE_LEFT = "com.example.bluetooth.le.EXTRA_SWIPE_1";
    public final static String ACTION_DATA_SWIPE_RIGHT = "com.example.bluetooth.le.EXTRA_SWIPE_2";
    public final static String ACTION_DATA_SWIPE = "com.example.bluetooth.le.EXTRA_SWIPE";
    public final static String ACTION_DATA_BATTERY = "com.example.bluetooth.le.ACTION_DATA_BATTERY";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String UUID_FOOT_NUM = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    /**
     * Connection state values; on each connect or disconnect callback the left state is also
     * mirrored into BlueModel.LEFT_STATE.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    /**
     * Static, so the state is shared across instances and can be read without a binding;
     * disconnect() sets the left one before any callback arrives.
     */
    public static int mConnectionLeftState = STATE_DISCONNECTED;
    public static int mConnectionRightState = STATE_DISCONNECTED;

    /**
     * The service holding every characteristic used here. ONE receives the command writes, TWO and
     * THREE get notifications enabled after discovery, and values from THREE are parsed as battery
     * and charge data.
     */
    public final static UUID UUID_SERVICE_SWIPE = UUID
            .fromString("d5a10000-4c1e-4f43-9e6b-5f3a2c7b8e00");
    public final static UUID UUID_CHARACTERISTIC_SWIPE_ONE = UUID
            .fromString("d5a10001-4c1e-4f43-9e6b-5f3a2c7b8e00");
    public final static UUID UUID_CHARACTERISTIC_SWIPE_THREE = UUID
            .fromString("d5a10003-4c1e-4f43-9e6b-5f3a2c7b8e00");
    public final static UUID UUID_CHARACTERISTIC_SWIPE_TWO = UUID
            .fromString("d5a10002-4c1e-4f43-9e6b-5f3a2c7b8e00");
    /** The shoe's reply to the pairing commands and to the phone commands: it stops their resends. */
    public final static String PAIR_REPLY = "028001";
    public final static String PHONE_REPLY = "028002";
    public static String packgesName = "com.android.swipe";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddressLeft;
    private String mBluetoothDeviceAddressRight;
    /**
     * Replaced by connect() after close(), and nulled by close() when the link drops.
     */
    private BluetoothGatt mBluetoothGattLeft;
    private BluetoothGatt mBluetoothGattRight;
    /**
     * Periodic task started in onCreate; onDestroy cancels it together with the timer thread.
     */
    private TimerTask taskMail;
    private final Timer timerMail = new Timer();
    /**
     * True between onBind and onUnbind; getBind exposes it.
     */
    private boolean isBind = false;

    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent);
    }

    int RSSI = -100;
    /**
     * One callback object for the connection, so each handler either compares gatt against the
     * stored fields or acts on the left state.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Any state change ends the pending connect attempt. The flag is cleared here, and
            // handlerMail's queued message 2, whose handling would also clear it, is dropped.
            isConnecting = false;
            handlerMail.removeMessages(2);
            Log.e(TAG, "onConnectionStateChange=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Clearing this lets the next connect() reuse this gatt for the same address.
                isBlueEnable = false;
                mConnectionLeftState = STATE_CONNECTED;
                BlueModel.LEFT_STATE = STATE_CONNECTED;
                // Starts discovery; onServicesDiscovered then drives the notification setup.
                gatt.discoverServices();
                Log.e(TAG, "Connected to GATT server.");
                Intent i = new Intent();
                i.setAction(ACTION_GATT_CONNECTED);
                sendBroadcast(i);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionLeftState = STATE_DISCONNECTED;
                BlueModel.LEFT_STATE = STATE_DISCONNECTED;
                // The charge flag is reset, and close() releases and nulls the left gatt, so the
                // next connect() cannot reuse it and builds a new one.
                Tools.setChargeLeft(false);
                close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                Log.e(TAG, "Disconnected from GATT server.");
            }
        }

        // mState counts completed descriptor writes in the notification chain: 0 enables TWO, 1
        // enables THREE, and 2 or more means done.
        private void reset() {
            mState = 0;
        }

        private void advance() {
            mState++;
        }

        // Runs one step of the chain. Android allows one outstanding GATT operation, so each
        // descriptor write is issued only after onDescriptorWrite reports the previous one. Once
        // mState reaches 2 the plain "connect" broadcast is sent, and any later descriptor write
        // repeats it.
        private void enableNextSensor(BluetoothGatt gatt) {
            switch (mState) {
                case 0:
                    setNotifyNextSensor(gatt);
                    break;
                case 1:
                    setNotifyNextSensor(gatt);
                    break;
                default:
                    broadcastUpdate("connect");
            }
        }

        private int mState = 0;

        // Enables local notification and writes ENABLE_NOTIFICATION_VALUE to the client
        // configuration descriptor so the device starts sending. The swipe service and that
        // descriptor must exist; if getService or getDescriptor returns null, this throws.
        private void setNotifyNextSensor(BluetoothGatt gatt) {
            BluetoothGattCharacteristic characteristic;
            switch (mState) {
                case 0:
                    characteristic = gatt.getService(UUID_SERVICE_SWIPE)
                            .getCharacteristic(UUID_CHARACTERISTIC_SWIPE_TWO);
                    break;
                case 1:
                    characteristic = gatt.getService(UUID_SERVICE_SWIPE)
                            .getCharacteristic(UUID_CHARACTERISTIC_SWIPE_THREE);
                    break;
                default:
                    return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor desc = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery starts the chain; on failure nothing is subscribed and
            // no broadcast is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (int i = 0; i < gatt.getServices().size(); i++) {
                    BluetoothGattService ss = gatt.getServices().get(i);
                    Log.e("onServicesDiscovered", ss.getUuid().toString()
                            + "--------" + ss.getType());
                }
                // The counter is reset so a repeated discovery restarts from TWO.
                reset();
                enableNextSensor(gatt);
                Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
                // Sent right after the first descriptor write is queued, before any notification
                // is confirmed.
                intent.putExtra("type", 1);
                broadcastUpdate(intent);
                Log.e("", "on services discovered");
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Reads and notifications are routed by gatt identity; a gatt matching neither stored
            // field is ignored.
            if (gatt == mBluetoothGattLeft) {
                broadcastUpdate(
                        ACTION_DATA_SWIPE_LEFT, characteristic);
            } else if (gatt == mBluetoothGattRight) {
                broadcastUpdate(
                        ACTION_DATA_SWIPE_RIGHT, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gatt == mBluetoothGattLeft) {
                broadcastUpdate(
                        ACTION_DATA_SWIPE_LEFT, characteristic);
            } else if (gatt == mBluetoothGattRight) {
                broadcastUpdate(
                        ACTION_DATA_SWIPE_RIGHT, characteristic);
            }
        }

        // Advances whatever the status is, so a failed write still moves on to the next
        // characteristic.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int stutes) {

            Log.e("", "descriptor write " + stutes);
            advance();
            enableNextSensor(gatt);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI goes out as a string extra under "rssi".
            Intent intent = new Intent(ACTION_DATA_SWIPE);
            intent.putExtra("rssi", String.valueOf(rssi));
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Hex-encodes the value: bytes 0x02 0x80 0x01 become "028001", which equals PAIR_REPLY, and a
     * byte 0x0A gives "a", padded to "0a". The action only gates the battery branch; no intent
     * with that action is sent here.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {

        final byte[] data = characteristic.getValue();
        String value = "";
        for (int k = 0; k < data.length; k++) {
            String decimalStr = Integer.toHexString(data[k] & 0xff);
            if (decimalStr.length() == 1) {
                decimalStr = "0" + decimalStr;
            }
            value += decimalStr;
        }
        Log.e("broadcastUpdate", characteristic.getUuid().toString() + ","
                + value);
        // Any value starting with 0280 ends here. PAIR_REPLY cancels queued pair and unpair
        // resends (what 1 and 3), PHONE_REPLY cancels the three call resends (4, 5, 6), and other
        // 0280 values are only logged.
        if (value.startsWith("0280")) {
            Log.e("onCharacteristicChanged", "left =" + value);
            if (value.equalsIgnoreCase(PAIR_REPLY)) {
                mHandler.removeMessages(1);
                mHandler.removeMessages(3);
            } else if (value.equalsIgnoreCase(PHONE_REPLY)) {
                mHandler.removeMessages(4);
                mHandler.removeMessages(5);
                mHandler.removeMessages(6);
            }
        } else if (characteristic.getUuid().equals(
                UUID_CHARACTERISTIC_SWIPE_THREE)) {
            // Battery data: byte 3 is stored as the battery level and byte 2 as the charge flag,
            // so the value must hold at least four bytes. Bytes are signed, so a byte 2 of 0x80 or
            // above is negative and matches neither branch: no flag extra is added and the charge
            // state stays as it was.
            Intent intent = new Intent("charge");
            // Callers in this class always pass a non-empty action constant, so this branch runs
            // for every THREE value.
            if (!TextUtils.isEmpty(action)) {
                Tools.setBatteryLeft(data[3]);
                // A level of 20 or more clears the low-battery flag; nothing here sets it.
                if (Tools.getBatteryLeft() >= 20) {
                    Tools.setLowBatteryLeft(false);
                }
                if (data[2] == 0) {
                    intent.putExtra("flag", false);
                    Tools.setChargeLeft(false);
                } else if (data[2] > 0) {
                    intent.putExtra("flag", true);
                    Tools.setChargeLeft(true);
                }
                intent.putExtra("type", 1);
                sendBroadcast(intent);
            }
        } else if (characteristic.getUuid().equals(BlueModel.UUID_VERSION)) {
            // The whole byte array goes to StringUtils.toString, and the result is stored as the
            // left version.
            String version = StringUtils.toString(data, 0, data.length);
            Tools.setVersionLeft(version);
        } else {
            Log.e("onCharacteristicChanged", value);
        }
    }

    /**
     * Returned from onBind so a client in the same process can call the service directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeftLeService getService() {
            return BluetoothLeftLeService.this;
        }
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value: 0x01 0x2C gives 256 + 44 = 300.
     * Bytes past the second are ignored, and an array shorter than two throws.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        // 由高位到低位
        for (int i = 0; i < 2; i++) {
            int shift = (2 - 1 - i) * 8;
            value += (bytes[i] & 0x000000FF) << shift;// 往高位游
        }
        return value;
    }

    public BluetoothGatt getmBluetoothGattLeft() {
        return mBluetoothGattLeft;
    }

    /**
     * Drops the reference without closing the gatt, unlike close().
     */
    public void setmBluetoothGattLeft() {
        this.mBluetoothGattLeft = null;
    }

    public BluetoothGatt getmBluetoothGattRight() {
        return mBluetoothGattRight;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("", "on bind leftService");
        isBind = true;
        return mBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears the link down: disconnect() clears the stored address and requests a
        // disconnect, then close() releases the gatt.
        disconnect();
        close();
        isBind = false;
        Log.e("Bluetooth", "on unbind leftService");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e("Bluetooth", "onDestroy");
        // Stops the timer thread so no more what=1 messages reach handlerMail.
        try {
            if (taskMail != null) {
                taskMail.cancel();
            }
            if (timerMail != null) {
                timerMail.cancel();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public boolean getBind() {
        return isBind;
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * When true, connect() skips reuse and builds a new gatt; that path clears it, and so does a
     * successful connection.
     */
    boolean isBlueEnable = false;

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context c) {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The manager is cached across calls, but the adapter is fetched on every call. connect()
        // returns false and disconnect() returns early until an adapter is set.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // 检查设备上是否支持蓝牙
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public void setBlueEnable(boolean flag) {
        isBlueEnable = flag;

    }

    // 连接
    boolean isConnecting = false;

    /**
     * Reuses the current gatt only when no forced rebuild is pending, the address equals the
     * stored one and the gatt's device has that address, ignoring case. Otherwise the old gatt is
     * closed and a new one is opened with autoConnect false. A true return means the request was
     * started, not that the link is up; the callback reports that.
     */
    public synchronized boolean connect(String address) {
        int leftRight = 0;
        Log.e(TAG, address + "   " + leftRight);
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        isConnecting = true;
        if (!isBlueEnable && (mBluetoothDeviceAddressLeft != null)
                && address.equals(mBluetoothDeviceAddressLeft)
                && mBluetoothGattLeft != null
                && (mBluetoothGattLeft.getDevice().getAddress())
                .equalsIgnoreCase(address)) {
            Log.e(TAG, "Trying to use an existing mBluetoothGattLeft for connection.");

            return mBluetoothGattLeft.connect();
        } else {
            isBlueEnable = false;
            // getRemoteDevice accepts only upper-case hex in a MAC address, so the input is
            // upper-cased first; a malformed address makes it throw.
            final BluetoothDevice device = mBluetoothAdapter
                    .getRemoteDevice(address.toUpperCase());
            if (device == null) {
                Log.e(TAG, "Device not found.  Unable to connect.");
                Toast.makeText(this, "Device not found.  Unable to connect.",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            Log.e(TAG, "Trying to create a new connection." + address);
            // The previous gatt is released before it is replaced, so its connection is not left
            // open.
            close();
            mBluetoothGattLeft = device.connectGatt(this, false, mGattCallback);
            mBluetoothDeviceAddressLeft = address;
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("BlueService", "onCreate");

        // Posts what=1 to handlerMail on each tick; the timer thread itself does no work.
        taskMail = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handlerMail.sendMessage(message);
            }
        };
        // Check once a second, starting after one second.
        timerMail.schedule(taskMail, 1000, 1000);
    }

    ActivityManager activityManager = null;
    PackageManager packageManager = null;
    PackageInfo pi = null;
    /**
     * Message 1, from the timer, checks running tasks, and exceptions are caught so a failing
     * check does not stop later ticks. Any other what clears isConnecting.
     */
    Handler handlerMail = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // The inner check runs only when no running task has a top activity from
                    // packgesName, and then it only logs if that package is installed.
                    if (!isBackgroundRunning()) {
                        if (checkPackage()) {
                            Log.e("BlueService", "isKill");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                isConnecting = false;
            }
        }
    };

    /**
     * Scans up to 100 running tasks and returns true as soon as one has a top activity whose
     * package name starts with packgesName. getRunningTasks is deprecated, and on newer Android it
     * returns only the caller's own tasks.
     */
    @SuppressWarnings("deprecation")
    private boolean isBackgroundRunning() {
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> processList = activityManager
                    .getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo info : processList) {
                if (info.topActivity.getPackageName().startsWith(packgesName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns true if the package named by packgesName is installed.
    public boolean checkPackage() {
        packageManager = this.getPackageManager();
        try {
            pi = packageManager.getPackageInfo(packgesName, 0);
            if (pi != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * Reuses an existing gatt only for the stored address of the chosen side (0 is left, anything
     * else right) and returns false when there is none, so the caller must fall back to connect().
     * Unlike connect(), it never closes or creates a gatt.
     */
    public boolean reconnect(String address, int leftRight) {
        if (leftRight == 0) {
            if (mBluetoothDeviceAddressLeft != null
                    && address.equals(mBluetoothDeviceAddressLeft)
                    && mBluetoothGattLeft != null) {
                Log.e(TAG, "Trying to use an existing mBluetoothGattLeft for connection.");
                return mBluetoothGattLeft.connect();
            }
        } else {
            if (mBluetoothDeviceAddressRight != null
                    && address.equals(mBluetoothDeviceAddressRight)
                    && mBluetoothGattRight != null) {
                Log.e(TAG,
                        "Trying to use an existing mBluetoothGattRight for connection."
                );
                return mBluetoothGattRight.connect();
            }
        }
        return false;
    }

    /**
     * leftRight is fixed at 0, so only the left branch runs. The stored address is cleared so
     * connect() will not reuse the gatt, and the state is set to disconnected before the callback.
     * gatt.disconnect() is sent only when the state was not already disconnected.
     */
    public synchronized void disconnect() {
        int leftRight = 0;
        if (leftRight == 0) {
            if (mBluetoothAdapter == null || mBluetoothGattLeft == null) {
                Log.e(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothDeviceAddressLeft = null;
            if (mConnectionLeftState != STATE_DISCONNECTED) {
                mConnectionLeftState = BluetoothLeftLeService.STATE_DISCONNECTED;
                Log.e(TAG, "disconnect set address null");
                mBluetoothGattLeft.disconnect();
            }
        } else {
            if (mBluetoothAdapter == null || mBluetoothGattRight == null) {
                Log.e(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothDeviceAddressRight = null;
            if (mConnectionRightState != STATE_DISCONNECTED) {
                mConnectionRightState = BluetoothLeftLeService.STATE_DISCONNECTED;
                Log.e(TAG, "disconnect set address null");
                mBluetoothGattRight.disconnect();
            }
        }

    }

    /**
     * Releases the left gatt and nulls it; repeated calls do nothing.
     */
    public void close() {
        if (mBluetoothGattLeft != null) {
            mBluetoothGattLeft.close();
            mBluetoothGattLeft = null;
        }
    }

    /**
     * Returns null when that side has no gatt; the list is filled only after discovery finishes.
     */
    public List<BluetoothGattService> getSupportedGattServices(int leftRight) {
        if (leftRight == 0) {
            if (mBluetoothGattLeft == null)
                return null;
            return mBluetoothGattLeft.getServices();
        } else {
            if (mBluetoothGattRight == null)
                return null;
            return mBluetoothGattRight.getServices();
        }
    }

    int pairCount = 0;
    int delPaircount = 0;

    /**
     * Writes the pair command and, while pairCount is below 3, schedules itself again through
     * mHandler what 1 after 200 ms. From 0 this gives four writes, at 0, 200, 400 and 600 ms, and
     * the fourth resets the count. A PAIR_REPLY removes the pending message and stops the chain
     * but leaves the count as it was, so the next call resends fewer times.
     */
    public synchronized void setPair() {
        if (pairCount < 3) {
            mHandler.sendEmptyMessageDelayed(1, 200);
            pairCount++;
        } else {
            pairCount = 0;
        }
        // The pair flag is set before the write, whether or not the device ever replies.
        Tools.setPairLeft(true);
        byte[] code = {0x01, 0x52, (byte) 0xA1};
        writeDataToDevice(mBluetoothGattLeft, UUID_CHARACTERISTIC_SWIPE_ONE, code);
    }

    /**
     * Same resend pattern as setPair, using what 3 and its own counter; a PAIR_REPLY also cancels
     * it.
     */
    public synchronized void setDelPair() {
        if (delPaircount < 3) {
            mHandler.sendEmptyMessageDelayed(3, 200);
            delPaircount++;
        } else {
            delPaircount = 0;
        }
        Tools.setPairLeft(false);
        byte[] code = {0x01, 0x52, (byte) 0xA2};
        writeDataToDevice(mBluetoothGattLeft, UUID_CHARACTERISTIC_SWIPE_ONE, code);
    }

    int hangupPhonecount = 0;

    /**
     * Resends through what 6 like setPair. The chain runs even when Tools.isCallAlert() is false;
     * only the writes are skipped then.
     */
    public void setHangUpPhone() {
        if (hangupPhonecount < 3) {
            mHandler.sendEmptyMessageDelayed(6, 200);
            hangupPhonecount++;
        } else {
            hangupPhonecount = 0;
        }
        byte[] code = {0x01, 0x52, (byte) 0xA4};
        if (Tools.isCallAlert()) {
            writeDataToDevice(mBluetoothGattLeft, UUID_CHARACTERISTIC_SWIPE_ONE,
                    code);
        }
    }

    int endPhonecount = 0;

    /**
     * Same pattern with what 5; PHONE_REPLY cancels it along with the other two call commands.
     */
    public void setEndPhone() {
        if (endPhonecount < 3) {
            mHandler.sendEmptyMessageDelayed(5, 200);
            endPhonecount++;
        } else {
            endPhonecount = 0;
        }
        byte[] code = {0x01, 0x52, (byte) 0xA5};
        if (Tools.isCallAlert()) {
            writeDataToDevice(mBluetoothGattLeft, UUID_CHARACTERISTIC_SWIPE_ONE,
                    code);
        }
    }

    int phonecount = 0;

    /**
     * Same pattern with what 4. The three call commands keep separate counters, so one can be
     * mid-chain while another starts.
     */
    public void setPhone() {
        if (phonecount < 3) {
            mHandler.sendEmptyMessageDelayed(4, 200);
            phonecount++;
        } else {
            phonecount = 0;
        }
        byte[] code = {0x01, 0x52, (byte) 0xA3};
        if (Tools.isCallAlert()) {
            writeDataToDevice(mBluetoothGattLeft, UUID_CHARACTERISTIC_SWIPE_ONE,
                    code);
        }
    }

    /**
     * Maps each what back to the command that scheduled it, so every delayed message repeats one
     * write and possibly schedules the next.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("", "what=" + msg.what);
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


    /**
     * Writes the bytes to the given characteristic of the swipe service. A null gatt, a missing
     * service or a missing characteristic skips the write without any error.
     */
    private void writeDataToDevice(BluetoothGatt mGatt, UUID uuid, byte[] wc) {
        String value = "";
        for (int j = 0; j < wc.length; j++) {
            String decimalStr = Integer.toHexString(wc[j] & 0xff);
            if (decimalStr.length() == 1) {
                decimalStr = "0" + decimalStr;
            }
            value += decimalStr;
        }

        // Writes to the left gatt are skipped while Tools.isChargeLeft() is true; any other
        // non-null gatt is written.
        if (mGatt != null && (mGatt != mBluetoothGattLeft || !Tools.isChargeLeft())) {
            BluetoothGattService mCustomService = mGatt
                    .getService(UUID_SERVICE_SWIPE);
            if (mCustomService == null) {
                return;
            }
            BluetoothGattCharacteristic mWriteCharacteristic = mCustomService
                    .getCharacteristic(uuid);
            if (mWriteCharacteristic != null) {
                mWriteCharacteristic.setValue(wc);
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }

    }

}
