/*
 * Registers the device for Firebase Cloud Messaging and reports the token to the enrollment
 * backend. registerDevice first checks Google Play services. If they are usable, it reuses the
 * token kept in the Config singleton when that token was saved under the current app versionCode;
 * otherwise it asks FirebaseInstanceId for a new token asynchronously. Both paths end in
 * sendRegistrationIdToBackend, which needs a non-null RequestManager. The token and the version it
 * was saved under are shared through Config, while mRegId holds the token for the current attempt.
 */
package com.rendara.proactivanet.androidagent.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendara.proactivanet.androidagent.MainActivity;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.com.RequestManager;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FCMManager {
    private Context mContext;
    private RequestManager mRequestManager;
    /**
     * Token for the current registration attempt. It is empty after getRegistrationId finds no
     * usable stored token, and is later set from the Firebase result.
     */
    private String mRegId;

    public FCMManager(Context context, RequestManager requestManager)
    {
        mContext = context;
        mRequestManager = requestManager;
    }
    /**
     * When a fresh token is needed, the backend call happens later in the Firebase completion
     * callback, so this method returns before enrollment is reported.
     */
    public void registerDevice(){
        if(isGooglePlayServicesAvailable(mContext) )
        {
            mRegId = getRegistrationId(mContext);
            // An empty id means either no stored token or a token saved under another app version;
            // both cases force a new token request.
            if(mRegId.isEmpty()) {
                getFireBaseToken();
            }
            else {
                sendRegistrationIdToBackend();
            }
        } else {
            Log.e("PROACTIVANET", this.getClass().getSimpleName(), "No valid Google Play Services APK found.");
        }
    }
    public boolean isGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int iResult = apiAvailability.isGooglePlayServicesAvailable(context);

        // Any result other than SUCCESS returns false, whether or not the user can resolve it.
        if (iResult != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(iResult))
            {
                // For a resolvable problem, MainActivity is opened with the error code under the
                // extra_source key. FLAG_ACTIVITY_NEW_TASK is required because mContext need not
                // be an Activity.
                Intent i = new Intent(mContext, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra(mContext.getString(R.string.extra_source), iResult);
                mContext.startActivity(i);
            }
            else
            {
                Log.e("PROACTIVANET", this.getClass().getSimpleName(), "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void storeRegistrationId(Context context, String regId)
    {
        Config config = Config.getInstance();
        // Saving the versionCode alongside the token lets getRegistrationId detect a later app
        // update and discard this token.
        int appVersion = getAppVersion(context);
        Log.i("PROACTIVANET", this.getClass().getSimpleName(), "Saving regId on app version " + appVersion);

        config.setToken(regId);
        config.setAppVersion(appVersion);
    }
    private String getRegistrationId(Context context)
    {
        Config config = Config.getInstance();

        String regId = config.getToken();
        if (regId.isEmpty()) {
            Log.i("PROACTIVANET", this.getClass().getSimpleName(), "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = config.getAppVersion();
        int currentVersion = getAppVersion(context);
        // For example, a token saved under versionCode 12 is discarded once the app runs as
        // versionCode 13, and registerDevice then fetches a new one.
        if (registeredVersion != currentVersion) {
            Log.i("PROACTIVANET", this.getClass().getSimpleName(), "App version changed.");
            return "";
        }
        return regId;
    }
    /**
     * Reads the versionCode of this app's own package. A missing package is turned into an
     * unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void sendRegistrationIdToBackend() {
        // Does nothing without a RequestManager, so in that case the token is neither sent nor
        // written here.
        if (mRequestManager != null)
        {
            Log.i("PROACTIVANET", this.getClass().getSimpleName(), "sendRegistrationIdToBackend");
            Config config = Config.getInstance();
            // Writes the token to Config before the request; on the fresh-token path,
            // storeRegistrationId writes it again together with the app version.
            config.setToken(mRegId);
            // Reports enrollment completion with status OK, using the temporary URL, the
            // invitation id and the phone id held in Config.
            mRequestManager.enrollmentFinishedRequest(config.getTempUrl(), config.getTempInvitationId(), config.getPhoneId(), "OK", mRegId);
        }
    }


    private void getFireBaseToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure, the warning is logged and nothing is sent or stored. mRegId
                        // stays empty, so the next registerDevice call requests a token again.
                        if (!task.isSuccessful()) {
                            android.util.Log.w("PROACTIVANET", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        mRegId = task.getResult().getToken();

                        // Sending happens before storing, so the app version is saved only after
                        // the enrollment request has been issued.
                        sendRegistrationIdToBackend();
                        storeRegistrationId(mContext, mRegId);
                        Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Token received");

                    }
                });
    }
}
