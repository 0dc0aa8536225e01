/*
 * Receives Firebase Cloud Messaging token refreshes and data messages for the agent. When a new
 * token arrives, onNewToken records the previous token and the app version code in the shared
 * Config singleton. It then asks the server, through RequestManager, to swap the old token for the
 * new one, and marks the token confirmed only if that call returns true. When a data message
 * arrives, onMessageReceived writes one row into the operations content provider table that
 * ProcessOperationIntentService reads. The three RequestListener callbacks only log what
 * RequestManager reports.
 */
package com.rendara.proactivanet.androidagent.services;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.rendara.proactivanet.androidagent.AppProactivanetInfo;
import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.com.RequestListener;
import com.rendara.proactivanet.androidagent.com.RequestManager;
import com.rendara.proactivanet.androidagent.com.Response;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ProactivanetFcmListenerService extends FirebaseMessagingService implements RequestListener {

	public ProactivanetFcmListenerService() {

	}

	@Override
	public void onNewToken(String regId) {
		super.onNewToken(regId);

		Config config = Config.getInstance();
		// Read the old token before setToken overwrites it. Both the server swap below and the
		// retry in RequestIntentService need it.
		String oldToken = config.getToken();
		int appVersion = 0;
		// Kept as the old token so RequestIntentService can retry the swap after a successful
		// inventory while the token is still unconfirmed.
		config.setOldToken(oldToken);

		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find the agent's own package aborts the callback, so nothing after this
			// point is saved.
			throw new RuntimeException("Could not get package name: " + e);
		}

		Log.i("PROACTIVANET", getClass().getSimpleName(), "Saving regId on app version " + appVersion);
		config.setToken(regId);
		config.setAppVersion(appVersion);
		// Reset before any request is made. The flag stays false when there is no server URL or no
		// previous token, as on a first registration, or when the swap returns false.
		config.setTokenConfirmed(false);

		if (!TextUtils.isEmpty(config.getUrl()) && !TextUtils.isEmpty(regId) && !TextUtils.isEmpty(oldToken)) {
			RequestManager mRequestManager = new RequestManager(this, this);
			// The boolean return decides confirmation here; the listener callbacks below only log
			// the outcome.
			if (mRequestManager.changeTokenRequest(config.getUrl(), regId, oldToken)) config.setTokenConfirmed(true);
		}

	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Log.i("PROACTIVANET", getClass().getSimpleName(), "Evento FCM recibido");

		// Messages are dropped while the agent status equals the uninstalled constant.
		if (Config.getInstance().getAgentStatus() != AppProactivanetInfo.APP_UNISTALLED) {
			// A message with an empty data map carries no operation and is ignored.
			if (message.getData().size() > 0) {
				try {

					String method = null, params = null, notificationId = null;
					ContentValues contentValues;

					// Leo los datos de la operacion
					method = message.getData().get(getString(R.string.extra_method));
					params = message.getData().get(getString(R.string.extra_params));
					notificationId = message.getData().get(getString(R.string.extra_notification_id));

					// Si no he obtenido un method, uso el collapse_key
					if (method == null) {
						// Payloads without the method extra fall back to the collapse_key value as
						// the operation name.
						method = message.getData().get("collapse_key");
					}

					// Mapeo los datos de la operacion
					contentValues = new ContentValues();
					// These column names must match the ones ProcessOperationIntentService reads
					// back: method, params and notificationID.
					contentValues.put("method", method);
					contentValues.put("params", params);
					contentValues.put("notificationID", notificationId);
					// Stored in whole seconds; for example 12,345 ms becomes 12. The consumer
					// sorts rows by this column in ascending order, so older operations come
					// first.
					contentValues.put("timestamp", System.currentTimeMillis() / 1000L);

					// Inserto la operacion en la cola
					getContentResolver().insert(ProactivanetContract.Operations.CONTENT_URI, contentValues);

				} catch (Exception e_) {
					// Any failure, including a failed insert, is logged and the operation is lost.
					Log.e("PROACTIVANET", getClass().getSimpleName(), "Exception parsing notification: " + e_.getMessage());
				}
			}
		}
	}


	@Override
	public void httpError(String method, int errorCode, String message) {
		Log.e("PROACTIVANET", this.getClass().getSimpleName(), String.format("HTTP Error: %s => %d \"%s\"", method,
		                                                                  errorCode, message));
	}

	@Override
	public void JsonError(String method, int errorCode, String message) {
		Log.e("PROACTIVANET", this.getClass().getSimpleName(), String.format("JSON Error: %s => %d \"%s\"", method,
		                                                                  errorCode, message));
	}

	@Override
	public void responseReceived(String method, Response response) {
		Log.i("PROACTIVANET", this.getClass().getSimpleName(), String.format("Response Received: %s => %d", method,
		                                                                  response
				                                                                  .getResponseResult().getCode()));
	}
}
