/*
 * When the device is shutting down, gathers per-application data usage for all installed apps and
 * stores one row per result in the data usage table. Each row pairs the result's boot date with a
 * single shutdown time taken before the loop.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.DataUsageDTO;
import com.rendara.proactivanet.androidagent.utils.DataUsageData;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.util.List;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PROACTIVANET", getClass().getSimpleName(), "SHUTDOWN received");
        saveDataUsage(context);
    }

    /*
        Calculates and stores data usage for every installed application.
    */
    private void saveDataUsage(Context context) {
        DataUsageData dataUsageData = new DataUsageData();
        // The time is taken once so every row from this shutdown carries the same value.
        long shutdownDate = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 requests the plain list with no extra metadata.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        List<DataUsageDTO> list =
                dataUsageData.obtainDataUsage(context, apps, telephonyManager);

        for (DataUsageDTO data : list) {

            // Each insert has its own try, so a failure is logged and the remaining rows are still
            // stored.
            try {

                ContentValues contentValues = new ContentValues();
                contentValues.put("package_uid", data.getUID());
                contentValues.put("package_name", data.getPackageName());
                contentValues.put("kb_received", data.getReceived());
                contentValues.put("kb_sent", data.getSent());
                contentValues.put("total_mobile_received", data.getTotalMobileReceived());
                contentValues.put("total_mobile_sent", data.getTotalMobileSent());
                contentValues.put("boot_date", data.getBootDate());
                contentValues.put("shutdown_date", shutdownDate);

                context.getContentResolver().insert(ProactivanetContract.DataUsage.CONTENT_URI, contentValues);

            } catch (Exception ex) {
                Log.e("PROACTIVANET", getClass().getSimpleName(), ex);
            }
        }
    }

}
