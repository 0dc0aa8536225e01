/*
 * Reads a URL scheme from the operation intent. When it carries both a URL and an invitation id,
 * stores them in config as temporary values and sets the temporary agent status to 1. Any other
 * scheme, or one URLSchemeManager cannot parse, ends with result code 0 and the exception message.
 * The operation id from the intent, -1 when absent, is returned in every case.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.manager.URLSchemeManager;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.net.URISyntaxException;

public class ReconfigurationAsyncTask extends AbstractAsyncTask {

    public ReconfigurationAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intent) {

        if (intent == null || intent[0] == null) {
            throw new IllegalArgumentException("[Reconfiguration] At least one Intent parameter is required.");
        }

        int id = intent[0].getIntExtra(context.getString(R.string.extra_id), -1);
        String urlScheme = intent[0].getStringExtra(context.getString(R.string.extra_params));

        mNotificationId = intent[0].getStringExtra(context.getString(R.string.extra_notification_id));

        Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) URL Scheme: %s", mNotificationId, urlScheme));
        try {
            URLSchemeManager urlSchemeManager = new URLSchemeManager(urlScheme);

            String urlemms = urlSchemeManager.getParameterValue(AppProactivanetInfo.URLSCHEME_PARAM_URL);
            String invitationId = urlSchemeManager.getParameterValue(AppProactivanetInfo.URLSCHEME_PARAM_INVITATION_ID);

            // Both parameters must be present. A missing one is turned into a URISyntaxException
            // so that it takes the same failure path below.
            if (urlemms != null && invitationId != null) {
                config.setTempUrl(urlemms);
                config.setTempInvitationId(invitationId);
                config.setAgentTempStatus(1);
                mResultCode = 1;
            } else {
                throw new URISyntaxException(urlScheme, "Invalid URL Scheme");
            }

        } catch (URISyntaxException e) {
            mResultCode = 0;
            mResultMsg = e.getMessage();
            Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
        }
        return id;
    }
}
