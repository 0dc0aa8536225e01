/*
 * Integer codes numbered 0 to 21, each used once, with no gaps or duplicates.
 */
package com.rendara.proactivanet.androidagent.utils;

public class Constants {
    public final static int RECEIVE_BOOT_COMPLETED = 0,
            INTERNET = 1,
            GET_ACCOUNTS = 2,
            READ_CONTACTS = 3,
            WAKE_LOCK = 4,
            ACCESS_WIFI_STATE = 5,
            CHANGE_WIFI_STATE = 6,
            ACCESS_NETWORK_STATE = 7,
            CHANGE_NETWORK_STATE = 8,
            READ_PHONE_STATE = 9,
            CAMERA = 10,
            BLUETOOTH = 11,
            GET_PACKAGE_SIZE = 12,
            ACCESS_COARSE_LOCATION = 13,
            ACCESS_FINE_LOCATION = 14,
            WRITE_EXTERNAL_STORAGE = 15,
            ADMIN = 16,
            STATS = 17,
            BATTERY_OPT = 18,
            BODY_SENSORS = 19,
            ACCESS_BACKGROUND_LOCATION = 20,
            PERMISSIONS_AUTO_RESET = 21;

    /**
     * This value lies far outside the 0 to 21 range, so it cannot collide with any code above.
     */
    public final static int NO_WARNINGS = 99999;
}
