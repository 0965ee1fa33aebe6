/*
 * Tests of the shoes page, pager item 3, and of the Bluetooth links to the left and right shoes.
 * Scan results, injected through AppHost.scanned, must be filtered to shoe names. Connecting
 * through AppHost.startConnect must write the pairing bytes, save both addresses and firmware
 * versions in Tools, and mark both sides connected in BlueModel; deleting must undo all of that.
 * Saved addresses must reconnect on their own, and Bluetooth state broadcasts must close the
 * links. Delays are played out with AppHost.idleFor.
 */
package com.daltalin.swipe;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Tools;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.daltalin.swipe.AppHost.LEFT;
import static com.daltalin.swipe.AppHost.RIGHT;
import static com.daltalin.swipe.AppHost.idle;
import static com.daltalin.swipe.AppHost.idleFor;
import static com.daltalin.swipe.AppHost.page;
import static com.daltalin.swipe.AppHost.scanned;
import static com.daltalin.swipe.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoesTest {
    /**
     * Bytes each shoe's GATT must receive when pairing; UNPAIR holds those expected when the shoes
     * are deleted.
     */
    static final byte[] PAIR = {0x01, 0x52, (byte) 0xA1};
    static final byte[] UNPAIR = {0x01, 0x52, (byte) 0xA2};

    @Test
    public void scanListsOnlyShoesAndPullDownScansAgain() throws Exception {
        MainActivity activity = AppHost.startMain();
        // The "Headphones" result must be dropped. The two shoe results are listed in arrival
        // order, so the right shoe is row 1, with its address as the row's second text line.
        scanned(LEFT, "SHOE-L");
        scanned("AA:BB:CC:00:00:09", "Headphones");
        scanned(RIGHT, "My Swipe");
        ListView list = page(activity, 3).findViewById(R.id.mListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(RIGHT, text(list.getAdapter().getView(1, null, list), android.R.id.text2));

        // A pull-down must empty the list and scan again, so a result already seen is listed once
        // more, counted from zero.
        pullDown(page(activity, 3).findViewById(R.id.mSwipeRefreshLayout));
        assertEquals(0, list.getAdapter().getCount());
        scanned(LEFT, "SHOE-L");
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The pull-down: what SwipeRefreshLayout calls once its spinner has come down. */
    static void pullDown(View view) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh without playing the drag gesture, but this
        // depends on the support library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        idle();
    }

    @Test
    public void connectSavesBothShoesAndPairsThem() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.startConnect(activity);
        // Pairing bytes must be on both GATTs after 1.1 s. The following 4 s let the saving, the
        // version reads and the status text finish.
        idleFor(1100);
        assertArrayEquals(PAIR, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertArrayEquals(PAIR, shadowOf(gatts[1]).getLatestWrittenBytes());
        idleFor(4000);
        assertEquals(LEFT, Tools.getLeftMacDevice());
        assertEquals(RIGHT, Tools.getRightMacDevice());
        assertTrue(BlueModel.isConnect(1) && BlueModel.isConnect(2));
        assertTrue(Tools.isPairLeft() && Tools.isPairRight());
        assertEquals(activity.getString(R.string.connected), text(page(activity, 3), R.id.mTVConnectShose));
        assertEquals("1.0", Tools.getVersionLeft());
        assertEquals("1.0", Tools.getVersionRight());
    }

    @Test
    public void deleteUnpairsForgetsAndScansAgain() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        // Delete asks for confirmation first; mButton2 in the dialog confirms it.
        page(activity, 3).findViewById(R.id.mTVDel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mButton2).performClick();
        // Confirming writes UNPAIR to both shoes at once.
        assertArrayEquals(UNPAIR, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertArrayEquals(UNPAIR, shadowOf(gatts[1]).getLatestWrittenBytes());
        // After 1.5 s the saved addresses must be empty strings, both GATTs closed, and exactly
        // one LE scan callback registered again.
        idleFor(1500);
        assertEquals("", Tools.getLeftMacDevice());
        assertEquals("", Tools.getRightMacDevice());
        assertTrue(shadowOf(gatts[0]).isClosed() && shadowOf(gatts[1]).isClosed());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void savedShoesReconnectAndBluetoothOffDropsThem() {
        MainActivity activity = AppHost.startMain();
        // Saving the two addresses starts no connection immediately. Within 5 s both services must
        // hold a GATT, so something that runs later picks up saved shoes.
        Tools.setLeftMacDevice(LEFT);
        Tools.setRightMacDevice(RIGHT);
        assertNull(MainActivity.getLeftService().getmBluetoothGattLeft());
        idleFor(5000);
        assertNotNull(MainActivity.getLeftService().getmBluetoothGattLeft());
        assertNotNull(MainActivity.getRightService().getmBluetoothGattRight());

        BluetoothGatt left = MainActivity.getLeftService().getmBluetoothGattLeft();
        BluetoothGatt right = MainActivity.getRightService().getmBluetoothGattRight();
        // AppHost.serve answers on each GATT as a shoe would; only after that do both sides count
        // as connected in BlueModel.
        AppHost.serve(left, LEFT);
        AppHost.serve(right, RIGHT);
        assertTrue(BlueModel.isConnect(1) && BlueModel.isConnect(2));
        // The broadcast of Bluetooth turning off must close both GATTs right away.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(shadowOf(left).isClosed() && shadowOf(right).isClosed());
        // Three round trips between pages happen before the dialogs are counted, so the one extra
        // dialog can only come from the STATE_OFF broadcast and not from revisiting the shoes
        // page.
        for (int trip = 0; trip < 3; trip++) {
            page(activity, 0);
            page(activity, 3);
        }
        int shown = ShadowDialog.getShownDialogs().size();
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.shoe_is_disable),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.mTVMessage));
    }

    /**
     * Sends an adapter state change broadcast carrying the given state, as the system would, and
     * idles so the registered receivers have run.
     */
    static void bluetooth(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }
}
