/*
 * Keeps the applications table in step with package install and removal broadcasts, matching rows
 * by APP_ID. An install sets a row's status to 2. A removal deletes the row if its status is 0 and
 * otherwise sets the status to 1. When a row was deleted or updated, a forced inventory is sent.
 * Packages with no row change nothing.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.SendInventoryUtils;

import java.io.File;

public class AppInstallationBroadcastReceiver extends BroadcastReceiver {

    /**
     * This field is set at the start of each onReceive, before either helper runs, because both
     * helpers depend on it.
     */
    private ContentResolver contentResolver;

    @Override
    public void onReceive(Context context, Intent intent) {
        contentResolver = context.getContentResolver();
        // Package broadcasts carry a URI of the form package:com.example.app, so the part after
        // the colon is the package name.
        String packageName = intent.getDataString().split(":")[1];
        boolean forceInventory = false;

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            forceInventory = updateApplicationStatus(packageName, 2);
            Log.d("PROACTIVANET", getClass().getSimpleName(), "INSTALL: " + packageName
                    + " || " + intent.getDataString());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // Deletion is tried first. If there is no row or its status is not 0, the row is
            // updated to status 1 instead.
            forceInventory = removeApplication(packageName);
            if (!forceInventory) {
                forceInventory = updateApplicationStatus(packageName, 1);
            }

            Log.d("PROACTIVANET", getClass().getSimpleName(), "REMOVE: " + packageName
                    + " || " + intent.getDataString());
        }

        if (forceInventory) {
            new SendInventoryUtils().sendForcedInventory(context);
        }
    }

    /*
        Deletes the application's record if its status is 0.
        @returns True if the record was deleted.
    */
    private boolean removeApplication(String packageName) {
        boolean ok;
        String where = String.format("%s = ?", ProactivanetContract.Applications.APP_ID);
        String[] args = {packageName};
        Cursor cursor = contentResolver.query(ProactivanetContract.Applications.CONTENT_URI,
                null, where, args, null);

        ok = false;
        // Only the first row's status is checked, but the delete reuses the same filter, so every
        // row for the package goes.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            ok = status == 0;
            if (ok)
                contentResolver.delete(ProactivanetContract.Applications.CONTENT_URI, where, args);
        }

        cursor.close();

        return ok;
    }

    /**
     * Deletes any file at the row's stored path, then clears the path and writes the new status.
     * It returns true only when the update changed at least one row, so a package with no row
     * gives false.
     */
    private boolean updateApplicationStatus(String packageName, int status) {
        int rows = 0;
        ContentValues values = new ContentValues();
        values.put("path", "");
        values.put("status", status);

        Cursor cursor = contentResolver.query(
                ProactivanetContract.Applications.CONTENT_URI, null,
                String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                new String[] {packageName}, null);
        if (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("path"));

            // The file is deleted before the path is cleared, because afterwards the path is lost.
            // A failed delete is only logged and does not stop the update.
            if ((path != null) && (path.length() > 0)) {
                boolean deleted = new File(path).delete();
                Log.d("PROACTIVANET", getClass().getSimpleName(), packageName + " APK deleted: "
                        + deleted);
            }

            rows = contentResolver.update(ProactivanetContract.Applications.CONTENT_URI,
                    values, String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                    new String[]{packageName});
        }
        cursor.close();

        return rows > 0;
    }

}
