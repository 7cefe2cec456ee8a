/*
 * Gives every activity that extends it the Bluetooth menu action. That item starts
 * DeviceListActivity for a result under MainActivity.REQUEST_CONNECT_DEVICE, and every other item
 * goes to AppCompatActivity.
 */
package com.welredor;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.airleben.airlpt216.R;
import com.connection.DeviceListActivity;

/**
 * Common base of the app's activities: the Bluetooth item of menu_main opens the device list,
 * whose chosen address MainActivity.onActivityResult connects to.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bluetooth) {
            startActivityForResult(new Intent(this, DeviceListActivity.class), MainActivity.REQUEST_CONNECT_DEVICE);
            // Returning true marks the item as handled here.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
