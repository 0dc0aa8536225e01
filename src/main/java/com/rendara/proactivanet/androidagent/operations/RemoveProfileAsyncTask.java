/*
 * Undoes one stored profile: it finds the profile's row by its id, reverses the profile's effect
 * on the device, and then deletes the row. A row named "WIFI" holds JSON with an SSID, and every
 * saved network with that SSID is removed. Any other name must exactly match one of seven
 * password, lock or encryption policies, and that policy is reset to its off value through the
 * device policy manager. The outcome goes into the inherited mResultCode (1 for success, 0 for
 * failure) and mResultMsg.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveProfileAsyncTask extends DeviceAdminAsyncTask {

    public RemoveProfileAsyncTask(Context context) {
        super(context);
    }

    /**
     * Looks the id up in the profiles table and acts on the first matching row only. The row is
     * deleted whatever result the undo step leaves in mResultCode.
     */
    @Override
    protected void executeDeviceAdminTask(String profileId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ProactivanetContract.Profiles.CONTENT_URI, null,
                String.format("%s = ?", ProactivanetContract.Profiles.PROFILE_ID),
                new String[]{profileId}, null);

        if (cursor.moveToFirst()) {
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            String profileName = cursor.getString(cursor.getColumnIndex("name"));
            String params = cursor.getString(cursor.getColumnIndex("value"));
            // The match is exact and case-sensitive, so "wifi" is handled as an unknown policy.
            if (profileName.equals("WIFI")) {
                removeWiFi(params);
            } else {
                removeConfigurationProfile(profileName, params);
            }

            // The delete uses the row's _id rather than the profile id, so only the row that was
            // just undone is removed.
            String[] selectionArgs = {String.valueOf(_id)};
            resolver.delete(ProactivanetContract.Profiles.CONTENT_URI, "_id= ?", selectionArgs);
        } else {
            // With no matching row, nothing is undone or deleted, and the failure message names
            // the requested id.
            mResultCode = 0;
            mResultMsg = "No existe el perfil: " + profileId;
        }

        cursor.close();

    }

    /*
        Removes every configured network whose SSID matches the profile's SSID.
     */
    private void removeWiFi(String params) {
        String ssid;
        try {
            JSONObject data = new JSONObject(params);

            ssid = data.getString(context.getString(R.string.extra_param_wifi_ssid));
            // WifiConfiguration stores a UTF-8 SSID wrapped in double quotes, so Office becomes
            // "Office" before the comparison. A value that already starts with a quote is left as
            // it is.
            if (!ssid.startsWith("\"")) {
                ssid = String.format("\"%s\"", ssid);
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // With Wi-Fi switched off the platform may give no list, and then no network is found.
            if (configuredNetworks == null) configuredNetworks = Collections.emptyList();

            // The removal results are ORed, so the call counts as a success if at least one
            // matching network was removed. For example, two matches that return false and then
            // true give true.
            boolean status = false;
            for (WifiConfiguration network : configuredNetworks) {
                if (network.SSID.equals(ssid)) {
                    status |= wifiManager.removeNetwork(network.networkId);
                }
            }

            if (status) {
                mResultCode = 1;
            } else {
                mResultCode = 0;
                mResultMsg = "La red WiFi " + ssid + " no se encontró en el dispositivo";
            }
        } catch (JSONException e) {
            mResultMsg = e.getMessage();
            mResultCode = 0;
        }
    }

    /**
     * The code starts at 1, and only an unrecognised name sets it back to 0. Each reset writes the
     * platform's "no restriction" value: unspecified quality, and 0 for the length, symbol,
     * expiration, wipe and lock limits. Encryption is turned off with false.
     */
    private void removeConfigurationProfile(String profileName, String params) {
        mResultCode = 1;
        
        if ("PasswdQuality".equals(profileName)) {
            mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver,
                    DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        } else if ("PasswdLength".equals(profileName)) {
            mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdminReceiver, 0);
        } else if ("ComplexChars".equals(profileName)) {
            mDevicePolicyManager.setPasswordMinimumSymbols(mDeviceAdminReceiver, 0);
        } else if ("Expiration".equals(profileName)) {
            mDevicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, 0);
        } else if ("Retries".equals(profileName)) {
            mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mDeviceAdminReceiver, 0);
        } else if ("TimeToLock".equals(profileName)) {
            mDevicePolicyManager.setMaximumTimeToLock(mDeviceAdminReceiver, 0);
        } else if ("DataEncryption".equals(profileName)) {
            mDevicePolicyManager.setStorageEncryption(mDeviceAdminReceiver, false);
        } else {
            mResultMsg = "Política (" + profileName + ") no reconocida" +
                    " [PasswdQuality, PasswdLength, ComplexChars, Expiration, Retries," +
                    " TimeToLock, DataEncryption]";
            mResultCode = 0;
        }
    }
}
