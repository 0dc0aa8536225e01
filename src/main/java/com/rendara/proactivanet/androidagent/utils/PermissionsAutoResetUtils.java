/*
 * Checks whether the restrictions Android applies to unused apps, such as permission auto-reset,
 * are off for this app, and offers a dialog that opens the system screen where they can be
 * changed. The status check blocks on a future from PackageManagerCompat. The dialog's accept
 * button starts the settings screen for a result, so the caller can check again in
 * onActivityResult using requestCode.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.rendara.proactivanet.androidagent.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class PermissionsAutoResetUtils {

    /**
     * Returns true for ERROR, FEATURE_NOT_AVAILABLE or DISABLED. Any other state returns false, as
     * does a null status when the lookup failed.
     */
    public static boolean isPermissionsAutoResetDisabled(Context context) {
        Integer state;

        Log.i( "PROACTIVANET", context.getClass().getSimpleName(), "isPermissionsAutoResetDisabled " );
        state = getUnusedAppRestrictionStatus( context );

        return ( state != null && ( state == UnusedAppRestrictionsConstants.ERROR ||
                state == UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE ||
                state == UnusedAppRestrictionsConstants.DISABLED ));
    }

    /**
     * Shows a non-cancelable dialog with accept and cancel buttons. Accept opens the
     * unused-app-restrictions screen for this package, and cancel runs onCancelClickListener.
     */
    public static void disablePermissionsAutoReset(Activity activity, int requestCode, DialogInterface.OnClickListener onCancelClickListener ) {
        AlertUtils.showMessage(activity, activity.getString(R.string.permission_permissions_auto_reset), activity.getString(R.string.permission_permissions_auto_reset_desc),
                activity.getString(R.string.btn_accept), activity.getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        intent = IntentCompat.createManageUnusedAppRestrictionsIntent(activity, activity.getPackageName() );

                        activity.startActivityForResult(intent, requestCode);
                    }
                }, onCancelClickListener );
    }

    /**
     * future.get blocks the calling thread until the status is available. If the future fails or
     * the thread is interrupted, the error is logged and null is returned.
     */
    private static Integer getUnusedAppRestrictionStatus(Context context) {
        ListenableFuture<Integer> future;
        Integer state = null;

        future = PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
        try {
            state = future.get();
            Log.i( "PROACTIVANET", context.getClass().getSimpleName(), "getUnusedAppRestrictionsStatus state -> " + state );
        } catch (ExecutionException e) {
            Log.e( "PROACTIVANET", context.getClass().getSimpleName(), e.getMessage() );
        } catch (InterruptedException e) {
            Log.e( "PROACTIVANET", context.getClass().getSimpleName(), e.getMessage() );
        }

        return state;
    }

}
