/*
 * Handles an install-application operation whose params extra is JSON with the package id, a
 * display name and an optional download URL. saveApplication records the application in the
 * Applications content provider with a status and reports whether it is already installed. When it
 * is not, the user gets a notice that opens ApplicationsListActivity with the package id and URL.
 * A JSON error gives result 0 with the parser's message; otherwise the result is 1.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.ApplicationsListActivity;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 ** Stores an application to install and notifies the user when it is not installed yet.
 ** @see {@link AsyncTask}
 *
 */
public class InstallApplicationAsyncTask extends AbstractAsyncTask {

    public InstallApplicationAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[Install Application] At least one Intent parameter is required.");
        }

        Integer operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        String params = intents[0].getStringExtra(context.getString(R.string.extra_params));
        String appId;
        String appName;
        String appURL;
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        JSONObject data;
        try {
            data = new JSONObject(params);

            // getString throws JSONException when appid or appname is absent, while optString
            // returns an empty string for a missing appurl, so only the first two are required.
            appId = data.getString(context.getString(R.string.extra_param_appid));
            appName = data.getString(context.getString(R.string.extra_param_appname));
            appURL = data.optString(context.getString(R.string.extra_param_appurl));

            if (!saveApplication(appId, appName, appURL)) {
                // This notification id extra carries 1, the same id passed to notify below.
                Intent intent = new Intent(context, ApplicationsListActivity.class)
                        .putExtra(context.getString(R.string.extra_notification_id), 1)
                        .putExtra(context.getString(R.string.extra_param_appid), appId)
                        .putExtra(context.getString(R.string.extra_param_appurl), appURL)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
                // are overwritten by the latest application.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.notification_install_title))
                        .setContentText(context.getString(R.string.notification_install_text))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel must be set before build(), since the built notification carries the
                // channel id from then on.
                setNoticeChannel(notificationManager, builder);
                // A fixed id of 1 means each new notice replaces the previous one, in step with
                // the shared PendingIntent above.
                notificationManager.notify(1, builder.build());
            }
                // Success is reported whether or not a notice was posted.
                mResultCode = 1;
        } catch (JSONException e) {
            mResultCode = 0;
            mResultMsg = e.getMessage();
        }

        return operationId;
    }

    /**
     * @param appId   application package name
     * @param appName friendly application name
     * @param appURL  application download path
     * @return whether the application is already installed
     */
    private boolean saveApplication(String appId, String appName, String appURL) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("name", appName);
        values.put("url", appURL);
        int status;
        boolean installed;

        try {
            // A non-empty URL marks the application as not installed without asking
            // PackageManager, so it is stored as to-install and the notice is posted even if the
            // package exists. With an empty or missing URL the package is looked up, and
            // NameNotFoundException also yields not installed.
            if(appURL != null && appURL.length() > 0) {
                installed = false;
            } else if(context.getPackageManager().getPackageInfo(appId, PackageManager.GET_ACTIVITIES) != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        // 2: installed, 1: not installed
        status = installed? AppProactivanetInfo.APK_INSTALLED : AppProactivanetInfo.APK_TO_INSTALL;

        // For example, an empty appURL with the package present gives APK_INSTALLED and no notice,
        // while any appURL gives APK_TO_INSTALL and a notice.
        values.put("status", status);
        Log.d("PROACTIVANET", "InstallApplicationAsyncTask", appURL);

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(
                ProactivanetContract.Applications.CONTENT_URI,    // Get from the content provider
                null,                         // Select all column
                String.format(
                        "%s = ?",
                        "app_id"
                ),                      // Column app id name placeholder
                new String[]{appId},      // Column values
                null);                        // Default sort order

        // An existing row with the same app_id is updated in place, overwriting name, url and
        // status, so repeating the operation for a package does not insert another row.
        if (cursor.getCount() > 0) {
            contentResolver.update(ProactivanetContract.Applications.CONTENT_URI,  // the application content URI
                    values,  // the columns to update
                    String.format(
                            "%s = ?",
                            "app_id"
                    ),                  // the column to select on
                    new String[]{appId});  // the value to compare to
        } else {
            // Inserts the new row, returning the primary key value of the new row
            contentResolver.insert(ProactivanetContract.Applications.CONTENT_URI, values);
        }
        // Closed after the update or insert; its row count was the only thing read from it.
        cursor.close();

        // The caller posts the install notice when this returns false.
        return installed;
    }
}
