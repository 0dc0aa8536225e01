/*
 * Starts InventoryIntentService whenever the inventory alarm fires, passing along every extra the
 * alarm intent carried.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.utils.Log;

/**
 * Target of the repeating inventory alarm set in SendInventoryUtils.programInventoryAlarm: starts
 * InventoryIntentService with the alarm's extras (params and source).
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PROACTIVANET", getClass().getSimpleName(), "Inventory alarm received");
        // putExtras copies only the extras, not the alarm's action or data, onto an explicit
        // intent for the service.
        Intent sendInventoryIntent = new Intent(context, InventoryIntentService.class).putExtras(intent);
        // Below Android 8.0 a plain start is allowed; from 8.0 the foreground start avoids the
        // background-start restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(sendInventoryIntent);
        } else {
            context.startForegroundService(sendInventoryIntent);
        }
    }
}
