package com.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.helper.Constants;
import com.welredor.BaseActivity;
import com.airleben.airlpt216.R;

import java.util.Set;

/**
 * This Activity lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends BaseActivity
{

    /**
     * Tag for Log
     */
    private static final String TAG = "DeviceListActivity";

    /**
     * Member fields
     */
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;

    /**
     * Member fields
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private Button connectButton;

    private static final int REQUEST_ENABLE_BT = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.device_list);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the button to perform device discovery
        Button scanButton = (Button) findViewById(R.id.button_scan);

        // starts the BT scan
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        connectButton = (Button)findViewById(R.id.btnBTon);

        // Requests enabling Bluetooth and closes this Activity
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);

                connectButton.setVisibility(View.GONE);
                finish();
            }
        });

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        bluetoothLeScanner = btAdapter.getBluetoothLeScanner();

        if(btAdapter.isEnabled()) {
            connectButton.setVisibility(View.GONE);
        } else {
            connectButton.setVisibility(View.VISIBLE);
        }

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize array adapters. One for already paired devices and/
        // one for newly discovered devices
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        // Find and set up the ListView for pared devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get a set of currently paired devices //
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        // Wenn BT Adapter ein geschaltet ist
        if(btAdapter.isEnabled()) {
            if (pairedDevices.size() > 0) {
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else {
                String noDevices = getResources().getText(R.string.none_paired).toString();
                pairedDevicesArrayAdapter.add(noDevices);
            }
        } else {
            String text = getResources().getString(R.string.bTnotActiv);
            pairedDevicesArrayAdapter.add(text);
            scanButton.setVisibility(View.GONE);
        }

        // Getting the Activity label
        try {
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).labelRes;
            if (labelRes != 0) {
                setTitle(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Error: " + e);
        }
    }

    /**
     * On destroy of Activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }
        // and no LE scan (stopScan throws while Bluetooth is off, which ends the scan anyway)
        if (scanCallback != null && btAdapter.isEnabled()) {
            bluetoothLeScanner.stopScan(scanCallback);
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothLeScanner
     */
    private void doDiscovery() {
        // Indicate scanning in the title
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        btAdapter.startDiscovery();

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice deviceLE = result.getDevice();
                String deviceDetails = deviceLE.getName() + "\n" + deviceLE.getAddress();
                if (mNewDevicesArrayAdapter.getPosition(deviceDetails) < 0) {
                    mNewDevicesArrayAdapter.add(deviceDetails);
                }
            }
        };
        bluetoothLeScanner.startScan(scanCallback);
    }

    // filtering die ausgegebene Meldung
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
            // Cancel discovery
            btAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();

            if (info.equals(getResources().getString(R.string.none_found))
                    || info.equals(getResources().getString(R.string.none_paired))
                    || info.equals(getResources().getString(R.string.bTnotActiv)))

                return;

            // ausgegebene Meldung muss mindestens 17 Zeichen haben
            String address = info.substring(info.length() - 17);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(Constants.DEVICE_ADDRESS, address);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };


    // "Listener" Broadcast Receiver when devcie  discovered
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery find a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // If it's not already paired, add it to the array
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Create string with the device name and address
                    String deviceDetails = device.getName() + "\n" + device.getAddress();
                    // Add the name and address to the ArrayAdapter

                    // filtering mehrfache ausgaben
                    if (mNewDevicesArrayAdapter.getPosition(deviceDetails) < 0)
                        mNewDevicesArrayAdapter.add(deviceDetails);
                }

               // When discovery is finished
            } if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // wenn keine BT-Devices gefunden wurden
                if (mNewDevicesArrayAdapter.getCount()==0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };
}
