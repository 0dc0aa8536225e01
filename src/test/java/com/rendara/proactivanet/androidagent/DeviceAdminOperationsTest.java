/*
 * Tests pushed operations that need the agent's device admin: locking, wiping, passcodes, and the
 * install and removal of policy and Wi-Fi profiles. Before each test the agent is enrolled and its
 * admin component is set active on the shadow policy manager. Each test sends operations through
 * push and checks the codeResult in the reply. It then reads the effect back from
 * DevicePolicyManager, KeyguardManager, ConnectivityManager or WifiManager, and counts the rows in
 * the Profiles table.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Pushed operations that need the agent's device admin: lock, wipe, passcode and profiles. */
public class DeviceAdminOperationsTest extends PushTestCase {

    /**
     * The real API, used to read back the policies the agent set.
     */
    private DevicePolicyManager dpm;
    /**
     * The shadow exposes what the API does not: wipe calls, the last password set, and admin
     * activation.
     */
    private ShadowDevicePolicyManager shadowDpm;

    @Before
    public void activeAdmin() {
        enrolled();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowDpm = shadowOf(dpm);
        // Every test starts with the agent's admin active; the no-admin test removes it again.
        shadowDpm.setActiveAdmin(admin());
    }

    /**
     * Wraps an InstallProfile payload of profile_id, name and value, sent as one JSON string.
     */
    private JSONObject profile(String id, String name, String value) throws Exception {
        return push("InstallProfile", new JSONObject().put("profile_id", id).put("name", name).put("value", value).toString());
    }

    @Test
    public void deviceLockLocksTheDevice() throws Exception {
        assertEquals("1", push("DeviceLock", null).getString("codeResult"));
        // The lock is confirmed through KeyguardManager, not only through the reply.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void eraseDeviceWipesTheDevice() throws Exception {
        assertEquals("1", push("EraseDevice", null).getString("codeResult"));
        // Exactly one wipe is requested.
        assertEquals(1, shadowDpm.getWipeCalledTimes());
    }

    @Test
    public void clearPasscodeSetsThePasscodeOrExpiresIt() throws Exception {
        // A value sets it as the new password. A null payload instead makes the current passcode
        // expire, checked as a 1000 ms timeout.
        assertEquals("1", push("ClearPasscode", "4321").getString("codeResult"));
        assertEquals("4321", shadowDpm.getLastSetPassword());
        assertEquals("1", push("ClearPasscode", null).getString("codeResult"));
        assertEquals(1000, dpm.getPasswordExpirationTimeout(admin()));
    }

    @Test
    public void withoutDeviceAdminNothingIsDone() throws Exception {
        // Without an active admin the reply is "0", the message is device_admin_not_enable, and
        // the device stays unlocked.
        dpm.removeActiveAdmin(admin());
        JSONObject result = push("DeviceLock", null);
        assertEquals("0", result.getString("codeResult"));
        assertEquals(app.getString(R.string.device_admin_not_enable), result.getString("message"));
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void installProfileAppliesEachPasswordQuality() throws Exception {
        // The value is an index into this order: "0" is unspecified and "5" is complex.
        int[] qualities = {DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
                DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
                DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX};
        for (int i = 0; i < qualities.length; i++) {
            assertEquals("1", profile("Q", "PasswdQuality", String.valueOf(i)).getString("codeResult"));
            assertEquals(qualities[i], dpm.getPasswordQuality(admin()));
        }
        // Installing six times under the same id Q leaves a single row.
        assertEquals(1, rows(ProactivanetContract.Profiles.CONTENT_URI));
    }

    @Test
    public void installProfileAppliesThePasswordPolicies() throws Exception {
        shadowDpm.setActivePasswordSufficient(true);
        profile("P1", "PasswdLength", "6");
        profile("P2", "ComplexChars", "2");
        profile("P3", "Expiration", "30");
        profile("P4", "Retries", "5");
        profile("P5", "TimeToLock", "300");
        assertEquals("1", profile("P6", "DataEncryption", "true").getString("codeResult"));
        assertEquals(6, dpm.getPasswordMinimumLength(admin()));
        assertEquals(2, dpm.getPasswordMinimumSymbols(admin()));
        // Expiration is given in days: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms.
        assertEquals(30 * 24 * 3600 * 1000L, dpm.getPasswordExpirationTimeout(admin()));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin()));
        // TimeToLock is given in seconds: 300 s becomes 300,000 ms.
        assertEquals(300000, dpm.getMaximumTimeToLock(admin()));
        assertTrue(dpm.getStorageEncryption(admin()));
        assertEquals(6, rows(ProactivanetContract.Profiles.CONTENT_URI));

        // An unknown profile name is rejected, and its name appears in the message.
        JSONObject unknown = profile("P7", "Bluetooth", "false");
        assertEquals("0", unknown.getString("codeResult"));
        assertTrue(unknown.getString("message").contains("Bluetooth"));
        // A non-numeric value is rejected too. Neither failure adds a row, so the count stays at
        // 6.
        assertEquals("0", profile("P8", "Retries", "five").getString("codeResult"));
        assertEquals(6, rows(ProactivanetContract.Profiles.CONTENT_URI));
    }

    @Test
    public void installProfileRequestsTheWifiNetwork() throws Exception {
        // From Android Q the network is requested, and that is its success
        assertEquals("1", profile("W1", "WIFI", "{\"ssid\":\"Lab-5G\",\"password\":\"secret123\",\"encryption\":\"WPA\",\"hidden\":true}").getString("codeResult"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network request is registered for the Wi-Fi profile.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertEquals(1, rows(ProactivanetContract.Profiles.CONTENT_URI));
        // The network asked for is the one named, with the password as given
        Map<?, ?> callbacks = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(callbacks.values().iterator().next(), "request");
        WifiNetworkSpecifier asked = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        WifiNetworkSpecifier named = new WifiNetworkSpecifier.Builder().setSsid("Lab-5G").setWpa2Passphrase("secret123").setIsHiddenSsid(true).build();
        assertEquals(named, asked);
        // The passphrase is also compared on its own, so the test fails if the password given does
        // not reach the request.
        assertEquals(named.wifiConfiguration.preSharedKey, asked.wifiConfiguration.preSharedKey);
    }

    @Test
    public void passwordChangedSetsTheExpirationTimeoutOfTheStoredProfile() throws Exception {
        // Stores a profile whose 45-day expiration is reapplied on password change: 45 × 24 × 3600
        // × 1000 = 3,888,000,000 ms.
        profile("P1", "Expiration", "45");
        Intent changed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin());
        broadcast(changed);
        assertEquals(45 * 24 * 3600 * 1000L, dpm.getPasswordExpirationTimeout(admin()));
        // With no stored profile left, the next password change sets the timeout back to 0.
        app.getContentResolver().delete(ProactivanetContract.Profiles.CONTENT_URI, null, null);
        broadcast(changed);
        assertEquals(0L, dpm.getPasswordExpirationTimeout(admin()));
    }

    @Test
    public void removeProfileUndoesThePolicyOrTheWifi() throws Exception {
        profile("P1", "PasswdLength", "6");
        profile("W1", "WIFI", "{\"ssid\":\"Office\",\"password\":\"secret123\",\"encryption\":\"WPA\"}");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration office = new WifiConfiguration();
        // A configured network's SSID is written in double quotes, and removal must match it
        // against the profile's unquoted "Office".
        office.SSID = "\"Office\"";
        wifi.addNetwork(office);

        assertEquals("1", push("RemoveProfile", "P1").getString("codeResult"));
        // Removing the length profile puts the minimum length back to 0.
        assertEquals(0, dpm.getPasswordMinimumLength(admin()));
        assertEquals("1", push("RemoveProfile", "W1").getString("codeResult"));
        // Removing the Wi-Fi profile deletes the matching configured network, and the two removals
        // leave the table empty.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, rows(ProactivanetContract.Profiles.CONTENT_URI));
        // Removing an id that is already gone is answered with "0".
        assertEquals("0", push("RemoveProfile", "W1").getString("codeResult"));
    }
}
