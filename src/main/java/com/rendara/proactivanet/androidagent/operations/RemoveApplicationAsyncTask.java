/*
 * Handles a server request to remove an application tracked in the Applications provider.
 * updateApplicationStatus either deletes the app's row, when it was still pending install, or
 * marks it for removal. If a row was changed, doInBackground posts a notification that opens
 * ApplicationsListActivity for that app so the user can uninstall it from there; otherwise it
 * reports result code 0. In both cases the operation id from the intent, -1 when absent, is
 * returned.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.ApplicationsListActivity;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;

/**
 * Operación que genera una notificación para realizar una desinstalación de la aplicación
 * La desinstalación debe ser aceptada por el usuario
 */
public class RemoveApplicationAsyncTask extends AbstractAsyncTask{

    public RemoveApplicationAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intent) {

        if (intent == null || intent[0] == null) {
            throw new IllegalArgumentException("[Remove Application] At least one Intent parameter is required.");
        }

        int id = intent[0].getIntExtra(context.getString(R.string.extra_id), -1);

        mNotificationId = intent[0].getStringExtra(context.getString(R.string.extra_notification_id));

        String appId = intent[0].getStringExtra(context.getString(R.string.extra_params));

        // A deleted pending-install row also counts as a change, so the notification is posted in
        // that case too.
        if(updateApplicationStatus(appId)) {
            //1. Construir intent para la actividad de forzar desinstalación
            Intent intentUninstall = new Intent(context, ApplicationsListActivity.class)
                    .putExtra(context.getString(R.string.extra_notification_id), 0)
                    .putExtra(context.getString(R.string.extra_param_appid), appId)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, and notify id 0 replaces the earlier notification. As a result, only the
            // most recent app is offered at a time.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    intentUninstall,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //2. Builder de notificación para lanzar la actividad
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_uninstall_title))
                    .setContentText(context.getString(R.string.notification_uninstall_text))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher);
            //3. LLamada al Notification Manager
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            setNoticeChannel(notificationManager, notificationBuilder);
            notificationManager.notify(0, notificationBuilder.build());

            mResultCode = 1;
        } else {
            mResultCode = 0;
            mResultMsg = appId + " is not a managed by ProactivaNet";
        }
        return id;
    }


    /**
     * Returns whether any row for appId was deleted or updated; the status of the first matching
     * row decides which operation is used.
     */
    private boolean updateApplicationStatus(String appId) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", AppProactivanetInfo.APK_TO_REMOVE);

        ContentResolver resolver = context.getContentResolver();
        boolean applicationAlreadyRegistered = false;
        Cursor c = resolver.query(ProactivanetContract.Applications.CONTENT_URI,
                null,
                String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                new String[]{appId},
                null);

        int result;
        if (c.moveToFirst()) {
            // Only a first row with status APK_TO_INSTALL leads to deletion. Any other status, or
            // no row at all, leads to an update, which changes nothing when no row matches.
            applicationAlreadyRegistered = c.getInt(c.getColumnIndex("status")) == AppProactivanetInfo.APK_TO_INSTALL;
        }

        //Cambia el estado en la BBDD para que el usuario pueda desinstalar
        //La desinstalación debe ser realizada a través de la aplicación de ApplicationsListActivity
        if (applicationAlreadyRegistered) {
            //borrar
            result = resolver.delete(ProactivanetContract.Applications.CONTENT_URI,
                    String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                    new String[]{appId});
        } else {
            //update estado
            result = resolver.update(ProactivanetContract.Applications.CONTENT_URI,
                    contentValues,
                    String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                    new String[]{appId});
        }
        c.close();

        // Zero affected rows, as with an unknown appId, makes the caller report failure.
        return result > 0;
    }

}
