/*
 * Discovers nearby BLE shoes, lets the user pick a left and a right one, and then connects, pairs
 * or unpairs them through MainActivity's blueModel. Scan results go into devices, which backs the
 * list adapter. Tapping a row moves that device into mChoseDevice, where index 0 is the left shoe
 * and index 1 the right. connect() saves both choices through Tools and opens both links.
 * Connection progress comes back as broadcasts to receiver, which calls pair() once both sides
 * report connected and redraws the labels through mChoseDeviceChange(). The static
 * BlueModel.LEFT_STATE and RIGHT_STATE values are shared with the rest of the app and decide every
 * connected/disconnected branch here.
 */
package com.daltalin.swipe.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.adapter.DeviceAdapter;
import com.daltalin.swipe.dialog.CustomDialog;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Constant;
import com.daltalin.swipe.model.Device;
import com.daltalin.swipe.model.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class ShoesFragment extends Fragment {
    View mView;
    TextView mTVTitle, mTVDeviceLeft, mTVDeviceRight, mTVPair, mTVDel, mTVConnectSwipeLights, mTVConnectShose;
    DeviceAdapter adapter;
    ListView mListView;
    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    Animation animation;

    /**
     * Scan results shown in the list. This same list instance is handed to DeviceAdapter, so every
     * change must be followed by notifyDataSetChanged().
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * The chosen shoes, at most two. Position decides the side: 0 is left and 1 is right, both for
     * the labels and for the index passed to blueModel.connect().
     */
    ArrayList<Device> mChoseDevice = new ArrayList<Device>();

    private boolean mScanning;
    Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan timeout in milliseconds; scanLeDevice(true) posts runnable this long after starting a
     * scan.
     */
    private int SCAN_PERIOD = 15000;
    private ProgressDialog dialog;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Timestamps of the last handled services-discovered broadcast per type, used by receiver to
     * ignore repeats within 3 seconds.
     */
    long lastLeftConnectTime = 0;
    long lastRightConnectTime = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // onCreate normally inflates first, so this usually reuses the same view and its state
        // instead of inflating again.
        if (mView == null) {
            mView = View.inflate(getActivity(), R.layout.fragment_shoes, null);
            initView();
        }
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating here rather than in onCreateView lets initBluetooth() use adapter and the
        // views before the fragment's view is attached.
        if (mView == null) {
            mView = View.inflate(getActivity(), R.layout.fragment_shoes, null);
            initView();
            initBluetooth();
        }
        // Registered here and unregistered in onDestroy, so the receiver also gets updates while
        // the view is detached.
        getActivity().registerReceiver(receiver, makeIntentFilter());
    }

    /**
     * Removes every chosen shoe from the scan list. It walks backwards so that remove(i) does not
     * shift unvisited entries, and it matches addresses case-insensitively.
     */
    public void notifly() {
        for (Device device : mChoseDevice) {
            Log.e("mChoseDevice", device + "---");
            for (int i = devices.size() - 1; i >= 0; i--) {
                Log.e("devices", devices.get(i).getAddress());

                //check list contains mChoseDevice
                if (devices.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
                    devices.remove(i);
                }
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts to adapter power changes, to GATT service-discovery and disconnect broadcasts, and to
     * a "stop_scan" request.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final long curentTime = System.currentTimeMillis();
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.
                        getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth came back on, so re-run setup, which clears the list and
                        // starts a new scan.
                        initBluetooth();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // With the radio off, both sides are forced to disconnected so the labels
                        // and buttons redraw as disconnected.
                        BlueModel.LEFT_STATE = BluetoothGatt.STATE_DISCONNECTED;
                        BlueModel.RIGHT_STATE = BluetoothGatt.STATE_DISCONNECTED;
                        MainActivity.getLeftService().setBlueEnable(true);
                        MainActivity.getRightService().setBlueEnable(true);
                        ((MainActivity) getActivity()).setBlueEnable(false);
                        mChoseDeviceChange();

                        devices.clear();
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Each type has its own 3-second debounce. For example, a type 1 broadcast at
                // t=10000 ms followed by another at t=12000 ms returns early, which also skips the
                // label refresh below.
                int type = intent.getIntExtra("type", -1);
                if (type == 1) {
                    if (curentTime - lastLeftConnectTime < 3000) {
                        return;
                    }
                    lastLeftConnectTime = curentTime;
                    pair();
                } else if (type == 3) {
                    if (curentTime - lastRightConnectTime < 3000) {
                        return;
                    }
                    lastRightConnectTime = curentTime;
                    pair();
                }
                mChoseDeviceChange();

            } else if (action.equalsIgnoreCase("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                mChoseDeviceChange();
            } else if (action.equalsIgnoreCase("stop_scan")) {
                scanLeDevice(false);
            }
        }
    };

    /**
     * Every click plays the button sound first. Delete asks for confirmation, and connect
     * schedules a check 3 seconds later that warns if both shoes still are not connected.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Tools.soundsPlay();
            switch (v.getId()) {
                case R.id.mTVDel:
                    delete();
                    break;

                case R.id.mTVConnectShose:
                    isDisconnect = false;
                    if (connect()) {
                        // The message number is not read; mConnectHandler only checks the
                        // connection states when the message arrives.
                        mConnectHandler.sendEmptyMessageDelayed(3, 3000);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Does nothing when no shoe is chosen. Otherwise both shoe labels blink while the confirmation
     * dialog is open, and both buttons stop the blinking.
     */
    private void delete() {
        if (mChoseDevice.size() != 0) {
            mTVDeviceLeft.startAnimation(animation);
            mTVDeviceRight.startAnimation(animation);
            final CustomDialog builder = new CustomDialog(getActivity());
            builder.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    Tools.soundsPlay();

                    isDisconnect = true;
                    isConnect = false;

                    //delete
                    Tools.setLeftMacDevice("");
                    Tools.setRightMacDevice("");
                    Tools.clear();

                    ((MainActivity) getActivity()).blueModel.setDelPair(Constant.SHOE_LEFT);
                    ((MainActivity) getActivity()).blueModel.setDelPair(Constant.SHOE_RIGHT);

                    // The unpair commands above go out at once, and the disconnects are posted 500
                    // ms later, so the setDelPair calls are issued while the links are still open.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).blueModel.disconnect(0);
                            ((MainActivity) getActivity()).blueModel.disconnect(1);
                        }
                    }, 500);

                    mChoseDevice.clear();
                    BlueModel.LEFT_STATE = BluetoothGatt.STATE_DISCONNECTED;
                    BlueModel.RIGHT_STATE = BluetoothGatt.STATE_DISCONNECTED;

                    mChoseDeviceChange();
                    mTVDeviceLeft.clearAnimation();
                    mTVDeviceRight.clearAnimation();
                    mTVConnectShose.clearAnimation();

                    // Rescans one second after the delete so the freed shoes can show up in the
                    // list again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true);
                        }
                    }, 1000);
                }
            }).setNeutralButton(getString(android.R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    Tools.soundsPlay();
                    mTVDeviceLeft.clearAnimation();
                    mTVDeviceRight.clearAnimation();
                }
            }).setMessage(getString(R.string.sure_delete_shoes));
            builder.show();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The action strings must match those used by the broadcast senders; a mismatch means the
     * receiver never fires for that event.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("stop_scan");
        return intentFilter;
    }

    /**
     * Runs only when both sides are connected. Each unpaired side gets setPair after 1 s, and
     * pairDelay shifts the later steps. If both are already paired, showModel runs at 1 s and
     * readVersion at 2 s. If either side is unpaired, the steps run at 1 s, 2 s and 3 s.
     */
    private void pair() {
        if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_CONNECTED
                && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_CONNECTED) {
            long pairDelay = 0;
            if (!Tools.isPairLeft()) {
                pairDelay = 1000;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).blueModel.setPair(Constant.SHOE_LEFT);
                    }
                }, 1000);
            }

            if (!Tools.isPairRight()) {
                pairDelay = 1000;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).blueModel.setPair(Constant.SHOE_RIGHT);
                    }
                }, 1000);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).showModel(Tools.getLastMode());
                }
            }, 1000 + pairDelay);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlueModel.getInstance().readVersion();
                }
            }, 2000 + pairDelay);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; both use the activity context.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Redraws both shoe labels and the connect button from mChoseDevice and the shared BlueModel
     * states. It returns early while the views are not yet bound.
     */
    private void mChoseDeviceChange() {
        if (mTVDeviceLeft == null || mTVDeviceRight == null)
            return;
        mTVDeviceLeft.setVisibility(View.GONE);
        mTVDeviceRight.setVisibility(View.GONE);
        for (int i = 0; i < mChoseDevice.size(); i++) {
            // The first entry fills the left label and any later entry fills the right one. Each
            // label is white when its side is connected and gray otherwise.
            if (i == 0) {
                mTVDeviceLeft.setVisibility(View.VISIBLE);
                mTVDeviceLeft.setText(mChoseDevice.get(i).getName());
                if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_CONNECTED) {
                    mTVDeviceLeft.setTextColor(getResources().getColor(R.color.white));
                    mTVDeviceLeft.setBackgroundResource(R.drawable.shape_white);
                } else {
                    mTVDeviceLeft.setTextColor(getResources().getColor(R.color.gray));
                    mTVDeviceLeft.setBackgroundResource(R.drawable.shape_gray);
                }
            } else {
                mTVDeviceRight.setVisibility(View.VISIBLE);
                mTVDeviceRight.setText(mChoseDevice.get(i).getName());
                if (BlueModel.RIGHT_STATE == BluetoothGatt.STATE_CONNECTED) {
                    mTVDeviceRight.setTextColor(getResources().getColor(R.color.white));
                    mTVDeviceRight.setBackgroundResource(R.drawable.shape_white);
                } else {
                    mTVDeviceRight.setTextColor(getResources().getColor(R.color.gray));
                    mTVDeviceRight.setBackgroundResource(R.drawable.shape_gray);
                }
            }
        }

        // A mixed state, with one side connected and one not, leaves the connect button's text and
        // animation unchanged.
        if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_CONNECTED
                && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_CONNECTED) {
            isConnect = false;
            mTVConnectShose.setText(R.string.connected);
            mTVConnectShose.clearAnimation();

        } else if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_DISCONNECTED
                && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_DISCONNECTED) {

            isDisconnect = false;
            if (!isConnect) {
                mTVConnectShose.setText(R.string.connect_shoes);
            }
            // The button blinks only when a full pair is chosen but not connected.
            if (mChoseDevice.size() >= 2) {
                mTVConnectShose.startAnimation(animation);
            }
        }
    }

    /**
     * Posted 3 seconds after a connect attempt. If the two shoes are still not both connected, it
     * shows a dialog. The dialog's settings button asks to enable Bluetooth when it is off, or
     * otherwise opens the system Bluetooth settings.
     */
    private Handler mConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!(BlueModel.LEFT_STATE == BluetoothGatt.STATE_CONNECTED && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_CONNECTED)) {
                final CustomDialog builder = new CustomDialog(getActivity());
                builder.setMessage(getString(R.string.shoe_is_nearby))
                        .setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.dismiss();
                                Tools.soundsPlay();
                            }
                        }).setNeutralButton(getString(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mBluetoothAdapter == null) {
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                        }

                        // When no adapter exists, the toast is shown and the dialog stays open.
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(getActivity(), "error:bluetooth not supported", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }
                            builder.dismiss();
                            Tools.soundsPlay();
                        }
                    }
                }).show();
            }

        }
    };


    private boolean isConnect = false;
    private boolean isDisconnect = false;

    /**
     * Moves the tapped scan result into mChoseDevice if it is not there yet and fewer than two are
     * chosen. The first pick becomes left and the second becomes right.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice device = devices.get(position);
            //CHECK exit in mChoseDevice
            boolean flag = false;
            for (Device d : mChoseDevice) {
                if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                    flag = true;
                }
            }
            if (!flag && mChoseDevice.size() < 2) {
                devices.remove(device);
                mChoseDevice.add(new Device(device.getName(), device.getAddress()));
                mChoseDeviceChange();

                adapter.notifyDataSetChanged();
                // Once both sides are chosen, the connect button blinks to prompt the next step.
                if (mChoseDevice.size() >= 2) {
                    mTVConnectShose.startAnimation(animation);
                }
            }
            Tools.soundsPlay();
        }
    };

    /**
     * Returns true only when a connect was started. That needs two chosen shoes and at least one
     * side not connected. The button text must also not already be "connecting", because that text
     * serves as the in-progress guard against repeated taps.
     */
    private boolean connect() {
        Log.e("Shoes", "connect");
        boolean result = false;
        if (mChoseDevice.size() >= 2
                && (BlueModel.LEFT_STATE != BluetoothGatt.STATE_CONNECTED
                || BlueModel.RIGHT_STATE != BluetoothGatt.STATE_CONNECTED)
                && !mTVConnectShose.getText().toString().equalsIgnoreCase(getString(R.string.connecting))) {
            // The scan is stopped before connecting, so the LE scan and the new GATT connections
            // do not run at the same time.
            if (mScanning) {
                mScanning = false;
                scanLeDevice(false);
            }
            mTVConnectShose.setText(R.string.connecting);
            // Saves each chosen shoe's address and name under its side, then connects it with its
            // list index as the side number.
            for (int i = 0; i < mChoseDevice.size(); i++) {
                if (i == 0) {
                    Tools.setLeftMacDevice(mChoseDevice.get(i).getAddress());
                    Tools.setLeftNameDevice(mChoseDevice.get(i).getName());
                } else {
                    Tools.setRightMacDevice(mChoseDevice.get(i).getAddress());
                    Tools.setRightNameDevice(mChoseDevice.get(i).getName());
                }
                ((MainActivity) getActivity()).blueModel.connect(mChoseDevice.get(i).getAddress(), i);
            }
            if (mChoseDevice.size() == 1) {
                Tools.setCurrentSwipe(1);
            } else {
                Tools.setCurrentSwipe(3);
            }
            result = true;
        }
        return result;
    }

    /**
     * Scan timeout task posted by scanLeDevice(true). It stops the scan and hides the
     * pull-to-refresh spinner.
     */
    private Runnable runnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Does nothing without an adapter. Starting a scan cancels any pending timeout, stops a
     * running scan, re-arms the 15-second timeout, clears the list and starts scanning again, so
     * repeated pulls never stack timeouts.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter != null) {
            if (enable) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable);
                    if (mScanning) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    mHandler.postDelayed(runnable, SCAN_PERIOD);
                }

                if (devices != null && adapter != null) {
                    devices.clear();
                    adapter.notifyDataSetChanged();
                }

                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * The scan callback may arrive off the main thread, so the list work is moved to the UI thread
     * through the activity. It is skipped once the fragment is detached.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Keeps only named devices stronger than -100 dBm whose name starts with
                        // SHOE or shoe, contains Swipe, or contains energy in any case.
                        if (rssi > -100 && device != null && !TextUtils.isEmpty(device.getName())) {
                            boolean flag = false;
                            if (device.getName().startsWith("SHOE") || device.getName().startsWith("shoe") || device.getName().contains("Swipe") || device.getName().toLowerCase().contains("energy")) {
                                flag = true;
                            }

                            if (device != null) {
                                //CHECK IF exit on devices
                                boolean finalFlag = flag;
                                for (int i = 0; i < devices.size(); i++) {
                                    if (device.getAddress().equals(devices.get(i).getAddress())) {
                                        finalFlag = false;
                                    }
                                    flag = finalFlag;
                                }

                                //CHECK IF exit mChoseDevice
                                for (Device d : mChoseDevice) {
                                    if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                                        finalFlag = false;
                                    }
                                    flag = finalFlag;
                                }

                                //check list contains devices
                                for (BluetoothDevice d : devices) {
                                    if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                                        finalFlag = false;
                                    }
                                    flag = finalFlag;
                                }

                                if (flag) {
                                    devices.add(device);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }

        }
    };


    /**
     * Walks advertising data as length/type/data records, where length counts the type byte. Types
     * 0x02 and 0x03 hold 16-bit UUIDs, which are widened with the Bluetooth base UUID. Types 0x06
     * and 0x07 hold 128-bit UUIDs, stored least significant half first. For example, a record of
     * length 3 and type 0x03 yields one UUID and leaves length at 1, which ends that loop.
     */
    private List<UUID> parseUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            // A zero length marks the end of the significant data, so parsing stops there.
            if (length == 0) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02:
                case 0x03:
                    while (length >= 2) {
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06:
                case 0x07:
                    while (length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                default:
                    // Skips the data of an unhandled record; one is subtracted because the type
                    // byte was already read.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return uuids;
    }

    /**
     * Re-applies the localized texts after a language change. The connect button follows the same
     * connected/disconnected rules as mChoseDeviceChange, without touching isDisconnect.
     */
    public void reLanguage() {
        if (mTVTitle != null)
            mTVTitle.setText(R.string.shoes);
        if (mTVDel != null)
            mTVDel.setText(R.string.delete_shoes);
        if (mTVConnectSwipeLights != null)
            mTVConnectSwipeLights.setText(R.string.connect_swipe_lights);
        if (mTVPair != null)
            mTVPair.setText(R.string.pair_my_swipe_lights);

        if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_CONNECTED
                && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_CONNECTED) {
            mTVConnectShose.setText(R.string.connected);

        } else if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_DISCONNECTED
                && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_DISCONNECTED) {

            if (!isConnect) {
                mTVConnectShose.setText(R.string.connect_shoes);
            }
            if (mChoseDevice.size() >= 2) {
                mTVConnectShose.startAnimation(animation);
            }
        }
    }

    /**
     * Binds the views and listeners, creates the shared blink animation and restores the saved
     * shoe pair. It expects mView to be inflated already.
     */
    private void initView() {
        mHandler = new Handler();
        mListView = (ListView) mView.findViewById(R.id.mListView);
        mTVDel = (TextView) mView.findViewById(R.id.mTVDel);
        mTVConnectSwipeLights = (TextView) mView.findViewById(R.id.mTVConnectSwipeLights);
        mTVConnectShose = (TextView) mView.findViewById(R.id.mTVConnectShose);
        mTVPair = (TextView) mView.findViewById(R.id.mTVPair);
        mTVDeviceLeft = (TextView) mView.findViewById(R.id.mTVDeviceLeft);
        mTVDeviceRight = (TextView) mView.findViewById(R.id.mTVDeviceRight);
        mTVTitle = (TextView) mView.findViewById(R.id.mTVTitle);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.mSwipeRefreshLayout);

        adapter = new DeviceAdapter(getActivity(), devices);
        mListView.setAdapter(adapter);

        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        mListView.setOnItemClickListener(mItemClickListener);

        mTVDel.setOnClickListener(mOnClickListener);
        mTVConnectShose.setOnClickListener(mOnClickListener);

        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanLeDevice(true);
            }
        });


        // One alpha animation, fading between fully visible and invisible every 500 ms in both
        // directions, is shared by every view that blinks.
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        Log.e("Shoes Creat", "initView");
        // restore the saved shoes
        mChoseDevice.clear();
        // The right shoe is restored only when a left address is saved, which keeps a lone saved
        // shoe at index 0, the left side.
        if (!TextUtils.isEmpty(Tools.getLeftMacDevice())) {
            mChoseDevice.add(new Device(Tools.getLeftNameDevice(), Tools.getLeftMacDevice()));
            if (!TextUtils.isEmpty(Tools.getRightMacDevice())) {
                mChoseDevice.add(new Device(Tools.getRightNameDevice(), Tools.getRightMacDevice()));
                if (mChoseDevice.size() >= 2) {
                    mTVConnectShose.startAnimation(animation);
                }
            }
            mChoseDeviceChange();
        }
    }

    /**
     * Resolves the adapter, or shows a toast if the device has none. If Bluetooth is off, it asks
     * the user to enable it, and onActivityResult calls this again when the request is not
     * canceled. It still continues to close leftover links and start a scan.
     */
    private void initBluetooth() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "error:bluetooth not supported", Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            Log.e("Shoes", "initBlue");
            // When both sides are marked disconnected, any GATT handle still held is closed so
            // that a later connect starts fresh.
            if (BlueModel.LEFT_STATE == BluetoothGatt.STATE_DISCONNECTED && BlueModel.RIGHT_STATE == BluetoothGatt.STATE_DISCONNECTED) {
                if (((MainActivity) getActivity()).blueModel != null) {
                    if (((MainActivity) getActivity()).blueModel.gattLeft != null) {
                        ((MainActivity) getActivity()).blueModel.disconnect(0);
                    }
                    if (((MainActivity) getActivity()).blueModel.gattRight != null) {
                        ((MainActivity) getActivity()).blueModel.disconnect(1);
                    }
                }
            }

            devices.clear();
            adapter.notifyDataSetChanged();
            scanLeDevice(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than a cancel re-runs setup, so enabling Bluetooth from the system
        // dialog triggers a new scan.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_CANCELED) {
            initBluetooth();
        }
    }
}
