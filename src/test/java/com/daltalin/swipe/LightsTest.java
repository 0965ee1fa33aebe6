/*
 * Tests the Lights page against two connected fake shoes. Each test starts the app and connects
 * both shoes through AppHost. It then taps the sequence grid, the custom colour controls or power,
 * or injects battery notifications, and checks the bytes written and the icons and dialogs shown.
 * assertWritten compares both shoes' last writes, so it passes only when the same command reached
 * each shoe.
 */
package com.daltalin.swipe;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltalin.swipe.model.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.daltalin.swipe.AppHost.idle;
import static com.daltalin.swipe.AppHost.page;
import static com.daltalin.swipe.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {

    /**
     * Takes ints so values above 127 can be written as 0xff; the cast turns 0xff into -1.
     */
    static void assertWritten(BluetoothGatt[] gatts, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        assertArrayEquals(expected, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertArrayEquals(expected, shadowOf(gatts[1]).getLatestWrittenBytes());
    }

    static void touch(View view, float x, float y) {
        // Down and up at the same point 10 ms apart make a tap, dispatched straight to the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void tappedSequenceIsSentAndTheRestoredOneMarked() {
        // Stored before start-up, so connecting sends mode 6 to both shoes and its cell at
        // position 5 shows white.
        Tools.setLastMode(6);
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        assertWritten(gatts, 0x01, 0x52, 6);
        GridView grid = page(activity, 0).findViewById(R.id.mGridView);
        int white = activity.getResources().getColor(R.color.white);
        assertEquals(white, ((TextView) grid.getAdapter().getView(5, null, grid)).getCurrentTextColor());

        // Position 2 sends and saves mode 3, so grid positions are one less than the mode.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertWritten(gatts, 0x01, 0x52, 3);
        assertEquals(3, Tools.getLastMode());
        assertEquals(white, ((TextView) grid.getAdapter().getView(2, null, grid)).getCurrentTextColor());

        // Fires a services-discovered broadcast, then destroys the activity while delayed work is
        // still pending and runs 3 more seconds of that work.
        activity.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
        AppHost.idleFor(1500);
        AppHost.main.destroy();
        AppHost.idleFor(3000);
    }

    @Test
    public void theShoeLeftConnectedStillTakesSequences() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        // Only the right shoe disconnects, and the tap must still reach the left one.
        shadowOf(gatts[1]).notifyDisconnection(AppHost.RIGHT);
        idle();
        GridView grid = page(activity, 0).findViewById(R.id.mGridView);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertArrayEquals(new byte[] {0x01, 0x52, 2}, shadowOf(gatts[0]).getLatestWrittenBytes());
    }

    @Test
    public void customLightSendsWheelPresetBrightnessAndPower() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        View lights = page(activity, 0);
        lights.findViewById(R.id.mIVCustomize).performClick();
        idle();

        View wheel = lights.findViewById(R.id.colorPickView);
        // Touching the wheel's centre sends this fixed command to both shoes.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        assertWritten(gatts, 0x05, 0x52, 0x80, 0xff, 0xff, 0xff, 0);

        SeekBar brightness = lights.findViewById(R.id.mSeekBar2);
        touch(brightness, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        // The expected red value is 255 scaled by the bar's progress plus 10, out of 100; progress
        // 40 gives 255*50/100 = 127. Requiring less than 255 proves the bar's position changed the
        // value.
        int red = 255 * (brightness.getProgress() + 10) / 100;
        assertTrue(red < 255);
        lights.findViewById(R.id.mCBRed).performClick();
        assertWritten(gatts, 0x05, 0x52, 0x80, red, 0, 0, 0);

        assertTrue(Tools.isPower());
        // Turning power off sends the off command, clears the stored flag and swaps the icon.
        lights.findViewById(R.id.mIVPower).performClick();
        assertWritten(gatts, 0x01, 0x52, 0x00);
        assertFalse(Tools.isPower());
        assertEquals(R.drawable.ic_power_normal, shadowOf(
                ((ImageView) lights.findViewById(R.id.mIVPower)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lowBatteryBlinksAndWarnsOnce() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        View lights = page(activity, 0);
        // At 50 percent the third battery icon shows.
        AppHost.charge(gatts[0], false, 50);
        assertEquals(R.drawable.ic_battery_3, shadowOf(
                ((ImageView) lights.findViewById(R.id.mIVCharge1)).getDrawable()).getCreatedFromResId());
        // At 5 percent the low-battery dialog opens and the lowest icon shows.
        AppHost.charge(gatts[0], false, 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.low_battery),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.mTVMessage));
        assertEquals(R.drawable.ic_battery_1, shadowOf(
                ((ImageView) lights.findViewById(R.id.mIVCharge1)).getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();
        // A second low reading after the dialog is dismissed opens nothing new, so the warning
        // appears only once.
        AppHost.charge(gatts[0], false, 5);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The charging flag shows the charging icon whatever the percent is.
        AppHost.charge(gatts[1], true, 60);
        assertEquals(R.drawable.ic_battery_charging, shadowOf(
                ((ImageView) lights.findViewById(R.id.mIVCharge2)).getDrawable()).getCreatedFromResId());
    }
}
