/*
 * Keeps the agent's persistent settings in one private SharedPreferences file and exposes a typed
 * getter/setter pair per key through a lazily created single instance. Setters write with apply(),
 * so the next getter sees the new value at once while the disk write happens in the background.
 * The setters for agent status, temporary status and last and next inventory date then call the
 * registered ConfigListeners in registration order on the caller's thread. The expiry check reads
 * the stored expiry day and may rewrite the agent status, and the WiFi check combines the stored
 * SSID list with the live connection.
 */
package com.rendara.proactivanet.androidagent.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.rendara.proactivanet.androidagent.ProactivanetApplication;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class Config {

    /**
     * The constants below are the stored preference keys; renaming one makes existing installs
     * read the default instead of their saved value.
     */
    public static final String PARAM_PERMISSION_NOTIFICATION = "permission_notification";

    public static final String PARAM_PERMISSION_NOTIFICATION_SHOWN = "permission_notification_shown";

    public static final String PARAM_NEW_PERMISSIONS_REQUIRED = "newPermissionsRequired";

    public static final String IGNORE_ADMIN = "ignore_admin";

    public static final String IGNORE_STATS = "ignore_stats";

    public static final String IGNORE_BATTERY_OPT = "ignore_battery_opt";

    public static final String IGNORE_CAMERA = "ignore_camera";

    public static final String IGNORE_ACCESS_COARSE_LOCATION = "ignore_access_coarse_location";

    public static final String IGNORE_ACCESS_FINE_LOCATION = "ignore_access_fine_location";

    public static final String IGNORE_ACCESS_BACKGROUND_LOCATION = "ignore_access_background_location";

    public static final String IGNORE_READ_CONTACTS = "ignore_read_contacts";

    public static final String IGNORE_GET_ACCOUNTS = "ignore_get_accounts";

    public static final String IGNORE_READ_PHONE_STATE = "ignore_read_phone_state";

    public static final String IGNORE_WRITE_EXTERNAL_STORAGE = "ignore_write_external_storage";

    public static final String IGNORE_PERMISSIONS_AUTO_RESET = "ignore_permissions_auto_reset";

    public static final String PARAM_EXTRA = "extra";

    public static final String PARAM_CLIENT_ID = "clientId";

    public static final String PARAM_FRECUENCY = "frecuency";

    public static final String PARAM_PK = "pk";

    public static final String PARAM_LAST_INVENTORY_DATE = "inventoryDate";

    public static final String PARAM_NEXT_INVENTORY_DATE = "nextInventoryDate";

    public static final String PARAM_URL = "serverURL";

    public static final String PARAM_TEMP_URL = "tempServerURL";

    public static final String PARAM_TOKEN = "token";

	public static final String PARAM_TOKEN_CONFIRMED = "tokenConfirmed";
	
	public static final String PARAM_OLD_TOKEN = "oldToken";

	public static final String PARAM_LAST_INVENTORY_GENERATION_DATE = "inventoryGenerationDate";

	public static final String PARAM_LAST_START = "lastStart";


	public static final String PARAM_PENDING_INVENTORY = "pendingInventory";

    public static final String PARAM_AGENT_STATUS = "agentStatus";

    public static final String PARAM_AGENT_TEMP_STATUS = "agentTempStatus";

    public static final String PARAM_AGENT_EXPIRATION = "agentExpiration";

    public static final String PARAM_AGENT_EXPIRATION_SOURCE = "agentExpirationSource";

    public static final String PARAM_APP_VERSION = "appVersion";

    public static final String PARAM_INVITATIONID = "invitationId";
    
    public static final String PARAM_TEMP_INVITATIONID = "tempInvitationId";

    public static final String PARAM_MAC_BT = "macBleutooth";
    
    public static final String PARAM_NAME_BT = "nameBluetooth";
    
    public static final String PARAM_AGENT_ACTIVE = "agentActive";
    
    public static final String PARAM_AGENT_DEBUG_MODE = "agentDebugMode";
    

    public static final String PARAM_PHONEID = "phoneId";
    
    public static final String PARAM_SSIDS = "SSIDs";

    public static final String PARAM_SEND_METHOD = "sendMethod";

    public static final String PARAM_TEMP_MOBILE_DATA_RX = "tempMobileDataRx";

    public static final String PARAM_TEMP_MOBILE_DATA_TX = "tempMobileDataTx";

    public static final String PARAM_ASK_BATTERY_OPTIMIZATION = "battery_optimization";

    public static final String PARAM_ASK_AUTOSTART = "auto_start";

    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static Config instance = null;

    private SharedPreferences mPrefs;

  	private List<ConfigListener> listeners = new ArrayList<ConfigListener>();
    
    final static String PREFERENCES = "SETTINGS_PREFERENCES";

    /**
     * Must be assigned before the constructor runs, because the constructor reads the app context
     * from it.
     */
    private static ProactivanetApplication application = null;

    private Config() {
    	// All settings live in the single file named by PREFERENCES, opened with MODE_PRIVATE.
    	mPrefs = application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Config getInstance() {
        // On the first call the application is captured before construction, because the
        // constructor needs it, and is then registered as the first listener, so it receives every
        // change notification.
        if (instance == null) {
            application = ProactivanetApplication.getInstance();
            instance = new Config();
            instance.registerListener(application);
        }
        return instance;
    }

  	public void registerListener(ConfigListener pi_oListener)
  	{
  		// A null listener is rejected with IllegalArgumentException, and a listener already in the
  		// list is not added again, so it is notified once per change.
  		if (pi_oListener == null)
  		{
  			throw new IllegalArgumentException();
  		}
  		if (pi_oListener != null)
  		{			
  			if (!listeners.contains(pi_oListener))
  			{
  				listeners.add(pi_oListener);
  			}
  		}
  	}
  	  
  	public void unregisterListener(ConfigListener pi_oListener)
  	{
  		// Removing a listener that was never registered leaves the list unchanged.
  		listeners.remove(pi_oListener);
  	}

    public boolean isAgentActive()
    {
        // Short-circuits: when the status is not 3, isAgentExpirated is not called, so its status
        // rewrite does not run here.
        return (getAgentStatus() == 3) && !(isAgentExpirated());
    }
    
    public boolean isAgentAuditAllowed()
    {
        // Expiry is checked first, so any status rewrite it makes is seen by the reads that
        // follow: stored status 5 with a future expiry becomes 3 first, and the method then
        // returns true.
        return !isAgentExpirated() && (getAgentStatus() == 3 || getAgentStatus() == 4);
    }

    public boolean isAgentDebugMode()
    {
        return mPrefs.getBoolean(PARAM_AGENT_DEBUG_MODE, false);
    }

    public void setAgentDebugMode(boolean value)
    {
        mPrefs.edit().putBoolean(PARAM_AGENT_DEBUG_MODE, value).apply();
    }


    public boolean isAgentExpirated()
    {
        try
        {
            // Parses the stored day as yyyyMMdd in the default time zone, giving local midnight at
            // the start of that day, so the agent counts as expired from the first moment of the
            // expiry day onward.
            boolean expirated = new Date().after(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(getAgentExpiration()));
            // Moves the status between paired values to match the expiry: 3 becomes 5 and 4
            // becomes 6 once expired, and 5 becomes 3 and 6 becomes 4 when the expiry lies in the
            // future again. Each change goes through setAgentStatus and notifies listeners.
            if (expirated && getAgentStatus() == 3)
            {
                setAgentStatus(5);
            }
            else if (expirated && getAgentStatus() == 4)
            {
                setAgentStatus(6);
            }
            else if (!expirated && getAgentStatus() == 5)
            {
                setAgentStatus(3);
            }
            else if (!expirated && getAgentStatus() == 6)
            {
                setAgentStatus(4);
            }
            return expirated;
        }
        catch (ParseException i_eExcepcion)
        {
            Log.w("PROACTIVANET", getClass().getSimpleName(),
                    i_eExcepcion.getMessage());
        }

        // An unparsable value, including the empty default when no expiry has been stored, counts
        // as expired, and no status rewrite happens in that case.
        return true;
    }

    public String getAgentExpiration()
    {
        return mPrefs.getString(PARAM_AGENT_EXPIRATION, "");
    }

    public void setAgentExpiration(String value)
    {
        mPrefs.edit().putString(PARAM_AGENT_EXPIRATION, value).apply();
    }

    public String getAgentExpirationSource()
    {
        return mPrefs.getString(PARAM_AGENT_EXPIRATION_SOURCE, "");
    }

    public void setAgentExpirationSource(String value)
    {
        mPrefs.edit().putString(PARAM_AGENT_EXPIRATION_SOURCE, value).apply();
    }

    public int getAgentStatus()
    {
        return mPrefs.getInt(PARAM_AGENT_STATUS, 0);
    }

    public void setAgentStatus(int value)
    {
        // Values 1 and 2 are dropped silently, with nothing stored and no listener notified. Any
        // other value is stored and notifies listeners, even when it equals the current status.
        if (value != 1 && value != 2) {
            mPrefs.edit().putInt(PARAM_AGENT_STATUS, value).apply();
            notifyAgentStatusChanged();
        }
    }

    public int getAgentTempStatus()
    {
        return mPrefs.getInt(PARAM_AGENT_TEMP_STATUS, 0);
    }

    public void setAgentTempStatus(int value)
    {
        // Unlike setAgentStatus, any value is stored here and listeners are notified on every
        // call.
        mPrefs.edit().putInt(PARAM_AGENT_TEMP_STATUS, value).apply();
        notifyAgentTempStatusChanged();
    }

    public int getAppVersion()
    {
        // Integer.MIN_VALUE is the default, so callers can tell that no version has ever been
        // stored.
        return mPrefs.getInt(PARAM_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setAppVersion(int value)
    {
        mPrefs.edit().putInt(PARAM_APP_VERSION, value).apply();
    }

    public String getClientId()
    {
        return mPrefs.getString(PARAM_CLIENT_ID, "");
    }

    public void setClientId(String value)
    {
    	mPrefs.edit().putString(PARAM_CLIENT_ID, value).apply();
    }

    public String getExtra()
    {
        return mPrefs.getString(PARAM_EXTRA, "");
    }

    public void setExtra(String value)
    {
    	mPrefs.edit().putString(PARAM_EXTRA, value).apply();
    }

    public int getFrecuency()
    {
        return mPrefs.getInt(PARAM_FRECUENCY, 0);
    }

    public void setFrecuency(int value)
    {
    	mPrefs.edit().putInt(PARAM_FRECUENCY, value).apply();
    }

    public int getFrecuencyMs()
    {
        // Converts the stored hour count to milliseconds: 24 gives 24 * 3,600,000 = 86,400,000.
        // The product is an int, so counts above 596 exceed Integer.MAX_VALUE and wrap around.
        return mPrefs.getInt(PARAM_FRECUENCY, 0) * 3600000;
    }

    public boolean isInventorySendAvailable()
    {
        // The send method "WiFi_3G" allows sending without any network check. Any other value,
        // including the empty default, needs a WiFi connection that passes isValidWifiConnected.
        return ("WiFi_3G".equals(getSendMethod()) || this.isValidWifiConnected());
    }

    public String getInvitationId()
    {
        return mPrefs.getString(PARAM_INVITATIONID, "");
    }

    public void setInvitationId(String pi_sInvId)
    {
    	mPrefs.edit().putString(PARAM_INVITATIONID, pi_sInvId).apply();
    }
    
    public String getTempInvitationId()
    {
        return mPrefs.getString(PARAM_TEMP_INVITATIONID, "");
    }

    public void setTempInvitationId(String pi_sTempInvId)
    {
    	mPrefs.edit().putString(PARAM_TEMP_INVITATIONID, pi_sTempInvId).apply();
    }

    public long getLastInventoryGenerationDate()
    {
        // When nothing is stored, the default is the current time at each call, so two reads can
        // differ; the same holds for the last and next inventory dates.
        return mPrefs.getLong(PARAM_LAST_INVENTORY_GENERATION_DATE, System.currentTimeMillis());
    }

    public void setLastInventoryGenerationDate(long value)
    {
    	mPrefs.edit().putLong(PARAM_LAST_INVENTORY_GENERATION_DATE, value).apply();
        
    }

    public long getLastInventoryDate()
    {
        return mPrefs.getLong(PARAM_LAST_INVENTORY_DATE, System.currentTimeMillis());
    }

    public void setLastInventoryDate(long value)
    {
    	mPrefs.edit().putLong(PARAM_LAST_INVENTORY_DATE, value).apply();
        // The date is stored before listeners are notified, so a listener that reads it back gets
        // the new value.
        notifyLastInventoryDateChanged();
    	
    }

    public long getLastStart()
    {
        // The default is the wall-clock time minus the time since boot, which is roughly the
        // wall-clock moment the device booted.
        return mPrefs.getLong(PARAM_LAST_START, (System.currentTimeMillis() - SystemClock.elapsedRealtime()));
    }

    public void setLastStart(long value)
    {
        mPrefs.edit().putLong(PARAM_LAST_START, value).apply();

    }

    public long getNextInventoryDate()
    {
        return mPrefs.getLong(PARAM_NEXT_INVENTORY_DATE, System.currentTimeMillis());
    }

    public void setNextInventoryDate(long value)
    {
        mPrefs.edit().putLong(PARAM_NEXT_INVENTORY_DATE, value).apply();
        notifyNextInventoryDateChanged();
    }
    
    public String getMACBluetooth()
    {
        return mPrefs.getString(PARAM_MAC_BT, "");
    }

    public String getNameBluetooth()
    {
        return mPrefs.getString(PARAM_NAME_BT, "");
    }
    public void setMACBluetooth(String value)
    {
    	mPrefs.edit().putString(PARAM_MAC_BT, value).apply();
    }

    public void setNameBluetooth(String value)
    {
    	mPrefs.edit().putString(PARAM_NAME_BT, value).apply();
    }

    public boolean isPendingInventory()
    {
        return (mPrefs.getBoolean(PARAM_PENDING_INVENTORY, false));
    }

    public void setPendingInventory(boolean value)
    {
    	mPrefs.edit().putBoolean(PARAM_PENDING_INVENTORY, value).apply();
    }
    
    public String getPhoneId()
    {
        return mPrefs.getString(PARAM_PHONEID, "");
    }

    public void setPhoneId(String value)
    {
    	mPrefs.edit().putString(PARAM_PHONEID, value).apply();
    }

    public String getPK()
    {
        return mPrefs.getString(PARAM_PK, "");
    }

    public void setPK(String value)
    {
    	mPrefs.edit().putString(PARAM_PK, value).apply();
    }
    
    public String getSendMethod()
    {
        return mPrefs.getString(PARAM_SEND_METHOD, "");
    }

    public void setSendMethod(String value)
    {
    	mPrefs.edit().putString(PARAM_SEND_METHOD, value).apply();
    }

    public String getSSIDS()
    {
        // The default "[]" parses as an empty JSON array, which isValidWifiConnected treats as
        // accepting any WiFi network.
        return mPrefs.getString(PARAM_SSIDS, "[]");
    }

    public void setSSIDS(String value)
    {
    	// A value that is not a JSON array makes isValidWifiConnected log a JSONException and
    	// return false.
    	mPrefs.edit().putString(PARAM_SSIDS, value).apply();
    }
    
    public String getToken()
    {
        return mPrefs.getString(PARAM_TOKEN, "");
    }

    public void setToken(String value)
    {
    	mPrefs.edit().putString(PARAM_TOKEN,value).apply();
    }

    public String getHost()
    {
        String host = "";
        try {
            // URI parsing needs no scheme or authority: the empty default parses but has no host,
            // so this returns null rather than empty. The empty string comes back only when
            // parsing throws.
            URI uri = new URI(getUrl());
            host = uri.getHost();
        } catch (URISyntaxException e) {
            // malformed URL: no host
        }
        return host;
    }
    public String getUrl()
    {
        return mPrefs.getString(PARAM_URL, "");
    }

    public void setUrl(String value)
    {
    	mPrefs.edit().putString(PARAM_URL, value).apply();
    }

	public String getTempUrl()
	{
		return mPrefs.getString(PARAM_TEMP_URL, "");
	}

	public void setTempUrl(String value)
	{
		mPrefs.edit().putString(PARAM_TEMP_URL, value).apply();
	}

	
    public long getTempMobileDataRX()
    {
        return mPrefs.getLong(PARAM_TEMP_MOBILE_DATA_RX, 0);
    }

    public void setTempMobileDataRX(long value)
    {
        mPrefs.edit().putLong(PARAM_TEMP_MOBILE_DATA_RX, value).apply();
    }

    public long getTempMobileDataTX()
    {
        return mPrefs.getLong(PARAM_TEMP_MOBILE_DATA_TX, 0);
    }

    public void setTempMobileDataTX(long value)
    {
        mPrefs.edit().putLong(PARAM_TEMP_MOBILE_DATA_TX, value).apply();
    }


    public boolean isValidWifiConnected() {
        try
        {
            // The SSID list is parsed first, so a malformed stored list ends in the catch block
            // and gives false even when WiFi is up.
            JSONArray ssids = new JSONArray(getSSIDS());

            Context context = ProactivanetApplication.getInstance().getAppContext();

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            // Only an active network of type WiFi that is connected goes on. No active network,
            // another network type, or a WiFi that is not yet connected gives false.
            if (netInfo == null
                    || netInfo.getType() != ConnectivityManager.TYPE_WIFI
                    || (netInfo.getType() == ConnectivityManager.TYPE_WIFI && !netInfo.isConnected()))
            {
                return false;
            }
            else
            {
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // Android reports the SSID in double quotes when it is UTF-8 decodable;
                // isValidSSID strips them before comparing.
                String name = wifiInfo.getSSID();

                if (name != null)
                {
                    // an empty SSID list accepts any WiFi network
                    return (ssids.length() == 0 || this.isValidSSID(name, ssids));
                }
                else
                {
                    return false;
                }
            }
        }
        catch (JSONException i_jeExcepcion)
        {
            Log.e("PROACTIVANET", getClass().getSimpleName(),
                    i_jeExcepcion.getMessage());
        }
        return false;
    }

    private boolean isValidSSID(String pi_sSSID, JSONArray pi_aSSIDS) throws JSONException
    {
        String ssid;
        for (int i = 0; i < pi_aSSIDS.length(); i++) {
            ssid = pi_aSSIDS.getString(i);
            // Removes every double quote from the current SSID and compares case-insensitively, so
            // a reported "Office" in quotes matches a stored office. The loop returns at the first
            // match, and a JSONException from getString reaches the caller's catch.
            if (ssid.compareToIgnoreCase(pi_sSSID.replace("\"", "")) == 0) {
                return true;
            }
        }
        return false;

    }
    
    private void notifyAgentTempStatusChanged()
    {
    	// Listeners run synchronously in list order. An exception from one skips the rest and
    	// leaves the setter after the value is already stored. A listener that registers or
    	// unregisters inside the callback makes the list iterator throw
    	// ConcurrentModificationException.
    	for (ConfigListener loObserver : listeners)
    	{
    		loObserver.agentTempStatusChanged();
    	}
    }
    
    private void notifyAgentStatusChanged()
    {
    	for (ConfigListener loObserver : listeners)
    	{
    		loObserver.agentStatusChanged();
    	}
    }

    private void notifyLastInventoryDateChanged()
    {
    	for (ConfigListener loObserver : listeners)
    	{
    		loObserver.lastInventoryDateChanged();
    	}
    }
    
    private void notifyNextInventoryDateChanged()
    {
    	for (ConfigListener loObserver : listeners)
    	{
    		loObserver.nextInventoryDateChanged();
    	}
    }

    public boolean isTokenConfirmed() {
        return mPrefs.getBoolean(PARAM_TOKEN_CONFIRMED, false);
    }

    public void setTokenConfirmed(boolean tokenConfirmed) {
        mPrefs.edit().putBoolean(PARAM_TOKEN_CONFIRMED, tokenConfirmed).apply();
    }

    public boolean askForBatteryOptimization() {
        // Defaults to true until false is stored; askForAutoStart and showPermissionNotification
        // follow the same rule.
        return mPrefs.getBoolean(PARAM_ASK_BATTERY_OPTIMIZATION, true);
    }

    public void setAskForBatteryOptimization(boolean value) {
        mPrefs.edit().putBoolean(PARAM_ASK_BATTERY_OPTIMIZATION, value).apply();
    }

    public boolean askForAutoStart() {
        return mPrefs.getBoolean(PARAM_ASK_AUTOSTART, true);
    }

    public void setAskForAutoStart(boolean value) {
        mPrefs.edit().putBoolean(PARAM_ASK_AUTOSTART, value).apply();
    }

    public String getOldToken() {
        return mPrefs.getString(PARAM_OLD_TOKEN, "");
    }

    public void setOldToken(String oldToken) {
        mPrefs.edit().putString(PARAM_OLD_TOKEN, oldToken).apply();
    }

    public boolean getPermissionMissed() {
        return mPrefs.getBoolean(PARAM_PERMISSION_NOTIFICATION, false);
    }

    public void setPermissionMissed(boolean value) {
        mPrefs.edit().putBoolean(PARAM_PERMISSION_NOTIFICATION, value).apply();
    }

    public boolean showPermissionNotification() {
        return mPrefs.getBoolean(PARAM_PERMISSION_NOTIFICATION_SHOWN, true);
    }

    public void setPermissionNotification(boolean value) {
        mPrefs.edit().putBoolean(PARAM_PERMISSION_NOTIFICATION_SHOWN, value).apply();
    }

    public Integer getNewPermissionsRequired() {
        // When nothing is stored, the default depends on the platform: 1 on Android 10 (API 29, Q)
        // and later, 0 before it.
        return mPrefs.getInt(PARAM_NEW_PERMISSIONS_REQUIRED, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? 1 : 0);
    }

    public void setNewPermissionsRequired(Integer value) {
        // The Integer is unboxed for putInt, so a null argument throws NullPointerException.
        mPrefs.edit().putInt(PARAM_NEW_PERMISSIONS_REQUIRED, value).apply();
    }

    /**
     * Each ignore flag from here on defaults to false, so none counts as ignored until its setter
     * stores true.
     */
    public boolean isAdminPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_ADMIN, false);
    }

    public void setAdminPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_ADMIN, value).apply();
    }

    public boolean isStatsPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_STATS, false);
    }

    public void setStatsPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_STATS, value).apply();
    }

    public boolean isBatteryPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_BATTERY_OPT, false);
    }

    public void setBatteryPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_BATTERY_OPT, value).apply();
    }

    public boolean isCameraPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_CAMERA, false);
    }

    public void setCameraPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_CAMERA, value).apply();
    }

    public boolean isCoarseLocationPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_ACCESS_COARSE_LOCATION, false);
    }

    public void setCoarseLocationPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_ACCESS_COARSE_LOCATION, value).apply();
    }

    public boolean isFineLocationPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_ACCESS_FINE_LOCATION, false);
    }

    public void setFineLocationPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_ACCESS_FINE_LOCATION, value).apply();
    }

    public boolean isBackgroundLocationPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_ACCESS_BACKGROUND_LOCATION, false);
    }

    public void setBackgroundLocationPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_ACCESS_BACKGROUND_LOCATION, value).apply();
    }

    public boolean isReadContactsPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_READ_CONTACTS, false);
    }

    public void setReadContactsPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_READ_CONTACTS, value).apply();
    }

    public boolean isGetAccountsPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_GET_ACCOUNTS, false);
    }

    public void setGetAccoountsPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_GET_ACCOUNTS, value).apply();
    }

    public boolean isReadPhoneStatePermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_READ_PHONE_STATE, false);
    }

    public void setReadPhoneStatePermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_READ_PHONE_STATE, value).apply();
    }

    public boolean isWriteExternalPermissionIgnored() {
        return mPrefs.getBoolean(IGNORE_WRITE_EXTERNAL_STORAGE, false);
    }

    public void setWriteExternalPermissionIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_WRITE_EXTERNAL_STORAGE, value).apply();
    }

    public boolean isPermissionsAutoResetIgnored() {
        return mPrefs.getBoolean(IGNORE_PERMISSIONS_AUTO_RESET, false);
    }

    public void setPermissionsAutoResetIgnored(boolean value) {
        mPrefs.edit().putBoolean(IGNORE_PERMISSIONS_AUTO_RESET, value).apply();
    }
}
