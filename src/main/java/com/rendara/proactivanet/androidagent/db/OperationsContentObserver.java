/*
 * Listens for changes on the operations table and turns each change notification into a start of
 * ProcessOperationIntentService. The changed row's URI travels as an extra, keyed by a string
 * resource, and the service takes it from there.
 */
package com.rendara.proactivanet.androidagent.db;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.services.ProcessOperationIntentService;
import com.rendara.proactivanet.androidagent.utils.Log;

/**
 * Watches the operations table. The provider notifies it with the new row's URI on each inserted
 * operation, and that row is handed to ProcessOperationIntentService.
 */
public class OperationsContentObserver extends ContentObserver {

    /**
     * Kept so intents can be built and the service started from inside the callbacks.
     */
    private Context mContext;

    public OperationsContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The old one-argument callback forwards a null URI, so in that case the service receives
        // a null extra.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d("PROACTIVANET", getClass().getSimpleName(), "Operation inserted: " + uri);
        Intent processOperationIntent = new Intent(mContext, ProcessOperationIntentService.class);
        processOperationIntent.putExtra(mContext.getString(R.string.inserted_method_uri), uri);
        // From Android 8.0, starting a plain service from the background is restricted, so the
        // foreground variant is used. The service must then call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mContext.startService(processOperationIntent);
        } else {
            mContext.startForegroundService(processOperationIntent);
        }
    }
}
