/*
 * Sends commands to a left and a right shoe, each reached through its own Bluetooth LE service
 * object held in leftService and rightService, which other code must set before anything can be
 * sent. Public methods build short byte commands and pass them to overloaded writeDataToDevice
 * methods. One overload writes to every service present. Another routes by shoe ID, but only while
 * a shoe is connected or isUpdating is set. Both end in a low-level write that finds the swipe
 * service and characteristic on the GATT, skips charging shoes and queues failed writes on handler
 * for a delayed retry. A successful write also flips the shared static LEFT_STATE or RIGHT_STATE
 * to connected and broadcasts the change; init resets those states and the charge flags.
 */
package com.daltalin.swipe.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.daltalin.swipe.BaseApplication;
import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.bluetooth.BluetoothLeftLeService;
import com.daltalin.swipe.bluetooth.BluetoothRightLeService;
import com.daltalin.swipe.data.ReSend;

import java.util.UUID;

@SuppressLint("NewApi") public class BlueModel {
    /**
     * Created lazily by getInstance; public and non-final, so any code can read or overwrite it.
     */
    public static BlueModel mBlueModel;
    static String TAG = "BlueModel";
    public static int vol = 0;
    /**
     * Shared connection state for each shoe; both are compared against BluetoothLeftLeService
     * constants. isConnect and the ID-routed write read them, the low-level write raises them to
     * connected on success, and init sets them back to disconnected.
     */
    public static int LEFT_STATE = BluetoothLeftLeService.STATE_DISCONNECTED;
    public static int RIGHT_STATE = BluetoothLeftLeService.STATE_DISCONNECTED;
    /**
     * While true, connect returns early, and the ID-routed write goes ahead even when neither shoe
     * is connected.
     */
    public boolean isUpdating = false;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet, and the null
     * test is repeated inside so two racing callers cannot both construct one.
     */
    public static BlueModel getInstance() {
        if (mBlueModel == null) {
            synchronized (BlueModel.class) {
                if (mBlueModel == null)
                    mBlueModel = new BlueModel();
            }
        }
        return mBlueModel;
    }

    /**
     * Not assigned anywhere in this class except from MainActivity inside connect and disconnect;
     * a null service means that shoe is skipped by every send.
     */
    public BluetoothLeftLeService leftService;
    public BluetoothRightLeService rightService;
    /**
     * Cached from the services each time a write goes through them. The low-level write and read
     * compare a GATT by identity against these to pick which charge flag applies.
     */
    public BluetoothGatt gattLeft;
    public BluetoothGatt gattRight;

    // 0 = left, otherwise right
    public void connect(String mac, int shoe) {
        // A connect request made while updating is dropped, with only a log entry.
        if (isUpdating) {
            Log.e("BlueMode", "Updating");
            return;
        }
        // This branch takes 0 for left. isConnect, setPair and the ID-routed write test
        // Constant.SHOE_LEFT (1) instead, so passing SHOE_LEFT here selects the right shoe.
        if (shoe == 0) {
            // The service is re-fetched from MainActivity only when one is already held; with none
            // held, the request just logs.
            if (leftService != null) {
                leftService = MainActivity.getLeftService();
                if (leftService != null)
                    leftService.connect(mac);
                else {
                    Log.e("BlueMode", "leftService=null   2");
                }
            } else {
                Log.e("BlueMode", "leftService=null");
            }
        } else {
            if (rightService != null) {
                rightService = MainActivity.getRightService();
                if (rightService != null)
                    rightService.connect(mac);
                else {
                    Log.e("BlueMode", "leftService=null   2");
                }
            } else {
                Log.e("BlueMode", "leftService=null");
            }
        }
    }

    /**
     * Reads only the static state fields, not the services. Any value other than SHOE_LEFT,
     * including 0, reads RIGHT_STATE.
     */
    public static boolean isConnect(int shoe) {
        boolean isConnect = false;
        if (shoe == Constant.SHOE_LEFT) {
            isConnect = LEFT_STATE == BluetoothLeftLeService.STATE_CONNECTED;
        } else {
            isConnect = RIGHT_STATE == BluetoothLeftLeService.STATE_CONNECTED;
        }
        return isConnect;
    }

    // 0 = left, otherwise right
    public void disconnect(int shoe) {
        // Uses the same 0-for-left convention as connect; a null service makes the call a silent
        // no-op.
        if (shoe == 0) {
            if (leftService != null) {
                leftService = MainActivity.getLeftService();
                if (leftService != null)
                    leftService.disconnect();
            }
        } else {
            if (rightService != null) {
                rightService = MainActivity.getRightService();
                if (rightService != null)
                    rightService.disconnect();
            }
        }
    }

    /**
     * Saves the colour as the last mode, sets the power flag and sends to every present service
     * with no connection-state check. The colour is cut to its low 8 bits, e.g. 0x1A5 is sent as
     * 0xA5.
     */
    public void setDefaultModel(int color) {
        Tools.setLastMode(color);
        byte data3 = (byte) color;
        byte data[] = new byte[] { 0x01, 0x52, data3 };
        Tools.setPower(true);
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data);
    }

    /**
     * Goes through the ID-routed write, so it is sent only while a shoe is connected or isUpdating
     * is set.
     */
    public void setDFUModel(int shoe) {
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, new byte[] { 0x01, 0x52, (byte) 0xA7 }, shoe);
    }

    /**
     * The pair flag is stored before the service is called, so it is saved even when that service
     * is null. Synchronized on the instance together with setDelPair.
     */
    public synchronized void setPair(int shoes) {
        if (shoes == Constant.SHOE_LEFT) {
            Tools.setPairLeft(true);
        } else {
            Tools.setPairRight(true);
        }
        if (shoes == Constant.SHOE_LEFT) {
            if (leftService != null) {
                leftService.setPair();
            }
        } else {
            if (rightService != null) {
                rightService.setPair();
            }
        }
    }

    public synchronized void setDelPair(int shoes) {
        if (shoes == Constant.SHOE_LEFT) {
            Tools.setPairLeft(false);
        } else {
            Tools.setPairRight(false);
        }
        if (shoes == Constant.SHOE_LEFT) {
            if (leftService != null) {
                leftService.setDelPair();
            }
        } else {
            if (rightService != null) {
                rightService.setDelPair();
            }
        }
    }

    /**
     * Unlike the one-argument form, this does not record the last mode, and it goes through the
     * ID-routed write.
     */
    public void setDefaultModel(int color, int shoe) {
        byte data3 = (byte) color;
        byte data[] = new byte[] { 0x01, 0x52, data3 };
        Tools.setPower(true);
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data, shoe);
    }

    public void setPhone() {

        Log.e(TAG, "setPhone");
        // Call alerts are delegated to each present service, and only while Tools.isCallAlert() is
        // true.
        if (Tools.isCallAlert()) {
            if (leftService != null) {
                leftService.setPhone();
            }
            if (rightService != null) {
                rightService.setPhone();
            }
        }
    }

    public void setSMS() {
        Log.e(TAG, "setSMS");
        // Unlike the phone methods, the SMS alert is written directly to every present service as
        // a raw command.
        if (Tools.isCallAlert())
            writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, new byte[] { 0x01, 0x52, (byte) 0xA6 });
    }

    public void setHangUpPhone() {
        Log.e(TAG, "setHangUpPhone");
        if (Tools.isCallAlert()) {
            if (leftService != null) {
                leftService.setHangUpPhone();
            }
            if (rightService != null) {
                rightService.setHangUpPhone();
            }
        }
    }

    public void setEndPhone() {

        Log.e(TAG, "setEndPhone");
        if (Tools.isCallAlert()) {
            if (leftService != null) {
                leftService.setEndPhone();
            }
            if (rightService != null) {
                rightService.setEndPhone();
            }
        }
    }

    /**
     * Builds a seven-byte command: 0x05, 0x52, 0x80, then red, green and blue, each cut to a byte,
     * then cycle. For example, red 255 becomes (byte)-1 and is sent as 0xff. The power flag is set
     * only if it was off.
     */
    public void setSpeedModel(int red, int green, int blue, int cycle) {

        // The colour parts are joined with no separator, so 255, 0, 10 logs as "255010".
        Log.e("SpeedModel", "" + red + "" + green + "" + blue + ",cycle=" + cycle);
        byte data4 = (byte) cycle;
        byte data[] = new byte[] { 0x05, 0x52, (byte) 0x80, (byte) red, (byte) green, (byte) blue, data4 };
        if (!Tools.isPower()) {
            Tools.setPower(true);
        }
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data);
    }

    public void setSpeedModel(int red, int green, int blue, int cycle, int shoes) {

        Log.e("SpeedModel", "" + red + "" + green + "" + blue + ",cycle=" + cycle);
        byte data4 = (byte) cycle;
        byte data[] = new byte[] { 0x05, 0x52, (byte) 0x80, (byte) red, (byte) green, (byte) blue, data4 };
        if (!Tools.isPower()) {
            Tools.setPower(true);
        }
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data, shoes);
    }

    public void off() {
        byte data[] = new byte[] { 0x01, 0x52, 0x00 };
        // The power flag is cleared before the send, even when the ID-routed gate then drops the
        // write.
        Tools.setPower(false);
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data, Tools.getCurrentSwipe());
    }

    /**
     * Same layout as setSpeedModel, but the third byte is 0x81 and the last byte carries volume.
     */
    public void setVoiceModel(int red, int green, int blue, int volume) {
        Log.e("setVoiceModel", "" + red + "" + green + "" + blue + ",volume=" + volume);
        byte data4 = (byte) volume;
        byte data[] = new byte[] { 0x05, 0x52, (byte) 0x81, (byte) red, (byte) green, (byte) blue, data4 };
        if (!Tools.isPower()) {
            Tools.setPower(true);
        }
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data);
    }

    public void setVoice(int color, int volume) {
        Log.e("setVoice", "" + volume);
        // Splits a packed ARGB int into its components and drops alpha, e.g. 0xFF336699 gives
        // 0x33, 0x66, 0x99.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        byte data4 = (byte) volume;
        byte data[] = new byte[] { 0x05, 0x52, (byte) 0x81, (byte) red, (byte) green, (byte) blue, data4 };
        if (!Tools.isPower()) {
            Tools.setPower(true);
        }
        writeDataToDevice(BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE, data);
    }

    public static final UUID UUID_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * The left read starts at once; the right read is posted 500 ms later. new Handler() binds to
     * the calling thread's Looper, so this must run on a thread that has one.
     */
    public void readVersion() {
        if (leftService != null) {
            readDataToDevice(leftService.getmBluetoothGattLeft(), UUID_SERVICE, UUID_VERSION);
        }
        new Handler().postDelayed(new Runnable() {

            @Override public void run() {
                if (rightService != null) {
                    readDataToDevice(rightService.getmBluetoothGattRight(), UUID_SERVICE, UUID_VERSION);
                }

            }
        }, 500);
    }

    // 写的是所有已经连接上的蓝牙设备，即使只连接上一个，也同时写
    private void writeDataToDevice(UUID UUID_characteristic, byte[] data) {
        // The cached GATT is refreshed before each write so the identity check in the low-level
        // write matches the current connection.
        if (leftService != null) {
            gattLeft = leftService.getmBluetoothGattLeft();
            writeDataToDevice(leftService.getmBluetoothGattLeft(), UUID_characteristic, data);
        }
        if (rightService != null) {
            gattRight = rightService.getmBluetoothGattRight();
            writeDataToDevice(rightService.getmBluetoothGattRight(), UUID_characteristic, data);
        }
    }

    // 写的是指定ID()的设备
    private void writeDataToDevice(UUID UUID_characteristic, byte[] data, int ID) {
        // The whole request is dropped unless at least one shoe is connected or isUpdating is set.
        // An ID matching neither SHOE_LEFT nor SHOE_RIGHT (e.g. 0) goes to both.
        if (LEFT_STATE == BluetoothLeftLeService.STATE_CONNECTED || RIGHT_STATE == BluetoothLeftLeService.STATE_CONNECTED || isUpdating) {
            if (ID == Constant.SHOE_LEFT) {

                if (leftService != null) {
                    gattLeft = leftService.getmBluetoothGattLeft();
                    writeDataToDevice(leftService.getmBluetoothGattLeft(), UUID_characteristic, data);
                }
            } else if (ID == Constant.SHOE_RIGHT) {

                if (rightService != null) {
                    gattRight = rightService.getmBluetoothGattRight();
                    writeDataToDevice(rightService.getmBluetoothGattRight(), UUID_characteristic, data);
                }
            } else {
                if (leftService != null) {
                    gattLeft = leftService.getmBluetoothGattLeft();
                    writeDataToDevice(leftService.getmBluetoothGattLeft(), UUID_characteristic, data);
                }
                if (rightService != null) {
                    gattRight = rightService.getmBluetoothGattRight();
                    writeDataToDevice(rightService.getmBluetoothGattRight(), UUID_characteristic, data);
                }
            }
        }
    }

    /**
     * Passes a null retry record, so a failure here starts a fresh ReSend.
     */
    private void writeDataToDevice(BluetoothGatt mBluetoothGatt, UUID characteristic, byte[] Wbuffer) {

        writeDataToDevice(mBluetoothGatt, characteristic, Wbuffer, null);
    }

    private void writeDataToDevice(BluetoothGatt mBluetoothGatt, UUID characteristic, byte[] Wbuffer, ReSend reSend) {
        String valueString = "";
        // Builds a lowercase hex string, two digits per byte, for the log. & 0xff stops negative
        // bytes from sign-extending, so {0x01, 0x52, (byte)0xA7} logs as 0152a7.
        for (int i = 0; i < Wbuffer.length; i++) {
            String temp = Integer.toHexString(Wbuffer[i] & 0xff);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            valueString += temp;
        }
        Log.e("writeDataToDevice", "valueString" + valueString);

        if (mBluetoothGatt == null) {
            Log.e("writeDataToDevice", "gatt null");
            return;
        }
        if (characteristic == null) {
            Log.e("writeDataToDevice", "uuid null");
            return;
        }
        if (Wbuffer == null) {
            Log.e("writeDataToDevice", "data null");
            return;
        }
        // && binds tighter than ||, so the write is skipped when this GATT is the cached left one
        // and the left shoe is charging, or likewise for the right.
        if (mBluetoothGatt == gattLeft && Tools.isChargeLeft() || mBluetoothGatt == gattRight && Tools.isChargeRight()) {
            return;
        }
        BluetoothGattService mBluetoothGattSwipeService = mBluetoothGatt
                .getService(BluetoothLeftLeService.UUID_SERVICE_SWIPE);

        if (mBluetoothGattSwipeService == null) {
            Log.e("writeDataToDevice", "Service null");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = mBluetoothGattSwipeService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            Log.e("writeDataToDevice", "characteristic null");
            return;
        }
        gattCharacteristic.setValue(Wbuffer);
        // A false return means the write was not started; it then goes to the retry path.
        boolean b = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        if (!b) {
            // retry the write shortly via the handler
            if (reSend != null) {
                // An existing record only has its count increased; a new record keeps the GATT,
                // data and UUID so handler can repeat the same write.
                reSend.setRetryCount(reSend.getRetryCount() + 1);
            } else {
                reSend = new ReSend();
                reSend.setGatt(mBluetoothGatt);
                reSend.setData(Wbuffer);
                reSend.setUuid(characteristic);
            }
            // The retry is posted 30 ms later. handleMessage repeats it only while the count is
            // below 3, and each further failure raises the count, so the retries end.
            Message msg = new Message();
            msg.obj = reSend;
            handler.sendMessageDelayed(msg, 30);
        } else {
            // A successful write counts as proof of connection. The device address is compared,
            // ignoring case, first with the stored left MAC and then the right. A disconnected
            // state becomes connected, with a broadcast whose type extra is 1 for left and 3 for
            // right.
            String mac = mBluetoothGatt.getDevice().getAddress();
            if (!TextUtils.isEmpty(Tools.getLeftMacDevice())
                    && mac.equalsIgnoreCase(Tools.getLeftMacDevice())) {
                if (LEFT_STATE == BluetoothLeftLeService.STATE_DISCONNECTED) {
                    LEFT_STATE = BluetoothLeftLeService.STATE_CONNECTED;
                    final Intent intent = new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                    intent.putExtra("type", 1);
                    BaseApplication.getSelf().sendBroadcast(intent);
                }
            } else if (!TextUtils.isEmpty(Tools.getRightMacDevice())
                    && mac.equalsIgnoreCase(Tools.getRightMacDevice())) {
                if (RIGHT_STATE == BluetoothLeftLeService.STATE_DISCONNECTED) {
                    RIGHT_STATE = BluetoothLeftLeService.STATE_CONNECTED;
                    final Intent intent = new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                    intent.putExtra("type", 3);
                    BaseApplication.getSelf().sendBroadcast(intent);
                }
            }
        }
        Log.e("writeDataToDevice", characteristic.toString() + " " + b + ",gatt=" + mBluetoothGatt.getDevice().getName());
    }

    /**
     * Runs the same GATT and charge checks as the write path, but takes the service UUID as an
     * argument. The boolean result of readCharacteristic is ignored and nothing is retried.
     */
    private void readDataToDevice(BluetoothGatt mBluetoothGatt, UUID uuid_service, UUID uuid_characteristic) {
        if (mBluetoothGatt == null) {
            Log.e("writeDataToDevice", "gatt null");
            return;
        }
        if (mBluetoothGatt == gattLeft && Tools.isChargeLeft() || mBluetoothGatt == gattRight && Tools.isChargeRight()) {
            return;
        }
        BluetoothGattService mBluetoothGattSwipeService = mBluetoothGatt.getService(uuid_service);

        if (mBluetoothGattSwipeService == null) {
            Log.e("writeDataToDevice", "Service null");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = mBluetoothGattSwipeService
                .getCharacteristic(uuid_characteristic);
        if (gattCharacteristic == null) {
            Log.e("writeDataToDevice", "characteristic null");
            return;
        }
        mBluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Resets only the shared states and charge flags; the service and GATT fields are left as they
     * are.
     */
    public static void init() {
        LEFT_STATE = BluetoothLeftLeService.STATE_DISCONNECTED;
        RIGHT_STATE = BluetoothLeftLeService.STATE_DISCONNECTED;
        Tools.setChargeLeft(false);
        Tools.setChargeRight(false);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof ReSend) {
                ReSend send = (ReSend) msg.obj;
                // Retries stop once the record's count reaches 3.
                if (send.getRetryCount() < 3) {
                    Log.e("writeDataToDevice", "resend");
                    writeDataToDevice(send.getGatt(), send.getUuid(), send.getData(), send);
                }

            }

        }

    };

    public void setUpdate(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }
}
