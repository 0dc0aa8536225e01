/*
 * Builds the "Configuration" inventory node from the current settings of the Config singleton. It
 * writes them as attributes and may add a nested "SSIDs" list. fillItem reads each setting in turn
 * and writes booleans as "1" or "0". It then parses the stored SSID string as a JSON array and
 * adds one "SSID" child for each element.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.json.JSONArray;

public class ConfigurationItem extends InventoryItemList{

    public static final String AGENT_TAG = "Configuration";
    public static final String SSID_TAG = "SSID";
    public static final String SSIDS_TAG = "SSIDs";
    protected static final String AGENT_DEBUG_ATT = "debug";
    protected static final String AGENT_METHOD_ATT = "sendMethod";
    protected static final String AGENT_FRECUENCY_ATT = "frequency";
    protected static final String AGENT_URL_ATT = "url";
    protected static final String AGENT_EXPIRATION_ATT = "agentExpiration";
    protected static final String AGENT_ACTIVEAUDIT_ATT = "activeAudit";
    protected static final String AGENT_NAME_ATT = "name";
    protected static final String AGENT_SSIDS_ATT = "ssids";

    /**
     * setListener runs inside the constructor, so the listener is already set when any method is
     * called on the new object.
     */
    public ConfigurationItem (Context context, InventoryErrors errList, InventoryItemListener listener)
    {
        super(context,  ConfigurationItem.AGENT_TAG, errList);
        setListener(listener);
    }



    @Override
    protected void fillItem() {

        try
        {
            Config config = Config.getInstance();
            addAttribute(AGENT_DEBUG_ATT, config.isAgentDebugMode() ? "1": "0");
            addAttribute(AGENT_METHOD_ATT, config.getSendMethod());
            // Frequency and URL are concatenated with an empty string, so a null URL is written as
            // the text "null" instead of a null attribute.
            addAttribute(AGENT_FRECUENCY_ATT, config.getFrecuency() + "");
            addAttribute(AGENT_URL_ATT, config.getUrl() + "");
            addAttribute(AGENT_EXPIRATION_ATT, config.getAgentExpirationSource());
            addAttribute(AGENT_ACTIVEAUDIT_ATT, config.isAgentActive() ? "1" : "0");

            InventoryItemList ssidList = new InventoryItemList(this.mContext, SSIDS_TAG, mErrorList);
            // The SSIDs child is attached only when the stored string is non-null and non-empty.
            // For example, ["HomeNet","Office"] yields two SSID items, named HomeNet and Office.
            if ((config.getSSIDS() != null) && (config.getSSIDS().length() > 0)) {

                JSONArray items = new JSONArray(config.getSSIDS());
                for (int i = 0; i < items.length(); ++i) {
                    InventoryItem item = new InventoryItem(this.mContext, SSID_TAG, mErrorList);
                    item.addAttribute(AGENT_NAME_ATT, items.get(i).toString());
                    ssidList.addInventoryItem(item);
                }

                // calculateMD5 runs on the nested list after all its children are added and before
                // the list is attached to this node.
                ssidList.calculateMD5();
                addInventoryItem(ssidList);

            }

            // complete() is inside the try block. If JSON parsing or any setting read throws, the
            // message is recorded with addError and complete() is not reached.
            super.complete();
        }
        catch (Exception ex)
        {
            this.addError(ex.getMessage());
        }
    }
}
