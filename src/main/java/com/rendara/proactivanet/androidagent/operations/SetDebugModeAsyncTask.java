/*
 * Sets the agent's debug flag from the intent's params text and stores it in config. Once
 * enrollment has finished, it also reschedules both the inventory work and the inventory alarm
 * from the last inventory date. It always reports success and returns the row id from the intent.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.SendInventoryUtils;

public class SetDebugModeAsyncTask extends AbstractAsyncTask {

    public SetDebugModeAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        if (params == null || params[0] == null) {
            throw new IllegalArgumentException(
                    "[Set Debug Mode] At least one Intent parameter is required.");
        }

        int _id = params[0].getIntExtra(context.getString(R.string.extra_id), -1);
        // Boolean.parseBoolean gives true only for "true", in any letter case. A missing extra
        // (null) or any other text turns debug mode off.
        boolean debugMode =
                Boolean.parseBoolean(params[0].getStringExtra(context.getString(R.string.extra_params)));
        mNotificationId = params[0].getStringExtra(context.getString(R.string.extra_notification_id));
        Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) Debug Mode: %s", mNotificationId, debugMode));

        config.setAgentDebugMode(debugMode);

        // Before enrollment is finished, only the flag is stored and no inventory scheduling
        // happens.
        if (config.getAgentStatus() == AppProactivanetInfo.APP_ENROLLMENTFINISHED) {
            new SendInventoryUtils().programInventoryWork(context, config.getLastInventoryDate());
            new SendInventoryUtils().programInventoryAlarm(context, config.getLastInventoryDate());
        }

        // No step above reports failure, so the result code is set to 1 unconditionally.
        mResultCode = 1;

        return _id;
    }

}
