/*
 * Answers a location request with the position from Utils.getLocation, returned as a small JSON
 * string in mResultValue. When no location is available, the result is 0 with a message instead.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.Utils;

import java.util.Locale;

public class GetLocationAsyncTask extends AbstractAsyncTask {

    public GetLocationAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[Get Location] At least one Intent parameter is required.");
        }

        Integer operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        Log.d("PROACTIVANET", getClass().getSimpleName(), "(" + mNotificationId + ")");
        Location location = new Utils(context).getLocation();

        if (location != null) {
            // Locale.US forces a dot as the decimal separator so the JSON stays parseable. Each
            // value has six decimals, e.g. latitude 40.4168 becomes 40.416800, and accuracy is the
            // Location radius in metres.
            mResultValue = String.format(Locale.US, "{\"lat\": %.6f, \"lon\": %.6f, \"accuracy\": %.6f}",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy());
            mResultCode = 1;
        } else {
            mResultCode = 0;
            mResultMsg = "Localización no disponible";
        }

        return operationId;
    }
}
