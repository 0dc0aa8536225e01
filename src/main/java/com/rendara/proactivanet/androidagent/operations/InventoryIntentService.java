/*
 * Runs an inventory as a foreground IntentService and hands its result to RequestIntentService.
 * onCreate posts the foreground notification. onHandleIntent reads the operation id, source,
 * notification id and JSON parameters, reschedules the next inventory when started by the alarm,
 * and creates an Inventory with this service as its listener. inventoryCompleted then either sends
 * the inventory or marks it pending, and reports success for the notification id. mForcedSend and
 * mNotificationId are written in onHandleIntent and read by the callback. The operation row is
 * deleted at the end of onHandleIntent, also after a refused audit or a JSON error.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bosphere.filelogger.FL;
import com.rendara.proactivanet.androidagent.ProactivanetApplication;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.inventory.InventoryListener;
import com.rendara.proactivanet.androidagent.inventoryData.Inventory;
import com.rendara.proactivanet.androidagent.services.RequestIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService para la ejecución del inventario como tarea pesada
 * El resultado de la ejecución del IntentService se envía a RequestIntentService para que realice la petición al servidor
 */
public class InventoryIntentService extends IntentService implements InventoryListener {

    protected Inventory mInventory;
    /**
     * Taken from the request's force flag; lets inventoryCompleted send even when Config does not
     * currently allow sending.
     */
    protected boolean mForcedSend;
    /**
     * Null when the request carries no notification id, and then no result notification is sent at
     * all.
     */
    protected String mNotificationId;
    protected int mResultCode;
    protected String mResultMsg;

    public InventoryIntentService() {
        super("InventoryIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used as the foreground notification only before Android O, where no channel is needed.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(InventoryIntentService.this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Generando auditoría")
                .setSmallIcon(R.drawable.ic_launcher);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, the notification needs a channel. This one has no importance and private
            // lock-screen visibility, and the same channel id is passed to the builder below.
            NotificationChannel channel = new NotificationChannel(
                    "com.rendara.proactivanet.androidagent", "Proactivanet Service",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(InventoryIntentService.this, "com.rendara.proactivanet.androidagent")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Generando auditoría")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE).build();

            // The same foreground id, 3, is used on both branches.
            startForeground(3, notification);
        } else {
            startForeground(3, notificationBuilder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A missing intent or one with no extras is rejected, because the operation cannot be
        // identified.
        if (workIntent == null || workIntent.getExtras().size() < 1) {
            throw new IllegalArgumentException("[Inventory Request] At least one Intent parameter is required.");
        }

        Config preferences = Config.getInstance();

        //Extraer parámetros del Intent
        final int idOperation = workIntent.getIntExtra(getString(R.string.extra_id), -1);
        final String source = workIntent.getStringExtra(getString(R.string.extra_source));
        // Only alarm-started runs reschedule. The next date is counted from now, not from the
        // previous due date: with a one-day frequency, a run at 10:05 sets the next one for 10:05
        // the following day.
        if (source != null && source.equals(getString(R.string.source_alarm))) {
            //Inventario solicitado por el AlarmManager
            //Se programa la siguiente ejecución (recurrente) aqui
            preferences.setNextInventoryDate(System.currentTimeMillis() + preferences.getFrecuencyMs());
        }

        mNotificationId = workIntent.getStringExtra(getString(R.string.extra_notification_id));

        // When auditing is not allowed, no inventory is made, and a failure is reported only if
        // there is a notification id.
        if (preferences.isAgentAuditAllowed()) {

            String jsonParams = workIntent.getStringExtra(getString(R.string.extra_params));
            JSONObject inventoryRequestJSON;
            try {
                inventoryRequestJSON = new JSONObject(jsonParams);
                // The force and debug keys are both required. If either is missing, no inventory
                // is produced and the JSONException is reported as the result.
                mForcedSend = inventoryRequestJSON.getBoolean(getString(R.string.extra_param_force));
                // Because || stops at the first true, the debug key is read, and so required, only
                // when the stored debug setting is off.
                boolean debugMode = preferences.isAgentDebugMode() || inventoryRequestJSON.getBoolean(getString(R.string.extra_param_debug));

                Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("Force: %s || Debug: %s", mForcedSend, debugMode));
                // The service itself is the InventoryListener, so the result comes back through
                // inventoryCompleted.
                mInventory = new Inventory(getApplicationContext(),
                        this,
                        preferences.getExtra(),
                        preferences.getClientId(),
                        preferences.getToken(),
                        debugMode);

                mInventory.getInventory();

            } catch (JSONException e) {
                Log.e("PROACTIVANET", getClass().getSimpleName(), e);
                // JSON errors are reported with result code 0 and the exception message.
                if (mNotificationId != null) sendNotificationRequest(0, e.getMessage());
            }
        } else if (mNotificationId != null) {
            sendNotificationRequest(0, "Application state (" + preferences.getAgentStatus() + ") doesn't allow to send or generate inventories.");
        }
        deleteOperation(idOperation);
    }

    /**
     * Elimina la operación realizada
     *
     * @param idOperation Id de Operation
     */
    private void deleteOperation(int idOperation) {
        // -1 is the default used when the intent had no id, and in that case nothing is deleted.
        if (idOperation != -1) {
            getContentResolver().delete(ProactivanetContract.Operations.CONTENT_URI,
                    "_id= ?",
                    new String[]{String.valueOf(idOperation)});
            Log.d("PROACTIVANET", getClass().getSimpleName(), "Operation Deleted");
        }
    }

    /**
     * Starts RequestIntentService with method notificationRequest, the current mNotificationId,
     * and the given code and message. From O on it uses a foreground start, since apps cannot
     * freely start background services there.
     */
    private void sendNotificationRequest(int resultCode, String resultMsg) {
        Intent notification = new Intent(ProactivanetApplication.getInstance().getAppContext(), RequestIntentService.class);
        notification.putExtra("requestMethod", "notificationRequest");
        notification.putExtra(getString(R.string.extra_notification_id), mNotificationId);

        notification.putExtra(getString(R.string.extra_result_code), resultCode);
        notification.putExtra(getString(R.string.extra_result_msg), resultMsg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(notification);
        } else {
            startService(notification);
        }
    }

    /**
     * Callback generado por el inventario
     *
     * @param resultStr Valor de respuesta generado por el inventario
     */
    @Override
    public void inventoryCompleted(String resultStr) {
        FL.v("IntentService inventoryCompleted");
        Log.d("PROACTIVANET", getClass().getSimpleName(), "Inventory Completed");

        final Config preferences = Config.getInstance();

        // A forced request skips the send-availability check. Otherwise, when sending is not
        // available, only the pending flag is set; resultStr itself is not kept here.
        if (mForcedSend || preferences.isInventorySendAvailable()) {
            Intent request = new Intent(getApplicationContext(), RequestIntentService.class);
            request.putExtra("requestMethod", "inventoryRequest");
            request.putExtra(getString(R.string.extra_inventory_string), resultStr);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(request);
            } else {
                startService(request);
            }

        } else {
            //Se intentará enviar el inventario posteriormente
            preferences.setPendingInventory(true);
        }

        // Success is reported for the request whether the inventory was sent now or left pending.
        if (mNotificationId != null) sendNotificationRequest(1, null);
    }
}
