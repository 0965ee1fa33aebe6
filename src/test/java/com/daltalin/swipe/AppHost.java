package com.daltalin.swipe;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.daltalin.swipe.bluetooth.BluetoothLeftLeService;
import com.daltalin.swipe.bluetooth.BluetoothRightLeService;
import com.daltalin.swipe.model.BlueModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in starting the app: Bluetooth on, the two shoe services bound as Android binds
 * them, MainActivity started through its whole start-up.
 */
public class AppHost {

    public static MainActivity startMain() {
        BlueModel.mBlueModel = null;
        BlueModel.LEFT_STATE = 0;
        BlueModel.RIGHT_STATE = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bind(BluetoothLeftLeService.class);
        bind(BluetoothRightLeService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void bind(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        Service service = Robolectric.setupService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }
}
