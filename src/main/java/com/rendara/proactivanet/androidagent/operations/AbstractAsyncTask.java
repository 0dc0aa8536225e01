package com.rendara.proactivanet.androidagent.operations;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.ProactivanetApplication;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.services.RequestIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

/*
 *
 ** Base class for operations; reports the operation result once it finishes.
 ** @see {@link AsyncTask}
 *
 */
public abstract class AbstractAsyncTask extends AsyncTask<Intent, Void, Integer> {

    protected int mResultCode;

    protected String mResultMsg;

    protected String mResultValue;

    protected String mNotificationId;

    protected Context context;

    protected Config config;

    public AbstractAsyncTask(Context context) {
        this.context = context;
        this.config = Config.getInstance();
    }

    /**
     ** Executed after doInBackground(). Calls the method to send the status of the operation come to the portal.
     ** Deletes the row in the database from the current operation
     ** @param id Operation Id
     */
    @Override
    protected void onPostExecute(Integer id) {
        // The row is deleted before the result is reported. If the id extra was missing, the id
        // passed here is -1.
        context.getContentResolver().delete(ProactivanetContract.Operations.CONTENT_URI,
                "_id= ?",
                new String[]{id.toString()});
        // Any result field a subclass left unset is sent as its default: 0 for the code and null
        // for the text fields.
        Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) Operation Deleted", mNotificationId));

        // The target is built from the application context, so it does not depend on the context
        // this task was created with.
        Intent intent = new Intent(ProactivanetApplication.getInstance().getAppContext(), RequestIntentService.class);
        intent.putExtra("requestMethod", "notificationRequest");
        intent.putExtra(context.getString(R.string.extra_notification_id), mNotificationId);
        intent.putExtra(context.getString(R.string.extra_result_code), mResultCode);
        intent.putExtra(context.getString(R.string.extra_result_msg), mResultMsg);
        intent.putExtra(context.getString(R.string.extra_result_value), mResultValue);
        // From Android O on, a background app must use startForegroundService, and the started
        // service is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Puts a notice for the user on the agent's notices channel. From Android 8 a notification
     * without a channel is not shown, nor is one on the services' silent channel.
     */
    protected void setNoticeChannel(NotificationManager notificationManager, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "com.rendara.proactivanet.androidagent.notices";
            notificationManager.createNotificationChannel(new NotificationChannel(id, "Proactivanet",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(id);
        }
    }
}
