/*
 * Wipes the device through DevicePolicyManager and sets result 1 once wipeData returns.
 */
package com.rendara.proactivanet.androidagent.operations;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Environment;

/*
 *
 ** Wipes the device data, including external storage when mounted.
 ** @see {@link AsyncTask}
 *
 */
public class EraseDeviceAsyncTask extends DeviceAdminAsyncTask {

    public EraseDeviceAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void executeDeviceAdminTask(String params) {
        // External storage is added to the wipe only when its state is MEDIA_MOUNTED; otherwise
        // flags 0 wipe just the device's own data.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mDevicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        } else {
            mDevicePolicyManager.wipeData(0);
        }

        mResultCode = 1;
    }
}
