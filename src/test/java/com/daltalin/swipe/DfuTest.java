/*
 * Tests the firmware update screen with two connected fake shoes. Each test starts the app,
 * connects the shoes, sets both battery levels by notification, then opens the update screen from
 * Settings and waits for it to load the available version. The tests press the start control and
 * check three things: the bytes written to a shoe, the update service started for the bootloader
 * address that the scan reports, and how the screen reacts to progress and error broadcasts sent
 * as the update library sends them.
 */
package com.daltalin.swipe;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daltalin.swipe.model.Tools;
import com.daltalin.swipe.service.DfuLeftService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

import static com.daltalin.swipe.AppHost.idle;
import static com.daltalin.swipe.AppHost.idleFor;
import static com.daltalin.swipe.AppHost.page;
import static com.daltalin.swipe.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * Bytes the start control writes to a shoe, compared with the GATT's last write.
     */
    static final byte[] DFU = {0x01, 0x52, (byte) 0xA7};
    /**
     * Address the bootloader device appears under in the scan after that write.
     */
    static final String BOOTLOADER = "AA:BB:CC:00:00:0F";

    /** Opens DfuActivity the way the Settings page does, and waits for it to read update.json. */
    static DfuActivity openFromSettings(MainActivity activity) throws InterruptedException {
        View settings = page(activity, 4);
        // The new-firmware marker must be showing before the row is tapped.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.mTVNewFirmware).getVisibility());
        settings.findViewById(R.id.mRLFirmware).performClick();
        // Confirms the row's dialog; the activity it starts is then built from the captured
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class, intent).setup().get();
        // The version is filled in off the main thread, so this polls up to 50 times, 20 ms apart,
        // idling the looper each time. It gives up after about a second either way.
        for (int i = 0; i < 50 && text(dfu.getWindow().getDecorView(), R.id.mUpdateVersion1)
                .contains(dfu.getString(R.string.unkown)); i++) {
            Thread.sleep(20);
            idle();
        }
        return dfu;
    }

    /**
     * Returns the first started-service intent for that class, or null if none was started.
     */
    static Intent started(Class<?> service) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    static void progress(String address, int percent) {
        // Built with the update library's progress action and extras and sent through the local
        // broadcast manager, as the screen expects.
        Intent intent = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DATA, percent);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    MainActivity activity;
    BluetoothGatt[] gatts;

    /** Both shoes connected with these batteries, then the update screen opened. */
    DfuActivity open(int leftBattery, int rightBattery) throws InterruptedException {
        activity = AppHost.startMain();
        gatts = AppHost.connectShoes(activity);
        AppHost.charge(gatts[0], false, leftBattery);
        AppHost.charge(gatts[1], false, rightBattery);
        return openFromSettings(activity);
    }

    @Test
    public void updatesTheLeftShoeThenTheRight() throws Exception {
        DfuActivity dfu = open(50, 50);
        View screen = dfu.getWindow().getDecorView();
        // The current version comes from the fake GATT's "1.0". The update version is compared
        // only on its first 11 characters.
        assertEquals(dfu.getString(R.string.ver_type, "1.0", "zip"), text(screen, R.id.mCurrentVersion1));
        assertTrue(text(screen, R.id.mUpdateVersion2).startsWith(dfu.getString(R.string.ver_type, "1.1", "zip").substring(0, 11)));

        screen.findViewById(R.id.mS).performClick();
        // Pressing start writes to the left shoe first.
        assertArrayEquals(DFU, shadowOf(gatts[0]).getLatestWrittenBytes());
        // The update service is started only after the bootloader turns up in a scan.
        AppHost.scanned(BOOTLOADER, "SDFU00");
        Intent service = started(DfuLeftService.class);
        assertEquals(BOOTLOADER, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The firmware comes from the bundled raw resource.
        assertEquals(R.raw.energy, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        progress(BOOTLOADER, 40);
        assertEquals("40%", text(screen, R.id.mTVUpdateProgres));
        // Completion stores the new left version. After the ten-second idle, the same write goes
        // to the right shoe.
        progress(BOOTLOADER, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("1.1", Tools.getVersionLeft());
        idleFor(10000);
        assertArrayEquals(DFU, shadowOf(gatts[1]).getLatestWrittenBytes());
    }

    @Test
    public void errorOrTimeoutFailsAndFreesCancel() throws Exception {
        DfuActivity dfu = open(50, 50);
        TextView cancel = dfu.findViewById(R.id.mTVCancel);
        dfu.findViewById(R.id.mS).performClick();
        // Cancel stays disabled while an update is running.
        assertFalse(cancel.isClickable());
        // No bootloader is scanned this time, so after 30 seconds of looper time the screen fails
        // with the toast.
        idleFor(30000);
        assertEquals(dfu.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.isClickable());

        // Cleared so the next check sees only the toast caused by the error broadcast.
        ShadowToast.reset();
        dfu.findViewById(R.id.mS).performClick();
        assertFalse(cancel.isClickable());
        AppHost.scanned(BOOTLOADER, "SDFU00");
        assertEquals(BOOTLOADER, started(DfuLeftService.class).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        Intent error = new Intent(DfuBaseService.BROADCAST_ERROR);
        error.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, BOOTLOADER);
        error.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_PROGRESS_LOST);
        // An error for the bootloader's address also ends in the failure toast and enables cancel
        // again.
        LocalBroadcastManager.getInstance(dfu).sendBroadcast(error);
        idle();
        assertEquals(dfu.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.isClickable());
    }

    @Test
    public void lowBatteryStartsNothing() throws Exception {
        // The right shoe is at 5 percent, so start is refused with the low-battery dialog even
        // though the left shoe is at 50.
        DfuActivity dfu = open(50, 5);
        byte[] before = shadowOf(gatts[0]).getLatestWrittenBytes();
        dfu.findViewById(R.id.mS).performClick();
        assertEquals(dfu.getString(R.string.low_battery),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.mTVMessage));
        // The left shoe's last write is unchanged and no update service was started.
        assertArrayEquals(before, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertNull(started(DfuLeftService.class));
    }
}
