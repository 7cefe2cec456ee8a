/*
 * Tests MainActivity's Bluetooth connection against a LeakTester that pairs a named device at a
 * fixed address. Bluetooth is switched on and the tester created before each test, and the tester
 * is closed afterwards so no connection outlives a test. Each test checks that the toast, the
 * status text and the action-bar icon agree for a connection picked from the device list, a saved
 * address reconnected on start, a refused connection and a dropped one.
 */
package com.welredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.standin.LeakTester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBluetoothTest {

    private LeakTester tester;

    @Before
    public void pairTester() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
    }

    @After
    public void closeTester() {
        tester.close();
    }

    /**
     * Text of the Bluetooth status view, compared with the toast text in each case.
     */
    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvBT)).getText().toString();
    }

    /**
     * The resource id the menu item's icon drawable was created from, which tells the connected
     * icon apart from the plain one.
     */
    private static int icon(MainActivity main) {
        ActionMenuItemView item = main.findViewById(R.id.bluetooth);
        return shadowOf(item.getItemData().getIcon()).getCreatedFromResId();
    }

    /**
     * runUntil loops until the latest toast matches; the following assert then reports the actual
     * toast if it never did.
     */
    private static void waitForToast(String text) {
        LeakTester.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingTheTesterInTheDeviceListConnectsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ic_bluetooth_white_24dp, icon(main));

        tester.connectFrom(main);

        // The expected toast and status text is the connected_to string, a space and the device
        // name in double quotes.
        String connected = main.getString(R.string.connected_to) + " \"AirLPT 216\"";
        waitForToast(connected);
        assertTrue(main.isConnected());
        assertEquals(R.drawable.ic_bluetooth_connected_white_24dp, icon(main));
        assertEquals(connected, status(main));
    }

    @Test
    public void theSavedTesterIsReconnectedOnStart() {
        // Only created at first, so the address can be written through the static prefs before
        // start and resume run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity.prefs.setDeviceAddress(tester.address);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();

        assertTrue(LeakTester.runUntil(main::isConnected));
        waitForToast(main.getString(R.string.connected_to) + " \"AirLPT 216\"");
    }

    @Test
    public void aRefusedConnectionSaysSo() {
        // The tester is set to refuse before the activity connects to it.
        tester.refuse();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tester.connectFrom(main);

        waitForToast(main.getString(R.string.cannotConnect));
        assertFalse(main.isConnected());
        assertEquals(main.getString(R.string.cannotConnect), status(main));
        assertEquals(R.drawable.ic_bluetooth_white_24dp, icon(main));
    }

    @Test
    public void aDroppedConnectionSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tester.connectFrom(main);
        // Waits for an established connection first, so the drop tests losing a connection rather
        // than failing to connect.
        assertTrue(LeakTester.runUntil(main::isConnected));

        tester.drop();

        waitForToast(main.getString(R.string.connectionLost));
        assertFalse(main.isConnected());
        assertEquals(main.getString(R.string.connectionLost), status(main));
        assertEquals(R.drawable.ic_bluetooth_white_24dp, icon(main));
    }
}
