/*
 * Tests of the settings page, pager item 4, and of the phone-call alert. Switch states set through
 * the check boxes must survive finishing and restarting MainActivity, and Tools must report them.
 * The language dialog must relabel the tabs and the settings page at once. Call states pushed
 * through the shadow TelephonyManager must write fixed byte messages to both connected shoes, but
 * only while call alert is on and the activity is alive.
 */
package com.daltalin.swipe;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.daltalin.swipe.model.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.daltalin.swipe.AppHost.idle;
import static com.daltalin.swipe.AppHost.idleFor;
import static com.daltalin.swipe.AppHost.page;
import static com.daltalin.swipe.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Bytes each shoe's GATT must receive when a call starts ringing; END_PHONE holds those
     * expected when the call state returns to idle.
     */
    static final byte[] PHONE = {0x01, 0x52, (byte) 0xA3};
    static final byte[] END_PHONE = {0x01, 0x52, (byte) 0xA5};

    /**
     * Looks up mTVMessage under the content view of the most recently shown dialog and returns its
     * text.
     */
    static String message() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.mTVMessage);
    }

    @Test
    public void switchesAreSavedAndRowsExplained() {
        MainActivity activity = AppHost.startMain();
        View settings = page(activity, 4);
        assertEquals("1.0", text(settings, R.id.mTVVerionName));
        // One click on each box. After the restart, mCBCall reads unchecked and mCBBBound checked,
        // and Tools reports call alert off and button sounds on.
        settings.findViewById(R.id.mCBCall).performClick();
        settings.findViewById(R.id.mCBBBound).performClick();
        // Tapping a row, as opposed to its box, opens a dialog whose message is the row's
        // explanation: the string alert for the call row, button for the sounds row.
        settings.findViewById(R.id.mRLCall).performClick();
        assertEquals(activity.getString(R.string.alert), message());
        settings.findViewById(R.id.mRLSounds).performClick();
        assertEquals(activity.getString(R.string.button), message());
        activity.finish();

        // A second start must read the switches back from saved settings, since the first activity
        // and its views are gone.
        MainActivity again = AppHost.startMain();
        settings = page(again, 4);
        assertFalse(((CheckBox) settings.findViewById(R.id.mCBCall)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.mCBBBound)).isChecked());
        assertFalse(Tools.isCallAlert());
        assertTrue(Tools.isButtonSounds());
    }

    /**
     * Opens the language dialog, checks that it offers 11 entries, and picks the entry at row. The
     * idle afterwards lets the relabelling that the choice triggers run before anything is read.
     */
    static void chooseLanguage(View settings, int row) {
        settings.findViewById(R.id.language).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.getWindow().findViewById(R.id.mListView);
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void languageSwitchesEveryPage() {
        MainActivity activity = AppHost.startMain();
        View settings = page(activity, 4);
        // Row 10 sets "de". The tab titles, the settings title, the language label and the call
        // alert text must all change together.
        chooseLanguage(settings, 10);
        assertEquals("de", Tools.getLanguage());
        assertEquals("Lichter", text(activity.findViewById(R.id.tab1), R.id.title1));
        assertEquals("Schuhe", text(activity.findViewById(R.id.tab4), R.id.title4));
        assertEquals("Einstellungen", text(settings, R.id.mTVTitle));
        assertEquals("Deutsch", text(settings, R.id.mIVLanguage));
        // Compared against the activity's own string for call_alert, so the activity's resources
        // must have switched language as well as the visible texts.
        assertEquals(activity.getString(R.string.call_alert), text(settings, R.id.mTVAlert));

        // Row 2 returns to "en", showing that the switch works in both directions on the same live
        // pages.
        chooseLanguage(settings, 2);
        assertEquals("en", Tools.getLanguage());
        assertEquals("Lights", text(activity.findViewById(R.id.tab1), R.id.title1));
        assertEquals("Call alert", text(settings, R.id.mTVAlert));
    }

    /**
     * Sets the call state on the shadow TelephonyManager, then runs 600 ms of the looper so any
     * delayed reaction to the new state has happened.
     */
    static void call(int state) {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(state);
        idleFor(600);
    }

    @Test
    public void callsSignalTheShoesOnlyWithCallAlertOn() {
        MainActivity activity = AppHost.startMain();
        BluetoothGatt[] gatts = AppHost.connectShoes(activity);
        call(TelephonyManager.CALL_STATE_RINGING);
        // Ringing writes PHONE to both shoes, and the later idle state writes END_PHONE to both.
        assertArrayEquals(PHONE, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertArrayEquals(PHONE, shadowOf(gatts[1]).getLatestWrittenBytes());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertArrayEquals(END_PHONE, shadowOf(gatts[0]).getLatestWrittenBytes());
        assertArrayEquals(END_PHONE, shadowOf(gatts[1]).getLatestWrittenBytes());

        // With call alert off, neither ringing nor idle may write anything, so the left shoe's
        // latest bytes stay as they were before the calls.
        Tools.setCallAlert(false);
        byte[] before = shadowOf(gatts[0]).getLatestWrittenBytes();
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertArrayEquals(before, shadowOf(gatts[0]).getLatestWrittenBytes());

        // Call alert is on again, but once the activity is destroyed a ringing call must still
        // write nothing.
        Tools.setCallAlert(true);
        AppHost.main.destroy();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertArrayEquals(before, shadowOf(gatts[0]).getLatestWrittenBytes());
    }
}
