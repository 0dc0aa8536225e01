/*
 * Shows a non-cancelable progress dialog, sets its message to the first argument passed to
 * execute, keeps it up for 2.5 seconds of background sleep, then dismisses it.
 */
package com.rendara.proactivanet.androidagent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;

public class SendButtonTask extends AsyncTask<String, String, Boolean> {
	
	private Activity mActivity;
	private ProgressDialog statusDialog;
	
	public SendButtonTask(Activity activity) {
		mActivity = activity;
	}
	
	@Override
    protected void onPreExecute(){
		statusDialog = new ProgressDialog(mActivity);
		statusDialog.setMessage("");
		statusDialog.setIndeterminate(false);
		statusDialog.setCancelable(false);
		statusDialog.show();
    }
	
	@Override
    protected Boolean doInBackground(final String... args) {
		// At least one string must be passed, since onProgressUpdate reads value[0].
		publishProgress(args);
		SystemClock.sleep(2500);
        // The result is always false, and onPostExecute ignores it.
        return false;
    }

    @Override
    public void onProgressUpdate(final String... value) {
		statusDialog.setMessage(value[0].toString());
    }

    @Override
    public void onPostExecute(final Boolean result){
    	statusDialog.dismiss();
    }

}
