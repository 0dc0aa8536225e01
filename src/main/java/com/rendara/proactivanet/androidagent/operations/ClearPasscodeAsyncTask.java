package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/*
 *
 ** Changes device administrator password.
 ** @see {@link AsyncTask}
 *
 */
public class ClearPasscodeAsyncTask extends DeviceAdminAsyncTask {

    public ClearPasscodeAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void executeDeviceAdminTask(String passcode) {
        // A non-empty passcode is set and must be re-entered by the user.
        if (passcode != null && passcode.length() > 0) {
            //El password asignado debe ser compatible con las restricciones que tenga el dispositivo
            if(mDevicePolicyManager.resetPassword(passcode, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
                mResultCode = 1;
            } else {
                mResultCode = 0;
                mResultMsg = "El password no cumple las restricciones del dispositivo";
            }

        } else {
            // With no passcode given, the current password is instead made to expire after 1000
            // ms.
            mDevicePolicyManager.setPasswordExpirationTimeout(mDeviceAdminReceiver, 1000);
            mResultCode = 1;
        }
    }
}
