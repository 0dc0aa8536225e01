/*
 * The agent's device-admin receiver. It supplies the warning shown when someone asks to disable
 * admin rights. After a password change it re-applies the password expiration timeout from the
 * stored "Expiration" profile. When the password is about to expire, it posts a notification that
 * opens MainActivity. The other callbacks add nothing to the base class.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.MainActivity;
import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.utils.Log;

public class ProactivanetDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.device_admin_disable_request);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component names this receiver, which is the admin the policy calls act for.
        ComponentName mDeviceAdminReceiver =
                new ComponentName(context, this.getClass());
        ContentResolver resolver = context.getContentResolver();
        // The profile is looked up by name, not by id, and only the first matching row is used.
        Cursor cursor = resolver.query(ProactivanetContract.Profiles.CONTENT_URI, null,
                String.format("%s = ?", ProactivanetContract.Profiles.NAME),
                new String[]{"Expiration"}, null);

        // The value column holds days, as InstallProfile applies it. Without an Expiration row, 0
        // turns expiration off, as after that profile is removed.
        if (cursor.moveToFirst()) {
            devicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver,
                    cursor.getLong(cursor.getColumnIndex("value")) * 24L * 60 * 60 * 1000);
        } else {
            devicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, 0);
        }
        cursor.close();
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {}

    @Override
    public void onDisabled(Context context, Intent intent) {}

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        super.onPasswordExpiring(context, intent);
        // A fixed id serves as both the notification id and the request code, so repeated
        // warnings replace one notification.
        int nid = AppProactivanetInfo.PASSWORD_NOTIFICATION;

        // The only extra is the id, with no title or text.
        Intent mIntent = new Intent(context, MainActivity.class)
                .putExtra(context.getString(R.string.extra_notification_id), nid);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, nid, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.notification_expired_passcode_title))
                        .setContentText(context.getString(R.string.notification_expired_passcode_text))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify(nid, notification);
        Log.d("PROACTIVANET", getClass().getSimpleName(), "Expirando");
    }
}
