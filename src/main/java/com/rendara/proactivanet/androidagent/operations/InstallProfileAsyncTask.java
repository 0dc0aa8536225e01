/*
 * Applies one profile received as JSON, either a Wi-Fi network or a device-admin password or
 * encryption policy, and then records it in the Profiles content provider. executeDeviceAdminTask
 * reads the profile id, name and value, sends a name of WIFI to applyWiFiProfile and any other
 * name to applyConfigurationProfile, and saves the profile only when neither of them throws. The
 * outcome is reported through mResultCode and mResultMsg, which, like context,
 * mDevicePolicyManager and mDeviceAdminReceiver, come from DeviceAdminAsyncTask. A JSONException
 * or NumberFormatException thrown anywhere below ends the task with result code 0 and the
 * exception message, and the profile is then not saved.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.NonNull;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operación que gestiona las políticas de administración recibidas desde el Servidor
 */
public class InstallProfileAsyncTask extends DeviceAdminAsyncTask {

    public InstallProfileAsyncTask(Context context) {
        super(context);
    }

    /**
     * Parses params as a JSON object whose profile id, name and value keys are named by string
     * resources. All three keys are required, so a missing one throws JSONException before
     * anything is applied.
     */
    @Override
    protected void executeDeviceAdminTask(String params) {

        JSONObject policyJSON;
        try {
            // Extraer valores JSON
            policyJSON = new JSONObject(params);
            String profile_id = policyJSON.getString(context.getString(R.string.extra_param_profile_id));
            String name = policyJSON.getString(context.getString(R.string.extra_param_profile_name));
            String value = policyJSON.getString(context.getString(R.string.extra_param_profile_value));

            // Si el perfil es WiFi, es realiza en el método correspondiente
            if ("WIFI".equals(name)) {
                applyWiFiProfile(value);
            } else {
                applyConfigurationProfile(name, value);
            }
            
            // Saving runs whenever the apply step returns without throwing, so a password quality
            // rejected by the switch below (result code 0 but no exception) is still stored.
            saveProfile(profile_id, name, value);

        } catch (JSONException | NumberFormatException e) {
            Log.e("PROACTIVANET", getClass().getSimpleName(), e);
            // The failure is reported only through the result fields and is not rethrown to the
            // caller.
            mResultCode = 0;
            mResultMsg = e.getMessage();
        }
    }

    /**
     * Parses value as a Wi-Fi JSON object and makes the device use that network: from Android Q on
     * through a network request, before Q by adding a WifiConfiguration. When the object has no
     * SSID key nothing happens, and mResultCode keeps whatever value it already had. An unknown
     * encryption name throws JSONException only on the pre-Q path; from Q on, any name other than
     * WPA simply builds a specifier without a passphrase.
     */
    private void applyWiFiProfile(String value) throws JSONException {

        JSONObject wifiJsonObject = new JSONObject(value);
        // Filled in and used only on the pre-Q branch.
        WifiConfiguration wifiConfig = new WifiConfiguration();

        String encryption;

        if (wifiJsonObject.has(context.getString(R.string.extra_param_wifi_ssid))) {

            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Once an SSID is present the encryption key is required too, and its absence throws
            // JSONException before either branch runs.
            encryption = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_encryption));

            // From Android Q on, the network is requested through a specifier instead of being
            // added to the configured networks. Success is reported once the network is requested,
            // as the pre-Q branch reports it once added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                String sssid = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_ssid));
                // The specifier takes the SSID and password as they are: the double quotes a
                // WifiConfiguration would have around them are taken off, e.g. "Office" becomes Office.
                sssid = sssid.replaceAll("^\"(.*)\"$", "$1");
                // The password key is required on this branch even when the encryption is not WPA,
                // so a missing password throws JSONException.
                String password = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_password));
                password = password.replaceAll("^\"(.*)\"$", "$1");

                // optBoolean gives false when the hidden key is absent.
                boolean hidden = wifiJsonObject.optBoolean(context.getString(R.string.extra_param_wifi_hidden));

                WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder();
                specifier.setSsid(sssid);
                specifier.setIsHiddenSsid(hidden);

                // The passphrase stays set on the builder, so the specifier built again for the
                // request below carries it.
                if (encryption.equals("WPA")) specifier.setWpa2Passphrase(password).build();

                // Asks for a Wi-Fi network that has internet access, is not restricted and matches
                // the specifier.
                NetworkRequest request =
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .setNetworkSpecifier(specifier.build())
                                .build();

                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // When the network becomes available, the whole process is bound to it, so this
                // app's connections go through it. On loss, from M on, the binding is cleared and
                // the callback unregisters itself. The callback stays registered after
                // applyWiFiProfile returns.
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        Log.d("PROACTIVANET", getClass().getSimpleName(), "Nueva red WIFI: ");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Passing null returns the process to the system default network.
                            connectivityManager.bindProcessToNetwork(null);
                            connectivityManager.unregisterNetworkCallback(this);
                        }
                    }

                    @Override
                    public void onLosing(@NonNull Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        Log.d("PROACTIVANET", getClass().getSimpleName(), "onLosing");
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Log.d("PROACTIVANET", getClass().getSimpleName(), "Unavailable: ");
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                    }

                    @Override
                    public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                    }
                };

                //register network
                if (connectivityManager != null) {
                    // If the ConnectivityManager is null, no request is made and mResultCode keeps
                    // its earlier value.
                    connectivityManager.requestNetwork(request, networkCallback);
                    mResultCode = 1;
                }

            } else {

                // Si la red ya está configurada no se vuelve a añadir. With Wi-Fi switched off the
                // platform may give no list, and then the network is added.
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                if (configuredNetworks == null) configuredNetworks = Collections.emptyList();
                for (WifiConfiguration network : configuredNetworks) {
                    // Stored SSIDs have all double quotes removed and are compared exactly, case
                    // included, with the raw JSON SSID. For example, a stored "Office" matches
                    // Office, but a JSON value that itself contains the quotes would not match.
                    if (network.SSID.replace("\"", "").compareTo(wifiJsonObject.get(context.getString(R.string.extra_param_wifi_ssid)).toString()) == 0) {
                        // A match counts as success and leaves the existing configuration
                        // untouched, so a new password or other settings are not applied, and the
                        // profile is still saved.
                        mResultCode = 1;
                        return;
                    }
                }

                // Encryption names are matched exactly and case-sensitively, so for example "wpa"
                // falls through to the exception.
                if (encryption.equals("None")) {
                    configureUnsecureWifi(wifiConfig, wifiJsonObject);
                } else if (encryption.equals("WPA")) {
                    configureWPAWifi(wifiConfig, wifiJsonObject);
                } else if (encryption.equals("WEP")) {
                    configureWEPWifi(wifiConfig, wifiJsonObject);
                } else {
                    throw new JSONException("Tipo de seguridad desconocido en la red WiFi");
                }

                // addNetwork returns -1 when the platform rejects the configuration. That case is
                // turned into a JSONException so executeDeviceAdminTask reports it as a failure.
                int networkId = wifiManager.addNetwork(wifiConfig);

                if (networkId == -1) {
                    throw new JSONException("No se ha podido configurar la red " + wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_ssid)));
                }

                mResultCode = 1;
                Log.d("PROACTIVANET", getClass().getSimpleName(), "Nueva red WIFI: " + networkId);

            }
        }
    }

    /**
     * The password is quoted so it is stored as a passphrase.
     */
    private void configureWPAWifi(WifiConfiguration wifiConfig, JSONObject wifiJsonObject) throws JSONException {

        setCommonWifiConfiguration(wifiConfig, wifiJsonObject);

        String password = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_password));
        // Only a leading quote is checked. For example, secret becomes "secret", while a value
        // starting with a quote is left as it is.
        if (!password.startsWith("\"")) password = String.format("\"%s\"", password);
        wifiConfig.preSharedKey = password;
    }

    /**
     * Sets the common fields, then fills the allowed algorithm, cipher, key-management and
     * protocol sets from fixed masks via createBitSet. The password is stored unchanged as WEP key
     * 0, which is also the transmit key, and the other three key slots are empty strings.
     */
    private void configureWEPWifi(WifiConfiguration wifiConfig, JSONObject wifiJsonObject) throws JSONException {

        setCommonWifiConfiguration(wifiConfig, wifiJsonObject);

        String password = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_password));
        // Traced through createBitSet: 3 sets bits 0 and 1, 15 sets bits 0 to 3, 1 sets bit 0, and
        // 6 sets bits 1 and 2.
        wifiConfig.allowedAuthAlgorithms = createBitSet(3);
        wifiConfig.allowedGroupCiphers = createBitSet(15);
        wifiConfig.allowedKeyManagement = createBitSet(1);
        wifiConfig.allowedPairwiseCiphers = createBitSet(6);
        wifiConfig.allowedProtocols = createBitSet(3);

        wifiConfig.wepKeys = new String[]{password, "", "", ""};
        wifiConfig.wepTxKeyIndex = 0;
    }

    /**
     * Uses the same masks as the WEP setup, except that no auth-algorithm bit is set and no key of
     * any kind is stored.
     */
    private void configureUnsecureWifi(WifiConfiguration wifiConfig, JSONObject wifiJsonObject) throws JSONException {

        setCommonWifiConfiguration(wifiConfig, wifiJsonObject);

        wifiConfig.allowedAuthAlgorithms = new BitSet();
        wifiConfig.allowedGroupCiphers = createBitSet(15);
        wifiConfig.allowedKeyManagement = createBitSet(1);
        wifiConfig.allowedPairwiseCiphers = createBitSet(6);
        wifiConfig.allowedProtocols = createBitSet(3);

        wifiConfig.preSharedKey = null;
    }

    /**
     * Fills the SSID, hidden flag and status shared by the three pre-Q setups. The SSID gets
     * quotes added unless it already starts with one, so Office becomes "Office". The hidden and
     * autojoin keys default to false when absent, and autojoin false gives status DISABLED.
     */
    private void setCommonWifiConfiguration(WifiConfiguration wifiConfig, JSONObject wifiJsonObject) throws JSONException {
        //Datos comunes
        String sssid = wifiJsonObject.getString(context.getString(R.string.extra_param_wifi_ssid));
        if (!sssid.startsWith("\"")) sssid = String.format("\"%s\"", sssid);

        wifiConfig.SSID = sssid;
        wifiConfig.hiddenSSID = wifiJsonObject.optBoolean(context.getString(R.string.extra_param_wifi_hidden));

        boolean autojoin = wifiJsonObject.optBoolean(context.getString(R.string.extra_param_wifi_autojoin));
        wifiConfig.status = autojoin ? WifiConfiguration.Status.ENABLED : WifiConfiguration.Status.DISABLED;
    }

    // Crea un BitSet con los bits activos del valor entero
    private BitSet createBitSet(int integerValue) {
        BitSet bitSet = new BitSet();
        // Reads the value from the lowest bit upward. For example, 6 is 110 in binary: at i=0 the
        // value is even, then at i=1 and i=2 it is odd, so bits 1 and 2 are set, and the loop
        // stops once the value reaches 0. An input of 0 gives an empty set, and the unsigned shift
        // ends negative inputs after 32 steps.
        for (int i = 0; integerValue != 0; i++) {
            if (integerValue % 2 != 0) {
                bitSet.set(i);
            }
            integerValue >>>= 1;
        }
        return bitSet;
    }

    /**
     * mResultCode starts at 1 and only an out-of-range password quality sets it to 0. A
     * non-numeric value makes Integer.parseInt throw NumberFormatException, which
     * executeDeviceAdminTask reports as a failure.
     */
    private void applyConfigurationProfile(String name, String value) throws JSONException {

        mResultCode = 1;

        if ("PasswdQuality".equals(name)) {
            // Levels 0 to 5 map in order to the qualities from unspecified to complex. For
            // example, 2 selects numeric.
            int passwordQuality = Integer.parseInt(value);

            switch (passwordQuality) {
                case 0:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    break;
                case 1:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                    break;
                case 2:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                    break;
                case 3:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                    break;
                case 4:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                    break;
                case 5:
                    mDevicePolicyManager.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                    break;
                default:
                    mResultMsg = "Valor no válido para la calidad del password";
                    mResultCode = 0;
            }
        } else if ("PasswdLength".equals(name)) {
            // Minimum length and minimum symbols are passed on as given.
            mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdminReceiver, Integer.parseInt(value));

        } else if ("ComplexChars".equals(name)) {
            mDevicePolicyManager.setPasswordMinimumSymbols(mDeviceAdminReceiver, Integer.parseInt(value));

        } else if ("Expiration".equals(name)) {
            // Expiration arrives in days and is converted to milliseconds in long arithmetic. For
            // example, 30 gives 30 × 86,400,000 = 2,592,000,000 ms, which is larger than an int
            // can hold.
            mDevicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, Integer.parseInt(value) * 24L * 60 * 60 * 1000);

        } else if ("Retries".equals(name)) {
            mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mDeviceAdminReceiver, Integer.parseInt(value));

        } else if ("TimeToLock".equals(name)) {
            // TimeToLock arrives in seconds and is multiplied by 1000, so 60 becomes 60000 ms.
            mDevicePolicyManager.setMaximumTimeToLock(mDeviceAdminReceiver, Integer.parseInt(value) * 1000);

        } else if ("DataEncryption".equals(name)) {
            // parseBoolean returns true only for the text true, in any letter case. Any other
            // text, null included, gives false.
            mDevicePolicyManager.setStorageEncryption(mDeviceAdminReceiver, Boolean.parseBoolean(value));
        } else {
            // An unknown name throws, so executeDeviceAdminTask records the failure and the
            // profile is not saved.
            throw new JSONException("Política (" + name + ") no reconocida [PasswdQuality, PasswdLength, ComplexChars, Expiration, Retries, TimeToLock, DataEncryption]");
        }

        // This check runs after every recognised name, including DataEncryption and a rejected
        // quality. When it applies, the 10-second timeout replaces any expiration set above.
        if (!mDevicePolicyManager.isActivePasswordSufficient()) {
            //Si se ha cambiado la configuración de los password, es que van a requerirlo, pero todavía no se ha fijado uno que se ajuste a los nuevos requisitos
            //fijamos una caducidad del password de 10 segundos
            mDevicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, 10 * 1000);
        }
    }

    /**
     * Upserts the profile in the Profiles provider, keyed by profile id. A query finds out whether
     * a matching row exists; if so, that row's name and value are updated, otherwise a new row is
     * inserted.
     */
    private void saveProfile(String profile_id, String name, String value) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("value", value);

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(ProactivanetContract.Profiles.CONTENT_URI,
                null,
                String.format("%s = ?", ProactivanetContract.Profiles.PROFILE_ID),
                new String[]{profile_id},
                null);
        boolean updateRegister = cursor.getCount() > 0;
        cursor.close();

        if (updateRegister) {
            cr.update(ProactivanetContract.Profiles.CONTENT_URI,
                    contentValues,
                    String.format("%s = ?", ProactivanetContract.Profiles.PROFILE_ID),
                    new String[]{profile_id});
        } else {
            // profile_id is added only on insert, because the update already selects rows by it.
            contentValues.put("profile_id", profile_id);
            cr.insert(ProactivanetContract.Profiles.CONTENT_URI, contentValues);
        }
    }
}
