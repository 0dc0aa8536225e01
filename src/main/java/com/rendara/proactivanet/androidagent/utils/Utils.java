/*
 * Gathers device identity and environment details for inventory: identifiers, serial numbers, the
 * Wi-Fi MAC, host name, phone type, app version and last known location, plus hashing, hex and
 * date helpers. Each instance wraps a Context used for system services and permission checks.
 * Identifier lookups fall back through several sources in turn: hidden telephony methods and
 * system properties reached by reflection, then public APIs. Many lookups catch failures and
 * return an empty string or null instead. getDeviceID chains the IMEI, the wlan0 MAC and
 * ANDROID_ID.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaDrm;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Utils {

    protected Context mContext;

    /**
     * Uppercase digit table indexed by a 4-bit value in bytesToHex.
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public Utils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Fallback order: the IMEI for slot 0, then the wlan0 MAC with colons removed
     * (0a:1b:2c:3d:4e:5f becomes 0a1b2c3d4e5f), then Settings.Secure.ANDROID_ID.
     */
    public String getDeviceID() {
        String deviceId = geIMEI(0);
        if (deviceId == null || deviceId.isEmpty()) {
            String macAddress = getMacAddr();
            if (macAddress != null && !macAddress.isEmpty())
                deviceId = macAddress.replace(":", "");
            else
                deviceId = Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "DeviceID: " + deviceId);

        return deviceId;
    }

    public String getSerialNumber() {
        Class<?> c = null;
        String serialnum = null;
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // Calls the hidden SystemProperties.get(key, default) with "Error" as the default, so
            // "Error" marks an unset property and triggers the ril.serialnumber attempt.
            serialnum = (String) (get.invoke(c, "sys.serialnumber", "Error"));
            if (serialnum.equals("Error")) {
                serialnum = (String) (get.invoke(c, "ril.serialnumber", "Error"));
            }
        } catch (Exception e) {
            Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
        }

        // A value is accepted only if it is non-null, not the marker and not all zeros. For
        // example, "0000" is empty after removing zeros, so it is rejected.
        if (serialnum != null && !serialnum.equals("Error") && serialnum.replace("0", "").length() != 0)
            return serialnum;
        else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the other property lookups are tried only when
                // READ_PHONE_STATE is granted; without it no serial is reported.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {

                    // getAnotherSerialNumber tries a longer chain of properties and returns ""
                    // rather than "unknown".
                    serialnum = getAnotherSerialNumber();
                }
                else
                    serialnum = "";

                return serialnum;
            } else {

                // Below API 26, Build.SERIAL is returned as is, with no permission check.
                return Build.SERIAL;
            }

        }
    }

    public String getAppVersion() {

        try {
            // Returns the versionName of this app's own package; any lookup failure yields "".
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    public String getWifiMacAddress() {
        final WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getMacAddress();

    }

    /**
     * Uses the Bluetooth adapter name when it is non-empty, otherwise BRAND-MODEL. For example,
     * brand "B" and model "M" give "B-M".
     */
    public String getHost() {
        String BTName = BluetoothName();

        if (BTName == null || BTName.isEmpty())
            BTName = Build.BRAND + "-" + Build.MODEL;

        return BTName;
    }

    /**
     * Returns null when there is no adapter or when getName throws, such as when Bluetooth
     * permission is missing.
     */
    public String BluetoothName() {
        String result = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
                result = adapter.getName();
        } catch (Exception ex) {
        }
        return result;
    }

    public String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is examined; if none exists, the loop ends and ""
                // is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // wlan0 without a hardware address returns "" at once instead of trying other
                    // interfaces.
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // toHexString drops leading zeros, so byte 0x0A becomes "a" and an octet may
                    // have one digit.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String macTextOriginal = res1.toString();

                // Length 17 means six two-digit octets and five colons, already in canonical form.
                if (macTextOriginal.length() == 17)
                    return macTextOriginal;

                // Pad single-digit octets with a leading zero
                String[] parts = macTextOriginal.split(":");
                String macText = "";
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].length() < 2) {
                        parts[i] = "0" + parts[i];
                    }

                    macText += parts[i];
                    if (i < parts.length - 1)
                        macText += ":";
                }
                // For example, a:1b:2c:3d:4e:5f becomes 0a:1b:2c:3d:4e:5f. Hex letters stay
                // lowercase.
                return macText;
            }
        } catch (Exception e) {
            Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Error accediendo a la MAC Address WIFI");
        }
        return "";
    }

    // Elige el telefono que se quiere usear
    public String geIMEI(int simID) {

        // Tries the hidden getDeviceIdGemini(int), then getDeviceId(int), for the given slot. If
        // both are empty, it calls the public no-arg getDeviceId, which ignores simID and is
        // attempted only with READ_PHONE_STATE granted.
        String imei = "";
        String methodIMEI = "getDeviceIdGemini";

        imei = getDeviceIdBySlot(mContext, methodIMEI, simID);

        if (imei == null || imei.isEmpty()) {
            methodIMEI = "getDeviceId";

            imei = getDeviceIdBySlot(mContext, methodIMEI, simID);


        }
        // getDeviceIdBySlot returns "" rather than null, so this check never meets null. The
        // no-arg fallback can still return null.
        if (imei.isEmpty()) {

            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    imei = telephonyManager.getDeviceId();
                } catch (Exception ex) {
                }
            }
        }

        return imei;
    }


    private static String getDeviceIdBySlot(Context context, String methodIMEI, int simID) {
        String imei = "";

        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {

            // Finds a one-int-parameter method by name on the telephony service's runtime class
            // and invokes it with the slot. A missing method, a denied permission or any other
            // exception gives "", as does a null result.
            Object ob_phone = Class.forName(telephonyService.getClass().getName()).getMethod(methodIMEI, int.class).invoke(telephonyService, simID);

            if (ob_phone != null) {
                imei = ob_phone.toString();
            }
        } catch (Exception ex) {
            Log.d("PROACTIVANET", Utils.class.getSimpleName(), "Error accediendo a la SIM");
            imei = "";
        }

        return imei;
    }


    /**
     * Uses the same two reflective lookups as geIMEI but on slot 1, without the public fallback. A
     * non-empty ID for the second slot counts as dual SIM.
     */
    public boolean isDualSim() {
        String imei = "";

        String methodIMEI = "getDeviceIdGemini";

        imei = getDeviceIdBySlot(mContext, methodIMEI, 1);

        if (imei == null || imei.isEmpty()) {
            methodIMEI = "getDeviceId";

            imei = getDeviceIdBySlot(mContext, methodIMEI, 1);

        }

        return !imei.isEmpty();
    }

    public int gePhoneType() {
        // Unknown phone types map to 4
        int phoneType = 4;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Codes are NONE 0, GSM 1, CDMA 2 and SIP 3.
        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = 2;
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = 1;
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = 0;
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneType = 3;
                break;

        }
        return phoneType;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. It
     * returns null only if MD5 is unavailable; a null argument throws.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, and substring(1,3) keeps the last two. For
                // example, byte 0x05 becomes 0x105, then "105", then "05".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    public String getDate(long milliSeconds, String dateFormat) {
        // Formats in the default time zone and locale; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);
        return sdf.format(cal.getTime());
    }

    public Location getLocation() {
        // Most recent last known location among all providers
        Location location = null;
        Location location2 = null;
        LocationManager lm = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        for(String provider : lm.getAllProviders()) {
            // A lookup needs both fine and coarse permission. Without them location2 stays null
            // for every provider, so null is returned.
            if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                location2 = lm.getLastKnownLocation(provider);
            }

            if(location2 == null)
                continue;
            // A newer fix by getTime replaces the current one; on a tie, the earlier provider's
            // fix is kept.
            if(location == null || location2.getTime() > location.getTime())
                location = location2;
        }

        return location;
    }

    public void clearLog(){
        try {
            // Starts logcat -c to clear the log buffer. The call does not wait for the process,
            // and failures to start it are ignored.
            Runtime.getRuntime().exec("logcat -c");
        } catch (Exception e) {

        }
    }

    public String getSubscriberId(Context context) {
        String subId = null;
        // Read only below API 28 with READ_PHONE_STATE granted; otherwise the result is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                subId = telephonyManager.getSubscriberId();
        }

        return subId;
    }


    private String getAnotherSerialNumber()
    {
        Class<?> c_SystemProperties = null;
        String serialnum = "";
        try {
            c_SystemProperties = Class.forName("android.os.SystemProperties");
            Method get_Properties = c_SystemProperties.getMethod("get", String.class);
            // The one-argument SystemProperties.get returns "" for unset keys. That drives the
            // chain gsm.sn1, ril.serialnumber, ro.serialno, sys.serialnumber, then Build.SERIAL.
            String value = (String) (get_Properties.invoke(c_SystemProperties, "gsm.sn1"));
            if (value.equals(""))
                value = (String) (get_Properties.invoke(c_SystemProperties, "ril.serialnumber"));
            if ( value.equals(""))
                value = (String) (get_Properties.invoke(c_SystemProperties, "ro.serialno"));
            if ( value.equals(""))
                value = (String) (get_Properties.invoke(c_SystemProperties, "sys.serialnumber"));

            if ( value.equals(""))
                value = Build.SERIAL;

            // A final value of "unknown" or any exception leaves the result as "".
            if ( !value.equals("unknown"))
                serialnum = value;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialnum;
    }


    public String getAndroidSerial(){

        String result = Build.SERIAL;

        // When Build.SERIAL reads unknown in any letter case, the ID derived from MediaDrm is used
        // instead.
        if(result.equalsIgnoreCase("unknown")) {
            result = getWidevineSN();
        }

        return result;
    }

    private String getWidevineSN(){
        final UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        String wvId = "";

        // MediaDrm exists only from API 18, so earlier versions return "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return wvId;
        }
        MediaDrm wvDrm = null;
        try {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            // The device-unique-ID bytes are hashed with SHA-256 and hex-encoded, giving 64
            // uppercase characters. Any failure leaves "".
            byte[] wvIdByte = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(wvIdByte);
            byte[] bytes = digest.digest();
            wvId = bytesToHex(bytes);
        } catch (Exception e) {

        } finally {
            // MediaDrm.close exists from API 28; earlier versions free the object with release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES .P) {
                if(wvDrm != null)
                    wvDrm.close();
            } else {
                if(wvDrm != null)
                    wvDrm.release();
            }
        }


        return wvId;
    }

    /**
     * Turns each byte into two uppercase hex characters, high nibble first. For example, 0x3F
     * gives "3F" and -1 gives "FF"; an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
