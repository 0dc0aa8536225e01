/*
 * Locks the screen at once through DevicePolicyManager and reports success; the params string is
 * not read.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.content.Context;

/*
 *
 ** Locks the device.
 ** @see {@link AsyncTask}
 *
 */
public class DeviceLockAsyncTask extends DeviceAdminAsyncTask {

    public DeviceLockAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void executeDeviceAdminTask(String params) {
        mDevicePolicyManager.lockNow();
        mResultCode = 1;
    }
}
