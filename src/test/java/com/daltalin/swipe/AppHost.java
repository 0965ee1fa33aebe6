/*
 * Helpers that drive the app under Robolectric the way the platform and the shoes would. startMain
 * clears static connection state left by earlier tests, switches Bluetooth on and registers both
 * shoe services for binding before MainActivity starts. The Bluetooth steps must run in order:
 * scanned feeds scan results, choose and the connect button make the app open GATT connections,
 * serve supplies each shoe's services and reports it connected, and charge injects battery
 * notifications. Every step idles the main looper so posted work has run before the caller
 * asserts.
 */
package com.daltalin.swipe;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalin.swipe.bluetooth.BluetoothLeftLeService;
import com.daltalin.swipe.bluetooth.BluetoothRightLeService;
import com.daltalin.swipe.bluetooth.SampleGattAttributes;
import com.daltalin.swipe.model.BlueModel;

import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_ONE;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_THREE;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_CHARACTERISTIC_SWIPE_TWO;
import static com.daltalin.swipe.bluetooth.BluetoothLeftLeService.UUID_SERVICE_SWIPE;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in starting the app: Bluetooth on, the two shoe services bound as Android binds
 * them, MainActivity started through its whole start-up.
 */
public class AppHost {

    /**
     * Hardware addresses of the fake left and right shoes, used both in scans and in connections.
     */
    public static final String LEFT = "AA:BB:CC:00:00:01";
    public static final String RIGHT = "AA:BB:CC:00:00:02";

    /** The last started MainActivity's lifecycle, as Android drives it. */
    public static ActivityController<MainActivity> main;

    public static MainActivity startMain() {
        // These statics outlive a single test in the same JVM. Without this reset, a later test
        // would start with an earlier test's shoes still marked connected.
        BlueModel.mBlueModel = null;
        BlueModel.LEFT_STATE = 0;
        BlueModel.RIGHT_STATE = 0;
        BluetoothLeftLeService.mConnectionLeftState = 0;
        BluetoothRightLeService.mConnectionRightState = 0;
        // Enabled before the activity exists, so its start-up sees Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registered before setup because the activity binds during start-up; an unregistered
        // intent would not get these binders.
        bind(BluetoothLeftLeService.class);
        bind(BluetoothRightLeService.class);
        // setup drives create, start, post-create, resume and visible in turn.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void bind(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        // Creates and starts the real service so that onBind returns its actual binder. A later
        // bindService for an equal intent then receives this binder and component name.
        Service service = Robolectric.setupService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** A device the shoe scan reports. */
    public static void scanned(String address, String name) {
        // The name is set on the device's shadow so the app reads it from the device it is handed.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every registered scan callback gets the device with a fixed RSSI and an empty scan
        // record. Nothing is delivered while the app is not scanning.
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        idle();
    }

    /** Taps the Shoes page's row of that address. */
    public static void choose(MainActivity activity, String address) {
        // Switching to the Shoes page first makes sure its fragment view, and therefore the list,
        // exist.
        ListView list = page(activity, 3).findViewById(R.id.mListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by address, so the order the scans added them in does not matter.
            if (((BluetoothDevice) list.getAdapter().getItem(i)).getAddress().equals(address)) {
                // The view argument is null; the list's listener gets position and id i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the scan result never reached the list.
        throw new AssertionError("no row for " + address);
    }

    /**
     * Finds, chooses and connects both shoes through the Shoes page, the shoes' GATT servers
     * answering as the shadows do; returns the left and the right GATT.
     */
    public static BluetoothGatt[] connectShoes(MainActivity activity) {
        BluetoothGatt[] gatts = startConnect(activity);
        // Five seconds of looper time lets the delayed work the app schedules after connecting run
        // to the end.
        idleFor(5000);
        return gatts;
    }

    /** connectShoes up to both shoes reporting connected, before the app has paired them. */
    public static BluetoothGatt[] startConnect(MainActivity activity) {
        scanned(LEFT, "SHOE-L");
        scanned(RIGHT, "SHOE-R");
        choose(activity, LEFT);
        choose(activity, RIGHT);
        // Taps connect; the services' GATT objects read just below exist only after this tap.
        page(activity, 3).findViewById(R.id.mTVConnectShose).performClick();
        idle();
        BluetoothGatt left = MainActivity.getLeftService().getmBluetoothGattLeft();
        BluetoothGatt right = MainActivity.getRightService().getmBluetoothGattRight();
        serve(left, LEFT);
        serve(right, RIGHT);
        idle();
        return new BluetoothGatt[] {left, right};
    }

    /** The shoe's GATT server: its light service and its firmware version, then connected. */
    public static void serve(BluetoothGatt gatt, String address) {
        // One service with a writable characteristic and two notifying ones. Each notifying
        // characteristic carries the standard client configuration descriptor that enables
        // notifications.
        BluetoothGattService swipe = new BluetoothGattService(UUID_SERVICE_SWIPE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        swipe.addCharacteristic(new BluetoothGattCharacteristic(UUID_CHARACTERISTIC_SWIPE_ONE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[] {UUID_CHARACTERISTIC_SWIPE_TWO, UUID_CHARACTERISTIC_SWIPE_THREE}) {
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            swipe.addCharacteristic(notify);
        }
        BluetoothGattService info = new BluetoothGattService(BlueModel.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(BlueModel.UUID_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The firmware version the app reads; tests expect "1.0" from here.
        version.setValue("1.0");
        info.addCharacteristic(version);
        // The services are added before notifyConnection so that a discovery after connecting
        // finds them.
        shadowOf(gatt).addDiscoverableService(swipe);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).notifyConnection(address);
    }

    /** A notification of the shoe's THREE characteristic: charging flag and battery percent. */
    public static void charge(BluetoothGatt gatt, boolean charging, int percent) {
        BluetoothGattCharacteristic c = gatt.getService(UUID_SERVICE_SWIPE)
                .getCharacteristic(UUID_CHARACTERISTIC_SWIPE_THREE);
        // The last two bytes carry the charging flag as 1 or 0 and the percent as one byte. A
        // percent above 127 wraps to a negative byte.
        c.setValue(new byte[] {0x03, 0x53, (byte) (charging ? 1 : 0), (byte) percent});
        // Invokes the app's own GATT callback directly, as a notification from the shoe would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle();
    }

    /**
     * Tab view IDs listed in page order, so index i is page i.
     */
    static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};

    /** Taps the tab of page i (0 lights, 1 music, 2 sound, 3 shoes, 4 settings); its view. */
    public static android.view.View page(MainActivity activity, int i) {
        // The tap comes first so the page's fragment has a view. The fragments list follows the
        // same order as the tabs.
        activity.findViewById(TABS[i]).performClick();
        idle();
        return activity.fragments.get(i).getView();
    }

    public static android.support.v4.app.Fragment fragment(MainActivity activity, int i) {
        return activity.fragments.get(i);
    }

    public static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
