/*
 * Checks DeviceListActivity against Robolectric's Bluetooth shadows. With Bluetooth off, the
 * activity offers to switch it on. With Bluetooth on, it lists paired devices, collects what a
 * classic discovery and an LE scan find into a second list, and returns the picked address.
 * items() copies a ListView's adapter into a list so whole lists can be compared. found() makes a
 * named remote device that the scans can report.
 */
package com.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.airleben.airlpt216.R;
import com.standin.LeakTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private static List<Object> items(DeviceListActivity list, int id) {
        ListAdapter adapter = ((ListView) list.findViewById(id)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static BluetoothDevice found(String name, String address) {
        // getRemoteDevice supplies a device for the address. Its name is set on the shadow because
        // the lists show both name and address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void offersToSwitchBluetoothOnWhenItIsOff() {
        // Switching the default adapter's shadow off makes the activity start as it would with
        // Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        View on = list.findViewById(R.id.btnBTon);
        assertEquals(View.VISIBLE, on.getVisibility());
        // While Bluetooth is off, the paired list holds only the bTnotActiv text and no devices.
        assertEquals(Arrays.asList(list.getString(R.string.bTnotActiv)), items(list, R.id.paired_devices));

        on.performClick();

        // The enable request must go out as an activity started for a result, and the list then
        // finishes itself.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(list).getNextStartedActivityForResult()); // asked once
        assertTrue(list.isFinishing());
    }

    @Test
    public void listsThePairedTesterAndWhatAScanFinds() {
        LeakTester.bluetoothOn();
        try (LeakTester tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55")) {
            ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
            DeviceListActivity list = controller.get();
            assertEquals(View.GONE, list.findViewById(R.id.btnBTon).getVisibility());
            // Paired devices are shown as the name, a newline, then the address.
            assertEquals(Arrays.asList("AirLPT 216\n00:11:22:33:44:55"), items(list, R.id.paired_devices));

            list.findViewById(R.id.button_scan).performClick();
            // The scan button starts classic discovery and also an LE scan, whose registered
            // callbacks are used below.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            ScanResult le = new ScanResult(found("LE tester", "00:11:22:33:44:66"), null, -50, 0);
            ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            // Every registered LE callback receives the result, just as the scanner would deliver
            // it.
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, le);
            }
            // Discovery reports the paired tester again, but it must not appear among the new
            // devices. Only the two others are expected.
            for (BluetoothDevice device : new BluetoothDevice[]{tester.device, found("SPP tester", "00:11:22:33:44:77")}) {
                list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            // Idling the main looper delivers the broadcasts to the activity's receiver.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());
            // The order follows arrival: the LE result came before the classic broadcasts.
            assertEquals(Arrays.asList("LE tester\n00:11:22:33:44:66", "SPP tester\n00:11:22:33:44:77"),
                    items(list, R.id.new_devices));

            // picking a device ends the list and its scan
            ListView found = list.findViewById(R.id.new_devices);
            found.performItemClick(found.getChildAt(0), 0, 0);
            // The result intent carries the address under device_address, which MainActivity
            // connects to.
            assertEquals("00:11:22:33:44:66", shadowOf(list).getResultIntent().getStringExtra("device_address"));
            controller.destroy();
            // Destroying the activity must remove its LE scan callback.
            assertTrue(scanner.getScanCallbacks().isEmpty());
        }
    }

    @Test
    public void saysNoneFoundWhenAScanFindsNothing() {
        LeakTester.bluetoothOn();
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);

        list.findViewById(R.id.button_scan).performClick();
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // A scan that finds nothing leaves the none_found text as the only item.
        assertEquals(Arrays.asList(list.getString(R.string.none_found)), items(list, R.id.new_devices));
    }
}
