/*
 * Base for operations that need device administrator rights. It resolves DevicePolicyManager and
 * the admin receiver component once in the constructor. doInBackground then reads the operation id
 * and notification id and hands the params extra to the subclass's executeDeviceAdminTask. That
 * hook runs only while the receiver is an active admin; otherwise the result is 0 with a resource
 * message.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.utils.Log;

public abstract class DeviceAdminAsyncTask extends AbstractAsyncTask {

    protected DevicePolicyManager mDevicePolicyManager;

    protected ComponentName mDeviceAdminReceiver;

    public DeviceAdminAsyncTask(Context context) {
        super(context);
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(context, ProactivanetDeviceAdminReceiver.class);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[Device Administrator] At least one Intent parameter is required.");
        }

        Integer operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        Log.d("PROACTIVANET", getClass().getSimpleName(), "(" + mNotificationId + ")");

        if(mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
            executeDeviceAdminTask(intents[0].getStringExtra(context.getString(R.string.extra_params)));
        } else {
            mResultCode = 0;
            mResultMsg = context.getString(R.string.device_admin_not_enable);
        }

        return operationId;
    }

    /**
     * Implementations receive the raw params extra, which may be null. They must set mResultCode,
     * and mResultMsg on failure, since onPostExecute sends those fields.
     */
    protected abstract void executeDeviceAdminTask(String params);
}
