/*
 * Runs the queued remote operations as a foreground service that shows notification 4.
 * IntentService handles intents one at a time on a worker thread. For each operations row,
 * onHandleIntent packs the row's id, params and notification id into an Intent. It then calls, by
 * reflection, the private method whose name equals the row's method string. Every handler either
 * starts InventoryIntentService or runs a new operation AsyncTask with that Intent. If an intent
 * carries an operation URI, only that row is processed; otherwise the whole table is read, oldest
 * timestamp first. This class only reads rows and never removes them.
 */
package com.rendara.proactivanet.androidagent.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.operations.ActiveAuditAsyncTask;
import com.rendara.proactivanet.androidagent.operations.ChangeExpirationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.ClearPasscodeAsyncTask;
import com.rendara.proactivanet.androidagent.operations.DeviceLockAsyncTask;
import com.rendara.proactivanet.androidagent.operations.EraseDeviceAsyncTask;
import com.rendara.proactivanet.androidagent.operations.GetEMMcVersionAgentAsyncTask;
import com.rendara.proactivanet.androidagent.operations.GetLocationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.InstallApplicationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.InstallProfileAsyncTask;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.operations.ReconfigurationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.RemoveAgentAsyncTask;
import com.rendara.proactivanet.androidagent.operations.RemoveApplicationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.RemoveProfileAsyncTask;
import com.rendara.proactivanet.androidagent.operations.SendAdminMessageAsyncTask;
import com.rendara.proactivanet.androidagent.operations.SetDebugModeAsyncTask;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.lang.reflect.InvocationTargetException;

public class ProcessOperationIntentService extends IntentService {

	public ProcessOperationIntentService() {
		super("ProcessOperationIntentService");
	}

	// Para poner este Servicio en Foreground
	public void onCreate() {

		super.onCreate();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name))
				.setContentText("Procesando notificación").setSmallIcon(R.drawable.ic_launcher);

		// Android 8.0 and later needs a notification channel before posting. The builder made
		// above is used only on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "com.rendara.proactivanet.androidagent";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Proactivanet Service", NotificationManager
					.IMPORTANCE_NONE);
			// The channel is created with IMPORTANCE_NONE, and its content is hidden on the lock
			// screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true).setSmallIcon(R.drawable
					                                                                                                            .ic_launcher)
					                            .setContentTitle(getString(R.string.app_name)).setContentText("Procesando " +
							                                                                                          "notificación")
					                            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE)
					                            .build();
			// Calling startForeground in onCreate meets the requirement for services launched with
			// startForegroundService. Id 4 is different from the 2 that RequestIntentService uses.
			startForeground(4, notification);
		} else {
			// Para poner este servicio en Foreground
			Notification notification = notificationBuilder.build();
			this.startForeground(4, notification);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null URI, meaning the extra is absent, selects every queued operation rather than a
		// single one.
		Uri operationUri = intent.getParcelableExtra(getString(R.string.inserted_method_uri));
		Cursor mCursor;

		String method;
		String params;
		String notificationId;
		int operationID;

		Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Processing Operation");

		// Primero verifico si tengo un contentUri de operación en los extras
		if (operationUri == null) {
			mCursor = getContentResolver().query(ProactivanetContract.Operations.CONTENT_URI, ProactivanetContract.Operations.DEFAULT_PROJECTION, null, null, "timestamp ASC");
		} else {
			// Si hay, me quedo con ese
			mCursor = getContentResolver().query(operationUri, ProactivanetContract.Operations.DEFAULT_PROJECTION, null, null, "timestamp ASC");
		}

		// An empty cursor skips the loop, and the cursor is still closed below.
		while (mCursor.moveToNext()) {

			// Me quedo con el identificador y el método del cursor
			operationID = mCursor.getInt(mCursor.getColumnIndex("_id"));
			// The column names match what ProactivanetFcmListenerService inserts; _id is the row
			// key assigned by the provider.
			method = mCursor.getString(mCursor.getColumnIndex("method"));
			params = mCursor.getString(mCursor.getColumnIndex("params"));
			notificationId = mCursor.getString(mCursor.getColumnIndex("notificationID"));

			// Los paso a través de un intent
			Intent paramsIntent = new Intent().putExtra(getString(R.string.extra_id), operationID).putExtra(getString(R
					                                                                                                          .string.extra_params), params).putExtra(getString(R.string.extra_notification_id),
			                                                                                                                                           notificationId);

			// Ahora busco y ejecuto el método del cursor actual con los extras del intent adecuados
			try {
				// Dispatch is by exact, case-sensitive method name with a single Intent parameter.
				// For example, a stored "GetLocation" calls GetLocation(Intent). An unknown name
				// raises NoSuchMethodException.
				getClass().getDeclaredMethod(method, paramsIntent.getClass()).invoke(this, paramsIntent);
			} catch (NoSuchMethodException e) {
				// Each failure is logged and the loop moves on to the next row, so one bad
				// operation does not stop the rest.
				Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
			} catch (IllegalAccessException e) {
				Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
			} catch (IllegalArgumentException e) {
				Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside a handler arrive wrapped in InvocationTargetException.
				Log.e("PROACTIVANET", this.getClass().getSimpleName(), e);
			}
		}

		// Cierro el cursor de la tabla de operaciones
		mCursor.close();

	}


	/**
	 * Inventory is delegated to InventoryIntentService with all of this row's extras copied. On
	 * Android 8.0 and later it is started as a foreground service.
	 */
	private void InventoryRequest(Intent paramsIntent) {
		Intent intentService = new Intent(this, InventoryIntentService.class);
		intentService.putExtras(paramsIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intentService);
		} else {
			startService(intentService);
		}

	}

	private void Reconfiguration(Intent paramsIntent) {
		// Each handler builds a fresh task and executes it with a one-element array. execute
		// returns at once, so the cursor loop continues while the task runs.
		new ReconfigurationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void ChangeExpiration(Intent paramsIntent) {
		new ChangeExpirationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void ActiveAudit(Intent paramsIntent) {
		new ActiveAuditAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void RemoveAgent(Intent paramsIntent) {
		new RemoveAgentAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void SetDebugMode(Intent paramsIntent) {
		new SetDebugModeAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void GetEMMcVersion(Intent paramsIntent) {
		new GetEMMcVersionAgentAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void GetLocation(Intent paramsIntent) {
		new GetLocationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void SendAdminMessage(Intent paramsIntent) {
		new SendAdminMessageAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void DeviceLock(Intent paramsIntent) {
		new DeviceLockAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void EraseDevice(Intent paramsIntent) {
		new EraseDeviceAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void ClearPasscode(Intent paramsIntent) {
		new ClearPasscodeAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void InstallProfile(Intent paramsIntent) {
		new InstallProfileAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void InstallApplication(Intent paramsIntent) {
		new InstallApplicationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void InstallApplicationURL(Intent paramsIntent) {
		// Uses the same task class as InstallApplication, so both operation names receive
		// identical handling of their extras.
		new InstallApplicationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void RemoveApplication(Intent paramsIntent) {
		new RemoveApplicationAsyncTask(this).execute(new Intent[]{paramsIntent});
	}

	private void RemoveProfile(Intent paramsIntent) {
		new RemoveProfileAsyncTask(this).execute(new Intent[]{paramsIntent});
	}
}
