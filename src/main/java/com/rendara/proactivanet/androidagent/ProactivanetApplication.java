/*
 * Sets up the application process: at startup it applies PRNGFixes, keeps static handles to itself
 * and the app context, and registers an OperationsContentObserver on the operations URI. As a
 * ConfigListener it reacts to agent status changes by scheduling inventory work and alarms or
 * cancelling them. It reacts to temporary enrollment status changes by starting
 * RequestIntentService with a request method, or by committing the temporary invitation id and
 * URL. Errors in both callbacks are logged and swallowed.
 */
package com.rendara.proactivanet.androidagent;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.rendara.proactivanet.androidagent.crypto.PRNGFixes;
import com.rendara.proactivanet.androidagent.db.OperationsContentObserver;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.services.RequestIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.settings.ConfigListener;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.SendInventoryUtils;

public class ProactivanetApplication extends MultiDexApplication implements ConfigListener {

	@Override
	public void onCreate() {
		super.onCreate();
        PRNGFixes.apply();
		// The static handles are set only here, so getInstance and getAppContext return null
		// before onCreate has run.
		mInstance = this;
		mContext = getApplicationContext();
		// The observer is created once, with a Handler on the main thread so its onChange runs
		// there. It is registered with notifyForDescendants true, so changes under any child of
		// the operations URI reach it too.
		if (mOperationObserver == null)
			mOperationObserver =  new OperationsContentObserver(getApplicationContext(), new Handler());
		// Register a ContentObserver to watch changes related
        // to pending operations
		getContentResolver().registerContentObserver(ProactivanetContract.Operations.CONTENT_URI, true,
				mOperationObserver);
	}
	
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// MultiDex.install must run here, before onCreate, so that classes in secondary dex files
		// load on devices without native multidex.
		MultiDex.install (this);
	}
	
	public Context getAppContext() {
		return mContext;
	}
	
	public static ProactivanetApplication getInstance() {
		return mInstance;
	}
	

	
	private OperationsContentObserver mOperationObserver;
	
	private static Context             mContext;
	private static ProactivanetApplication mInstance;

	@Override
	public void agentStatusChanged() {
		
		try {
			// Write down status change
			final Config mSettings = Config.getInstance();
			Log.i(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Processing status change: " + mSettings.getAgentStatus());
			// Enrollment finished schedules both the inventory work and the alarm from the last
			// inventory date. The inactive and expired statuses cancel both.
			switch (mSettings.getAgentStatus()) {
			// The same last inventory date is passed to both the work scheduler and the alarm
			// scheduler.
			case AppProactivanetInfo.APP_ENROLLMENTFINISHED:
				// Schedule the inventory
				new SendInventoryUtils().programInventoryWork(mContext, mSettings.getLastInventoryDate());
				new SendInventoryUtils().programInventoryAlarm(mContext, mSettings.getLastInventoryDate());
				
				break;
			case AppProactivanetInfo.APP_PROVISIONED:
				break;
			case AppProactivanetInfo.APP_ENROLLING:
				break;
			case AppProactivanetInfo.APP_INACTIVE:
			case AppProactivanetInfo.APP_EXPIRATED:
			case AppProactivanetInfo.APP_INACTIVE_EXPIRATED:
				// cancel next inventory
				new SendInventoryUtils().cancelInventoryWork(mContext);
				new SendInventoryUtils().cancelInventoryAlarm(mContext);
				break;
			case AppProactivanetInfo.APP_UNISTALLED:
				break;
			default:
				Log.i(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Not procesed");
				break;
			}
		} catch (Exception e) {
			Log.e(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(),e);
		}
	}

	@Override
	public void agentTempStatusChanged() {
		try {
			// Write down status change
			final Config mSettings = Config.getInstance();
			Log.i(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Processing temp status change: " + mSettings.getAgentTempStatus());
			// Temp status 1 asks RequestIntentService for an enrollment request, 2 reports
			// enrollment finished, 3 commits the temporary invitation id and URL, and 4 to 7 do
			// nothing.
			switch (mSettings.getAgentTempStatus()) {
			case 1:
				Intent rIntent = new Intent(getBaseContext(), RequestIntentService.class);
				rIntent.putExtra("requestMethod", "enrollmentRequest");
				rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// From Android O, a background app must start the service with
				// startForegroundService, and the service then has to call startForeground within
				// a short time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(rIntent);
				}else {
					startService(rIntent);
				}
				break;
			case 2:
				rIntent = new Intent(getBaseContext(), RequestIntentService.class);
				rIntent.putExtra("requestMethod", "enrollmentFinished");
				rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(rIntent);
				}else {
					startService(rIntent);
				}
				break;
			// The invitation id and URL are stored before the status is set to enrollment
			// finished, so both are already in place once the status reads that value.
			case 3:
				// 1. Put invitationId
				mSettings.setInvitationId(mSettings.getTempInvitationId());
				// 2. Put server url
				mSettings.setUrl(mSettings.getTempUrl());
				// 3. Mark agent status
				mSettings.setAgentStatus(AppProactivanetInfo.APP_ENROLLMENTFINISHED);
				break;
			case 6:
			case 4:
			case 5:
			case 7:
				break;
			default:
				Log.i(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), "Not procesed");
				break;
			}
		} catch (Exception e) {
			Log.e(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(),e);
		}
	}

	/**
	 * Changes to the inventory dates need no action here.
	 */
	@Override
	public void lastInventoryDateChanged() {
	}

	@Override
	public void nextInventoryDateChanged() {
	}

	
}
