/*
 * On each broadcast, if the device has a Bluetooth adapter and it is enabled, copies the adapter's
 * name and address into the shared Config.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.settings.Config;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            Config config = Config.getInstance();
            String name = mBluetoothAdapter.getName();
            String address = mBluetoothAdapter.getAddress();

            // Null or empty values are skipped, so whatever was stored before stays.
            if (name != null && !name.isEmpty()) {
                config.setNameBluetooth(name);
            }

            if (address != null && !address.isEmpty()) {
                config.setMACBluetooth(address);
            }
        }
    }
}
