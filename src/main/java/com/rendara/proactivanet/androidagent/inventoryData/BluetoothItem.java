/*
 * Reports the Bluetooth adapter's name, its MAC address without colons, and whether it is enabled.
 * When the adapter is on, its name and address are saved in Config; when it is off or absent,
 * missing values are taken from those saved ones. fillItem is synchronous and always completes the
 * node, even after an error.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.settings.Config;

public class BluetoothItem extends InventoryItem
{
    protected final static String BLUETOOTH_DEVICE_ATT = "deviceName";
    protected final static String BLUETOOTH_MAC_ATT = "mac";
    protected final static String BLUETOOTH_STATUS_ATT = "status";

    public final static String BLUETOOTH_TAG = "Bluetooth";

    public BluetoothItem(Context context, InventoryErrors errorList, InventoryItemListener listener)
    {
        super(context, BLUETOOTH_TAG, errorList);
        setListener(listener);
    }

    protected void fillItem()
    {
        BluetoothAdapter adapter = null;
        // A failure to obtain the adapter is treated like having no adapter.
        try
        {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e)
        {
            adapter = null;
        }
        try
        {
            Config config = Config.getInstance();
            String name = "", mac = "";
            // Status stays 0 unless the adapter reports itself enabled.
            String status = "0";

            if (adapter != null)
            {
                name = adapter.getName();
                mac = adapter.getAddress();
                if (mac != null)
                {
                    // Colons are removed, so AA:BB:CC:DD:EE:FF is reported as AABBCCDDEEFF.
                    mac = mac.replace(":", "");
                }
                if (adapter.isEnabled())
                    status = "1";
                // A disabled adapter may not report its name or address, so use the stored values
                if (!adapter.isEnabled())
                {
                    if (name == null || name.isEmpty()) name = config.getNameBluetooth();
                    if (mac == null || mac.isEmpty()) mac = config.getMACBluetooth().replace(":", "");
                } else
                {
                    // Saved while enabled so that a later run with the adapter off or unavailable
                    // can still report them; the MAC is stored without colons.
                    config.setMACBluetooth(mac);
                    config.setNameBluetooth(name);
                }
            }
            else
            {
                // With no adapter, the status stays 0 and the values come only from Config.
                name = config.getNameBluetooth();
                if (config.getMACBluetooth() != null)
                    mac = config.getMACBluetooth().replace(":", "");
            }
            addAttribute(BLUETOOTH_DEVICE_ATT, name);
            addAttribute(BLUETOOTH_MAC_ATT, mac);
            addAttribute(BLUETOOTH_STATUS_ATT, status);
        } catch (Exception e)
        {
            // An exception before the attributes are added leaves the node with no Bluetooth
            // attributes, only the error attribute that complete adds.
            addError(e.getMessage());
        }
        super.complete();
    }
}
