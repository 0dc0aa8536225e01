/*
 * Runs an operation that stores a new agent expiration date sent encrypted in the params extra.
 * The text is decrypted with CryptoManager using the phone id from Config as key, then saved in
 * Config together with the encrypted source. Any failure along the way is reported as result 0
 * with the exception message.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 *
 ** Changes agent expiration date
 ** @see {@link AsyncTask}
 *
 */
public class ChangeExpirationAsyncTask extends AbstractAsyncTask {

    public ChangeExpirationAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        if (intents == null || intents[0] == null) {
            throw new IllegalArgumentException("[Change Expiration] At least one Intent parameter is required.");
        }

        Integer operationId = intents[0].getIntExtra(context.getString(R.string.extra_id), -1);
        String encryptedDate = intents[0].getStringExtra(context.getString(R.string.extra_params));
        mNotificationId = intents[0].getStringExtra(context.getString(R.string.extra_notification_id));

        try {
            String date = new CryptoManager().simetricDecode(encryptedDate, config.getPhoneId());

            // When the decrypted text equals this fixed value, it is replaced by the latest date a
            // Date can hold, formatted as yyyyMMdd with the US locale.
            if ("12345678".equals(date)) {
                Date expirationDate = new Date(Long.MAX_VALUE);
                date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(expirationDate);

            }

            Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("(%s) Date: %s", mNotificationId, date));

            config.setAgentExpiration(date);
            config.setAgentExpirationSource(encryptedDate);
            config.isAgentExpirated();

            mResultCode = 1;
        } catch (Exception e) {
            mResultCode = 0;
            mResultMsg = e.getMessage();
            Log.e("PROACTIVANET", getClass().getSimpleName(), e);
        }
        return operationId;
    }
}
