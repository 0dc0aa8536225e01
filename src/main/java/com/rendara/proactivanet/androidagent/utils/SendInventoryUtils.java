/*
 * Schedules and triggers device inventory runs. sendInventoryAndSetAlarm registers a WorkManager
 * periodic job and a repeating AlarmManager broadcast, then starts InventoryIntentService at once,
 * with or without the force flag. Each path carries an extra_params JSON string holding the force
 * and debug flags, and the scheduled paths also carry the alarm source tag. Both scheduling
 * methods write the last and next inventory times into the shared Config singleton. The phone ID
 * in Config is refreshed before each immediate send.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bosphere.filelogger.FL;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.receivers.AlarmReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.workers.InventoryUploadWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SendInventoryUtils {

    /**
     * Both schedulers are set from their own reading of the current clock. The alarm call runs
     * second, so its values are the ones left in Config: next date equals now plus the frequency.
     */
    public void sendInventoryAndSetAlarm(Context context, boolean force) {

        FL.v("sendInventoryAndSetAlarm");

        // Update new next send inventory timestamp
        programInventoryWork(context, System.currentTimeMillis());
        programInventoryAlarm(context, System.currentTimeMillis());

        // The immediate run starts only after both schedules are registered, so a failure while
        // starting the service does not stop the periodic runs from being set up.
        if (force)
            sendForcedInventory(context);
        else
            sendInventory(context);
    }

    public void programInventoryAlarm(Context context, long lastInventoryTimestamp) {

        FL.v("programInventoryAlarm");

        Config config = Config.getInstance();
        // The next date is last plus frequency. For example, a last time of 1,000,000 ms with a
        // 3,600,000 ms frequency gives 4,600,000. This value is only stored in Config; the alarm
        // itself is anchored at the current time.
        long nextInventoryDateTimestamp = lastInventoryTimestamp + config.getFrecuencyMs();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Intent
        Intent intentToRepeat = new Intent(context, AlarmReceiver.class);
        // The extra is hand-built JSON with string values, shaped like {"<force
        // key>":"false","<debug key>":"true"}. The booleans are formatted as the text true or
        // false.
        intentToRepeat.putExtra(
                context.getString(R.string.extra_params),
                String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                        context.getString(R.string.extra_param_force),
                        false,
                        context.getString(R.string.extra_param_debug),
                        config.isAgentDebugMode()
                )
        );
        intentToRepeat.putExtra(context.getString(R.string.extra_source), context.getString(R.string.source_alarm));
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for
        // AlarmReceiver. Repeated calls therefore leave one live alarm intent, carrying the latest
        // extras.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentToRepeat, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now, then it repeats every frequency interval. Inexact repeating
        // lets the system batch deliveries, so firing times can drift.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), config.getFrecuencyMs(), alarmIntent);
        FL.v("Alarm Set");

        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Alarm program set");

        // Update Inventory Date on Config
        config.setLastInventoryDate(lastInventoryTimestamp);
        config.setNextInventoryDate(nextInventoryDateTimestamp);

    }

    public void programInventoryWork(Context context, long lastInventoryTimestamp) {

        FL.v("programInventoryWork");

        Config config = Config.getInstance();
        long nextInventoryDateTimestamp = lastInventoryTimestamp + config.getFrecuencyMs();

        Data workData = getWorkData(context, config);

        WorkManager workManager = WorkManager.getInstance(context);



        // Tagged work is cancelled first because the unique work is enqueued with KEEP. Otherwise
        // a pending older request would stay in place with its old frequency and input data.
        cancelInventoryWork(context);

        // WorkManager clamps periodic intervals below its 15-minute minimum, so shorter configured
        // frequencies run less often here than with the alarm.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(InventoryUploadWorker.class, config.getFrecuencyMs(), TimeUnit.MILLISECONDS)
                .addTag("InventoryWork")
                .setInputData(workData)
                .build();

        workManager.enqueueUniquePeriodicWork("InventoryWork", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        FL.v("Worker Set");

        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Work program set");

        // Update Inventory Date on Config
        config.setLastInventoryDate(lastInventoryTimestamp);
        config.setNextInventoryDate(nextInventoryDateTimestamp);
    }

    public void cancelInventoryWork(Context context){

        WorkManager workManager = WorkManager.getInstance(context);


        workManager.cancelAllWorkByTag("InventoryWork");
        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "WorkManager canceled");
    }

    public void cancelInventoryAlarm(Context context){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras and compares the component and request code 0.
        // This therefore targets the alarm created in programInventoryAlarm, even though that
        // alarm carried extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        try{
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception ex)
        {
            Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Alarm not canceled");
        }

    }

    public void sendInventory(Context context) {

        updateUIDforInventory(context);

        Intent it = new Intent(context, InventoryIntentService.class);

        it.putExtra(
                context.getString(R.string.extra_params),
                String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                        context.getString(R.string.extra_param_force),
                        false,
                        context.getString(R.string.extra_param_debug),
                        Config.getInstance().isAgentDebugMode()
                )
        );

        // From API 26, a service started from the background must use startForegroundService, and
        // the service is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(it);
        else
            context.startService(it);
    }

    public void sendForcedInventory(Context context) {

        updateUIDforInventory(context);

        Intent it = new Intent(context, InventoryIntentService.class);

        it.putExtra(
                context.getString(R.string.extra_params),
                String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                        context.getString(R.string.extra_param_force),
                        true,
                        context.getString(R.string.extra_param_debug),
                        Config.getInstance().isAgentDebugMode()
                )
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(it);
        else
            context.startService(it);
    }

    /**
     * The device ID is recomputed each time through Utils.getDeviceID, so the service reads the
     * current identifier from Config.
     */
    private void updateUIDforInventory(Context ctx) {

        Config.getInstance().setPhoneId(new Utils(ctx).getDeviceID());
    }

    /**
     * Builds the same params JSON as the alarm intent (force false) plus the alarm source tag. The
     * worker thus receives the same inputs as an alarm broadcast.
     */
    private Data getWorkData(Context context, Config config) {

        return new Data.Builder()
                .putString(context.getString(R.string.extra_params), String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                        context.getString(R.string.extra_param_force),
                        false,
                        context.getString(R.string.extra_param_debug),
                        config.isAgentDebugMode()))
                .putString(context.getString(R.string.extra_source), context.getString(R.string.source_alarm))
                .build();
    }

}
