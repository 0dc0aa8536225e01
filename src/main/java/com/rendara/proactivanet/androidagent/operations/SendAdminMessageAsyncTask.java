/*
 * Shows a message from the administrator as a local notification. The intent supplies a row id, a
 * notification id and a JSON text. The JSON must contain a message and may contain a title, which
 * falls back to the app name when empty. Tapping the notification opens MainActivity with the
 * notification id, title and text as extras. The method returns the row id whether or not the
 * notification was posted.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.MainActivity;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAdminMessageAsyncTask extends AbstractAsyncTask {

    public SendAdminMessageAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        // Only the first Intent is read.
        if (params == null || params[0] == null) {
            throw new IllegalArgumentException(
                    "[Get Location] At least one Intent parameter is required.");
        }

        // The value is -1 when the intent carries no id. It is returned unchanged at the end.
        int _id = params[0].getIntExtra(context.getString(R.string.extra_id), -1);
        mNotificationId =
                params[0].getStringExtra(context.getString(R.string.extra_notification_id));
        String paramsText =
                params[0].getStringExtra(context.getString(R.string.extra_params));
        Log.d("PROACTIVANET", getClass().getSimpleName(), "(" + mNotificationId + ") " + paramsText);

        try {
            JSONObject data = new JSONObject(paramsText);

            // optString returns an empty string when the title is missing
            String title = data.optString(context.getString(R.string.extra_param_title));
            if (title == null || title.isEmpty()) {
                title = context.getString(R.string.app_name);
            }
            // Unlike the title, the message is required: getString throws JSONException when it is
            // missing, which sets code 0.
            String message = data.getString(context.getString(R.string.extra_param_message));
            // Deriving the numeric id from the string's hash means a repeated notification id
            // replaces the earlier notification instead of adding a new one. The same number is
            // also the PendingIntent request code, and FLAG_UPDATE_CURRENT makes an existing
            // PendingIntent with that code carry the new extras.
            int nid = mNotificationId.hashCode();
            Intent intent = new Intent(context, MainActivity.class)
                    .putExtra(context.getString(R.string.extra_notification_id), nid)
                    .putExtra(context.getString(R.string.extra_notification_title), title)
                    .putExtra(context.getString(R.string.extra_notification_text), message);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, nid, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // This is called before build(), so anything it sets on the builder ends up in the
            // posted notification.
            setNoticeChannel(notificationManager, builder);

            Notification notification = builder.build();
            notificationManager.notify(nid, notification);

            mResultCode = 1;
        } catch (JSONException e) {
            mResultCode = 0;
            mResultMsg = e.getMessage();
        }

        return _id;
    }

}
