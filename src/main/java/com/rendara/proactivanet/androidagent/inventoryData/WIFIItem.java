/*
 * Reports the Wi-Fi radio state and the networks saved on the device. fillAP sets a status
 * attribute on the WI-FI list itself, "1" when Wi-Fi is enabled. It then adds one AP item per
 * configured network, holding its SSID, a status of "1" if that SSID matches the current
 * connection, and a security label. fillItems calls complete() afterwards. Exceptions are recorded
 * with addError and stop the loop, keeping any items already added.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

import java.util.List;

/**
 * Extrae los datos de las redes WI-Fi configuradas en el dispositivo
 * y el estado de la conexión WI-Fi.
 *
 */


public class WIFIItem extends InventoryItemList {


    protected static final String APN_SECURITY_ATT = "security";
    protected static final String AP_STATUS_ATT = "status";
    protected static final String AP_SSID_ATT = "ssid";
    public static final String AP_TAG = "AP";
    public static final String OPEN = "None";
    public static final String WPA = "WPA";
    public static final String WEP = "WEP";
    public static final String WPA2 = "WPA2";
    public static final String WPA_EAP = "WPA-EAP";
    public static final String IEEE8021X = "IEEE8021X";
    public static final String WIFI_TAG = "WI-FI";

    public WIFIItem(Context context, InventoryErrors listError, InventoryItemListener listener) {
        super(context, WIFI_TAG, listError);
        setListener(listener);
    }

    @Override
    protected void fillItems() {
        fillAP();
        super.complete();
    }

    protected void fillAP() {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // getConfiguredNetworks may return null, in which case the status attribute is still
            // set below but no AP items are added.
            List<WifiConfiguration> listWifis= wifiManager.getConfiguredNetworks();

            if (wifiManager != null && wifiManager.isWifiEnabled())
                addAttribute(AP_STATUS_ATT, "1");
            else addAttribute(AP_STATUS_ATT, "0");

            if (listWifis != null) {
                // Wi-Fi SSIDs may be wrapped in double quotes, so quotes are stripped from both
                // sides before comparing. For example, "\"Office\"" becomes Office. When not
                // connected, currentSsid is an empty string.
                String currentSsid = getCurrentSsid().replace("\"", "");
                int size = listWifis.size();
                for (int i = 0; i < size; i++) {
                    WifiConfiguration redWifi = listWifis.get(i);

                    String ssid = redWifi.SSID.replace("\"", "");

                    InventoryItem item = new InventoryItem(mContext, AP_TAG, mErrorList);
                    item.addAttribute(AP_SSID_ATT, ssid);
                    // The match ignores case, so "office" and "Office" both mark a network as
                    // connected.
                    item.addAttribute(AP_STATUS_ATT, ssid.equalsIgnoreCase(currentSsid.replace("\"", "")) ? "1" : "0");
                    item.addAttribute(APN_SECURITY_ATT, getWifiConfigurationSecurity(redWifi));
                    addInventoryItem(item);
                }
            }
        } catch (Exception e) {
            addError(e.getMessage());
        }

    }



    /**
     * Checks are made in a fixed order. With KeyMgmt NONE, the result is "None" unless shared
     * authentication is paired with a WEP40 or WEP104 group cipher, which gives "WEP". Otherwise
     * RSN wins first, then WPA_EAP, IEEE8021X and the WPA protocol. For example, a configuration
     * allowing both the WPA and RSN protocols is reported as "WPA2", and one matching none of
     * these stays "None".
     */
    public static String getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {
        String  security= OPEN;
        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            if (wifiConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED) &&
                    (wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) ||
                            wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))) {
                security=WEP;
            }
        } else {
            if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                security= WPA2;
            } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                security=WPA_EAP;
            } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                security= IEEE8021X;
            } else if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                security= WPA;
            }
        }
        return security;
    }


    /**
     * Returns the SSID as reported by WifiInfo, quotes included, only while the Wi-Fi network is
     * connected and the SSID is non-empty. Otherwise it returns an empty string.
     */
    public String getCurrentSsid() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                return connectionInfo.getSSID();
            }
        }
        return "";
    }
}
