/*
 * Records battery charge level, health, technology, temperature, status and voltage as attributes
 * of a single node. Unlike the synchronous sections, it completes asynchronously. fillItem only
 * registers a receiver for ACTION_BATTERY_CHANGED; the receiver fills the attributes, unregisters
 * itself and calls complete when the first broadcast arrives. Because that broadcast is sticky,
 * the current state reaches the receiver soon after registration rather than inside fillItem.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class BatteryItem extends InventoryItem
{
    protected final static String BATTERY_LEVEL_ATT = "chargeLevel";
    protected final static String BATTERY_HEALTH_ATT = "health";
    protected final static String BATTERY_TECH_ATT = "technology";
    protected final static String BATTERY_TEMP_ATT = "temperature";
    protected final static String BATTERY_STATUS_ATT = "status";
    protected final static String BATTERY_VOLTAGE_ATT = "voltage";
    public final static String BATTERY_TAG = "Battery";
    /**
     * Set to this in fillItem. The receiver writes through it, so it must be set before the
     * receiver is registered.
     */
    InventoryItem mParent;


    public BatteryItem(Context context, InventoryErrors errorList, InventoryItemListener listener)
    {
        super(context, BATTERY_TAG, "", errorList);
        setListener(listener);
    }


    protected void fillItem()
    {
        mParent = this;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The sticky battery intent means the receiver gets the current state without waiting for
        // a change.
        mContext.registerReceiver(mBatInfoReceiver, intentfilter);
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            // Missing extras default to 0. Level is stored as a float, so 85 becomes the text
            // 85.0.
            float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // Voltage arrives in millivolts and temperature in tenths of a degree Celsius; for
            // example, 4123 becomes 4.123 and 305 becomes 30.5.
            float voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0F;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0F;
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            mParent.addAttribute(BATTERY_LEVEL_ATT, "" + level);
            // A missing technology string is stored as an empty value by addAttribute.
            mParent.addAttribute(BATTERY_TECH_ATT, technology);
            mParent.addAttribute(BATTERY_VOLTAGE_ATT, voltage + "");
            mParent.addAttribute(BATTERY_HEALTH_ATT, getHealthString(health));
            mParent.addAttribute(BATTERY_TEMP_ATT, temperature + "");
            mParent.addAttribute(BATTERY_STATUS_ATT, getStatusString(status));

            // Unregistering after the first broadcast stops later battery changes from appending a
            // second set of attributes and completing the node again.
            mParent.getContext().unregisterReceiver(this);

            mParent.complete();
        }
    };

    /**
     * Maps the health code to a label. Any code not listed, including the 0 default, gives
     * Unknown.
     */
    private String getHealthString(int health)
    {
        switch (health)
        {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "Dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "Good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "Over Heat";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "Over Voltage";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "Failure";
            default:
                return "Unknown";
        }
    }

    /**
     * Same mapping for the charging status; unlisted codes, including the 0 default, give Unknown.
     */
    private String getStatusString(int status)
    {
        switch (status)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "Discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "Not Charging";
            default:
                return "Unknown";
        }
    }
}
