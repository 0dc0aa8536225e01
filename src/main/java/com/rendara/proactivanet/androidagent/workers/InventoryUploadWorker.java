/*
 * Runs a WorkManager job that builds a device inventory and then either sends it or marks it as
 * pending. doWork reads the operation id, the source, the notification id and a JSON params string
 * from its input data, and when the alarm started the run it moves the next inventory date
 * forward. If Config allows agent audits, it creates an Inventory with this worker as its listener
 * and calls getInventory. inventoryCompleted then starts RequestIntentService with an
 * inventoryRequest, or sets Config's pending flag when sending is neither forced nor available.
 * Outcomes are reported through a notificationRequest only when a notification id was given.
 */
package com.rendara.proactivanet.androidagent.workers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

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

public class InventoryUploadWorker extends Worker implements InventoryListener{

    private Context mContext;
    /**
     * Set from the input data in doWork and read again in inventoryCompleted; when it is null, no
     * notification request is sent.
     */
    protected String mNotificationId;
    protected int mResultCode;
    protected String mResultMsg;
    protected Inventory mInventory;
    /**
     * Read from the params JSON; when true, inventoryCompleted sends the inventory even if Config
     * reports that sending is unavailable.
     */
    protected boolean mForcedSend;

    public InventoryUploadWorker(Context context, WorkerParameters workerParams){
        super(context, workerParams);
        mContext = context;
    }

    @Override
    public Result doWork(){
        FL.v("doWork");
        Log.e("ABAWORKER", "InventoryUploadWorker", "doWork");
        Config config = Config.getInstance();

        // -1 means there is no operation row, and deleteOperation then skips the delete.
        int operationId = getInputData().getInt(mContext.getString(R.string.extra_id), -1);
        String action = getInputData().getString(mContext.getString(R.string.extra_source));
        // Only alarm-started runs move the next inventory date, measured from now; for example, a
        // frequency of 3600000 ms sets it one hour ahead.
        if (null != action && action.equals(mContext.getString(R.string.source_alarm))) {
            config.setNextInventoryDate(System.currentTimeMillis() + config.getFrecuencyMs());
        }
        mNotificationId = getInputData().getString(mContext.getString(R.string.extra_notification_id));


        if (config.isAgentAuditAllowed()) {

            String jsonString = getInputData().getString(mContext.getString(R.string.extra_params));
            try {
                JSONObject json = new JSONObject(jsonString);
                // getBoolean throws JSONException when the key is missing or can't be read as a
                // boolean, and the catch then reports code 0 with the exception's message.
                mForcedSend = json.getBoolean(mContext.getString(R.string.extra_param_force));
                // Because of short-circuit evaluation, the debug key is read only when Config's
                // debug mode is off, so it may be absent when Config's debug mode is on.
                boolean debugMode = config.isAgentDebugMode() || json.getBoolean(mContext.getString(R.string.extra_param_debug));
                Log.d("PROACTIVANET", this.getClass().getSimpleName(), String.format("Force: %s || Debug: %s", mForcedSend, debugMode));
                // The worker passes itself as the InventoryListener, so Inventory reports its
                // result back through inventoryCompleted.
                mInventory = new Inventory(mContext.getApplicationContext(), this, config.getExtra(), config.getClientId(), config.getToken(),debugMode);
                mInventory.getInventory();
            } catch (JSONException e) {
                Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
                if (mNotificationId != null) sendNotificationRequest(0, e.getMessage());
            }

        }else {
            if (mNotificationId != null) {
                sendNotificationRequest(0,"Application state ("+config.getAgentStatus()+") doesn't allow to send or generate inventories.");
            }
        }
        // Runs after both branches, including the JSONException path, so the operation row is
        // removed even when no inventory was started.
        deleteOperation(operationId);

        // The worker returns success on every path here, so WorkManager treats the job as finished
        // and does not retry it.
        return Result.success();
    }

    private void deleteOperation(int operationId) {
        if (operationId != -1){
            // Deletes the single Operations row whose _id matches, passing the id as a selection
            // argument.
            mContext.getContentResolver().delete(ProactivanetContract.Operations.CONTENT_URI,
                    "_id= ?", new String[]{String.valueOf(operationId)});

            Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Operation Deleted");
        }
    }

    /**
     * The calls here pass 0 when the agent state refuses the request or its params can't be read,
     * and 1 when an inventory completes.
     */
    private void sendNotificationRequest(int resultCode, String resultMsg) {
        Log.e("ABAWORKER", "InventoryUploadWorker", "sendNotificationRequest");
        Intent intentrequest = new Intent(ProactivanetApplication.getInstance().getAppContext(), RequestIntentService.class);
        intentrequest.putExtra("requestMethod", "notificationRequest");
        intentrequest.putExtra(mContext.getString(R.string.extra_notification_id), mNotificationId);
        intentrequest.putExtra(mContext.getString(R.string.extra_result_code), resultCode);
        intentrequest.putExtra(mContext.getString(R.string.extra_result_msg), resultMsg);
        // Android O and later need startForegroundService to start a service from the background,
        // while older versions use startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mContext.startForegroundService(intentrequest);
        else
            mContext.startService(intentrequest);
    }



    @Override
    public void inventoryCompleted(String inventory) {
        FL.v("Worker inventoryCompleted");
        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Inventory Completed");

        // Sending is deferred only when it was not forced and Config reports that it is
        // unavailable; for example, a scheduled run while sending is unavailable sets the pending
        // flag and sends nothing.
        Config config = Config.getInstance();
        // SI EL ENVÍO FORZADO O PUEDE ENVIAR INVENTARIO
        if (!mForcedSend && !config.isInventorySendAvailable()) {
            // PONEMOS ACTIVAR EL ENVÍO PENDIENTE
            config.setPendingInventory(true);
        } else {
            // The whole inventory string travels as an intent extra to RequestIntentService.
            Intent intent = new Intent(getApplicationContext(), RequestIntentService.class);
            intent.putExtra("requestMethod", "inventoryRequest");
            intent.putExtra(mContext.getString(R.string.extra_inventory_string), inventory);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.startForegroundService(intent);
            else
                mContext.startService(intent);
        }
        // Code 1 with no message is reported whether the inventory was sent or only marked as
        // pending.
        if (mNotificationId != null) {
            sendNotificationRequest(1, null);
        }
    }
}
