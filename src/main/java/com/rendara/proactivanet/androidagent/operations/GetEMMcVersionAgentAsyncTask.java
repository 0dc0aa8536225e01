/*
 * Acknowledges an operation that carries a version string in the params extra. The version is only
 * written to the debug log, no result value is set, and the result code is always 1.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.utils.Log;

public class GetEMMcVersionAgentAsyncTask extends AbstractAsyncTask {

    public GetEMMcVersionAgentAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[GetEMMc Version] At least one Intent parameter is required.");
        }

        // A missing id extra yields -1, which is boxed into the Integer that onPostExecute uses to
        // delete the operation row.
        int operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        String version = intents[0].getStringExtra(context.getString(R.string.extra_params));
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) Version: %s", mNotificationId, version));

        mResultCode = 1;
        return operationId;
    }
}
