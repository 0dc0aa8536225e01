/*
 * Drops the agent's device-admin status, marks the agent as uninstalled in config, and brings
 * MainActivity to the front. Result code 1 is set unconditionally once these calls return.
 * doInBackground returns the operation id from the intent, or -1 when it is absent.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.MainActivity;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.utils.Log;

/**
 * Operación que gestiona la auto-desinstalación del agente
 */
public class RemoveAgentAsyncTask extends AbstractAsyncTask {

    public RemoveAgentAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intent) {

        if (intent == null || intent[0] == null) {
            throw new IllegalArgumentException("[Remove Agent] At least one Intent parameter is required.");
        }

        int id = intent[0].getIntExtra(context.getString(R.string.extra_id), -1);

        mNotificationId = intent[0].getStringExtra(context.getString(R.string.extra_notification_id));

        Log.d("PROACTIVANET", getClass().getSimpleName(), "(" + mNotificationId + ")");

        deactivateDeviceAdmin();
        config.setAgentStatus(AppProactivanetInfo.APP_UNISTALLED);

        Intent intentMain = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // CLEAR_TOP removes any activities stacked above an existing MainActivity.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intentMain);

        mResultCode = 1;
        return id;
    }

    private void deactivateDeviceAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.removeActiveAdmin(new ComponentName(context, ProactivanetDeviceAdminReceiver.class));
    }
}
