/*
 * Runs an operation that switches the agent's activation on or off, reading the operation id, a
 * "true"/"false" flag and the notification id from the Intent extras. The flag only moves the
 * status held in Config between paired values, and the result code set here is sent back by
 * onPostExecute.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.utils.Log;

/*
 *
 ** Manages an activation operation.
 ** @see {@link AsyncTask}
 *
 */
public class ActiveAuditAsyncTask extends AbstractAsyncTask {

    public ActiveAuditAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[Active Audit] At least one Intent parameter is required.");
        }

        Integer operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        // parseBoolean accepts "true" in any letter case; any other text, including a missing
        // extra (null), counts as deactivation.
        Boolean active = Boolean.parseBoolean(intents[0].getStringExtra(context.getString(R.string.extra_params)));
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        // Activation can only change in agent statuses 3 to 6
        if (config.getAgentStatus() != 3 &&
                config.getAgentStatus() != 4 &&
                config.getAgentStatus() != 5 &&
                config.getAgentStatus() != 6){
            mResultCode = 0;
            mResultMsg = "App Status doesn't allow to change activation";
        } else {

            Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) Active: %s", mNotificationId, active));
            changeStatus(active);


            mResultCode = 1;
        }
        return operationId;
    }

    /**
     * Activating maps 6 to 5 and 4 to 3, and deactivating maps 3 to 4 and 5 to 6. A status already
     * in the requested state has no case and stays as it is. For example, active=true with status
     * 5 keeps 5, and doInBackground still reports success.
     */
    private void changeStatus(boolean active){
        if(active){
            switch (config.getAgentStatus()){
                case 6:
                    config.setAgentStatus(5);
                    break;
                case 4:
                    config.setAgentStatus(3);
                    break;
            }
        } else {
            switch(config.getAgentStatus()){
                case 3:
                    config.setAgentStatus(4);
                    break;
                case 5:
                    config.setAgentStatus(6);
                    break;
            }
        }
    }

}
