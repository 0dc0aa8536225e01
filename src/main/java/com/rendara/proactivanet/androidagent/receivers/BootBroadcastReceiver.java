/*
 * Runs after boot. It starts the operation-processing service with the operations content URI,
 * records the start time in Config, and then sends the inventory and sets its alarm.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.services.ProcessOperationIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.SendInventoryUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PROACTIVANET", getClass().getSimpleName(), "BOOT_COMPLETE received");
        Config config = Config.getInstance();
        Intent processOperationIntent = new Intent(context, ProcessOperationIntentService.class);
        processOperationIntent.putExtra(context.getString(R.string.inserted_method_uri),
                ProactivanetContract.Operations.CONTENT_URI);
        // From Android 8.0 on, a background app cannot start a plain service, so
        // startForegroundService is used. The service must then promote itself to the foreground
        // within the platform's time limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(processOperationIntent);
        } else {
            context.startForegroundService(processOperationIntent);
        }

        Log.v("PROACTIVANET", getClass().getSimpleName(), "Sending pending operations");
        // The start time is recorded after the service is launched and before the inventory is
        // sent.
        config.setLastStart(System.currentTimeMillis());

        new SendInventoryUtils().sendInventoryAndSetAlarm(context, true);
    }

}
