/*
 * Lists the applications from the content provider and starts installs or removals, either from a
 * tapped row or from a notification that launched the activity. Both paths get an Intent through
 * ApplicationManagementUtils, cancel the matching notification (id 0 for a removal, 1 for an
 * install) and start that Intent in a new task. An IllegalStateException from either path shows a
 * dialog that leads to the security settings for installs from unknown sources. IO errors and
 * missing-package errors are only logged.
 */
package com.rendara.proactivanet.androidagent;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.ApplicationManagementUtils;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.IOException;

public class ApplicationsListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applicationlist);
        final Cursor cursor;
        ContentResolver resolver = getContentResolver();
        // Sorting on status ascending puts to-remove (0) rows first, then to-install (1), then
        // installed (2).
        cursor = resolver.query(ProactivanetContract.Applications.CONTENT_URI, null, null, null,
                String.format("%s ASC", ProactivanetContract.Applications.STATUS));

        // With autoRequery true, the adapter requeries whenever the cursor reports that its
        // content changed, so the list refreshes without reopening the activity.
        ApplicationsCursorAdapter adapter = new ApplicationsCursorAdapter(this, cursor, true);
        setListAdapter(adapter);
        Intent intent = getIntent();
        manageNotification(intent);
    }

    @Override
    protected void onDestroy() {
        // Closes the list's cursor, which also drops its content observers.
        ((ApplicationsCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }

    private void manageNotification(Intent intent){
        // Integer.MIN_VALUE stands for no notification id, meaning the activity was opened some
        // other way.
        int notificationId = intent.getIntExtra(getString(R.string.extra_notification_id), Integer.MIN_VALUE);
        if (notificationId != Integer.MIN_VALUE) {
            String appId = intent.getStringExtra(getString(R.string.extra_param_appid));
            String appUrl = intent.getStringExtra(getString(R.string.extra_param_appurl));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intentResult = null;
            // Cancel notification
            notificationManager.cancel(notificationId);
            try {
                // Notification id 0 means a removal and 1 an install; any other id still cancels
                // its notification but starts nothing.
                if (notificationId == 0) {
                    intentResult = removeApp(appId);
                }else if (notificationId == 1) {
                    intentResult = installApp(appId, appUrl);
                }
            } catch (IllegalStateException e){
                showInformationDialog();
            } catch (IOException e) {
                Log.e(AppProactivanetInfo.LOG_TAG, getClass().getSimpleName(), e);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(AppProactivanetInfo.LOG_TAG, getClass().getSimpleName(), e);
            }
            // Removing the id from this Intent object means a later manageNotification call on the
            // same object finds MIN_VALUE and does nothing.
            intent.removeExtra(getString(R.string.extra_notification_id));
            if (intentResult != null) {
                // setFlags replaces any flags the resolved Intent carried, unlike the addFlags
                // used for row clicks.
                intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentResult);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position,
                                   long id) {
        // For a CursorAdapter the item is the shared cursor moved to this row, so its columns are
        // read directly from it.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        final int status = cursor.getInt(cursor.getColumnIndex("status"));
        String appId = cursor.getString(cursor.getColumnIndex("app_id"));
        String appUrl = cursor.getString(cursor.getColumnIndex("url"));
        try {
            Intent intent = null;
            Log.d(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "App Status: " + status);
            // Installed rows (status 2) leave intent null, so tapping them starts nothing.
            if (status == AppProactivanetInfo.APK_TO_REMOVE) {
                Log.d(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Desinstalando app: " + appId);
                intent = removeApp(appId);
                // To be sure, cancel notification!!!
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }else if (status == AppProactivanetInfo.APK_TO_INSTALL) {
                Log.d(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Instalando app: " + appId);
                intent = installApp(appId, appUrl);
                // To be sure, cancel notification!!!
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (IllegalStateException e){
            showInformationDialog();
        } catch (IOException e) {
            Log.e(AppProactivanetInfo.LOG_TAG, getClass().getSimpleName(), e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AppProactivanetInfo.LOG_TAG, getClass().getSimpleName(), e);
        }
    }

    /**
     * The positive button opens the system security settings, where installs from unknown sources
     * can be allowed; the negative button just closes the dialog.
     */
    private void showInformationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(ApplicationsListActivity.this).setTitle(R.string.dialog_unknown_sources_title)
                .setMessage(R.string.dialog_unknown_sources_message)
                .setPositiveButton(R.string.dialog_unknown_sources_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent unknownSourcesIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        startActivity(unknownSourcesIntent);
                    }
                })
                .setNegativeButton(R.string.dialog_unknown_sources_cancel,  null).create();
        dialog.show();
    }

    /**
     * A non-empty URL is installed from that URL, while a null or empty URL such as "" falls back
     * to the store entry for appId. The caller starts the returned Intent.
     */
    public Intent installApp(final String appId, final String appUrl) throws IOException {
        Intent  result;
        ApplicationManagementUtils amu = new ApplicationManagementUtils(this);
        if (appUrl != null && appUrl.length() > 0) {
            result =  amu.installAppFromUrl(appId, appUrl);
        }else {
            result = amu.installAppFromStore(appId);
        }
        return result;
    }

    /**
     * Gets the removal Intent through ApplicationManagementUtils; its NameNotFoundException
     * reaches the caller, which logs it.
     */
    public Intent removeApp(final String appId) throws PackageManager.NameNotFoundException {
        ApplicationManagementUtils amu = new ApplicationManagementUtils(this);
        return amu.removeApplication(appId);
    }

}
