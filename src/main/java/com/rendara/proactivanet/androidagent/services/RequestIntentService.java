package com.rendara.proactivanet.androidagent.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.com.RequestListener;
import com.rendara.proactivanet.androidagent.com.RequestManager;
import com.rendara.proactivanet.androidagent.com.Response;
import com.rendara.proactivanet.androidagent.fcm.FCMManager;
import com.rendara.proactivanet.androidagent.inventoryData.Inventory;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.settings.RemoteConfig;
import com.rendara.proactivanet.androidagent.utils.Log;

public class RequestIntentService extends IntentService implements RequestListener {

	/**
	 * Created per intent in onHandleIntent and kept as a field, because responseReceived reuses it
	 * for the token-change retry.
	 */
	private RequestManager mResquestManager;

	public RequestIntentService() {
		super("RequestIntentService");
	}

	// Para poner este Servicio en Foreground
	public void onCreate() {

		super.onCreate();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name))
				.setContentText("Realizando el envío de petición").setSmallIcon(R.drawable.ic_launcher);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "com.rendara.proactivanet.androidagent";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Proactivanet Service", NotificationManager
					.IMPORTANCE_NONE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true).setSmallIcon(R.drawable
					                                                                                                            .ic_launcher)
					                            .setContentTitle(getString(R.string.app_name)).setContentText("Realizando el envío de " +
							                                                                                          "petición")
					                            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE)
					                            .build();
			// Id 2 keeps this notification separate from ProcessOperationIntentService's
			// notification 4.
			startForeground(2, notification);
		} else {
			// Para poner este servicio en Foreground
			Notification notification = notificationBuilder.build();
			this.startForeground(2, notification);
		}
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Callers must supply a requestMethod extra; without it, getExtras or compareTo throws.
		String requestMethod = workIntent.getExtras().getString("requestMethod");
		Config config = Config.getInstance();

		Log.i("PROACTIVANET", this.getClass().getSimpleName(), String.format("%s: %s - %s - %s", requestMethod, config
				.getTempUrl(), config.getTempInvitationId(), config.getPhoneId()));

		// Uses the application context, and this service receives every callback for requests made
		// through it.
		mResquestManager = new RequestManager(getApplicationContext(), this);

		// A compareTo result of 0 means an exact match; a requestMethod that matches no branch
		// sends nothing.
		if (requestMethod.compareTo("enrollmentRequest") == 0) {
			mResquestManager.enrollmenRequest(config.getTempUrl(), config.getTempInvitationId(), config.getPhoneId());
		} else if (requestMethod.compareTo("enrollmentFinished") == 0) {
			FCMManager fcmManager = new FCMManager(this, mResquestManager);
			fcmManager.registerDevice();
		} else if (requestMethod.compareTo("inventoryRequest") == 0 && config.isAgentAuditAllowed()) {
			String inventoryJSON = workIntent.getStringExtra(getString(R.string.extra_inventory_string));
			mResquestManager.inventoryRequest(config.getUrl(), inventoryJSON);
		} else if (requestMethod.compareTo("notificationRequest") == 0) {
			String notificationID = workIntent.getStringExtra(getString(R.string.extra_notification_id));
			// A missing result code defaults to 1.
			int resultCode = workIntent.getIntExtra(getString(R.string.extra_result_code), 1);
			String resultMessage = workIntent.getStringExtra(getString(R.string.extra_result_msg));
			String resultValue = workIntent.getStringExtra(getString(R.string.extra_result_value));
			mResquestManager.notificationRequest(config.getUrl(), notificationID, config.getPhoneId(), resultCode, resultMessage, resultValue);
		}
	}


	@Override
	public void httpError(String method, int errorCode, String message) {
		Log.e("PROACTIVANET", this.getClass().getSimpleName(), String.format("HTTP Error: %s => %d \"%s\"", method,
		                                                                  errorCode, message));
		// Only inventory failures record a pending inventory, and the successful inventory branch
		// below clears that flag.
		if (method.compareTo("inventoryRequest") == 0) Config.getInstance().setPendingInventory(true);
	}

	@Override
	public void JsonError(String method, int errorCode, String message) {
		Log.e("PROACTIVANET", this.getClass().getSimpleName(), String.format("JSON Error: %s => %d \"%s\"", method,
		                                                                  errorCode, message));
	}

	@Override
	public void responseReceived(String method, Response response) {
		Log.i("PROACTIVANET", this.getClass().getSimpleName(),
		      String.format("Response Received: %s => %d", method, response.getResponseResult().getCode()));
		// Si la respuesta de enrollmentRequest es positiva, guardo los valores recibidos
		if (method.compareTo("enrollmentRequest") == 0 && response.getResponseResult().getCode() > 0) {

			RemoteConfig remoteConfig = response.getResponseData().getRemoteConfig();

			// A successful response without a remote configuration leaves the settings and the
			// temporary status as they were.
			if (remoteConfig != null) {
				Config config = Config.getInstance();

				config.setFrecuency(remoteConfig.getFrecuency());
				config.setClientId(remoteConfig.getClientId());
				config.setExtra(remoteConfig.gemExtra());
				config.setPK(remoteConfig.getPK());
				config.setSendMethod(remoteConfig.getSendMethod());
				config.setAgentExpiration(remoteConfig.getAgentExpiration());
				config.setAgentExpirationSource(remoteConfig.getAgentExpirationSource());
				// The temporary status becomes 2 once enrollment data is stored, and 3 after
				// enrollmentFinished succeeds.
				config.setAgentTempStatus(2);
				config.setSSIDS(remoteConfig.getSSIDS());
			}

		} else if (method.compareTo("enrollmentFinished") == 0 && response.getResponseResult().getCode() > 0) {
			// Cambio el estado del Enrolamiento
			Config.getInstance().setAgentTempStatus(3);
			// Desactivo WiFi, espero un poco y activo el WiFi
			try {
				// Turns Wi-Fi off and back on with 2-second pauses, blocking the callback thread
				// for about 4 seconds.
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
				Thread.sleep(2000);
				wifiManager.setWifiEnabled(true);
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("PROACTIVANET", this.getClass().getSimpleName(), e.getMessage());
			}
		} else if (method.compareTo("inventoryRequest") == 0 && response.getResponseResult().getCode() == 1) {
			Log.d("PROACTIVANET", this.getClass().getSimpleName(), "Inventory sent OK");
			Config.getInstance().setLastInventoryDate(System.currentTimeMillis());
			Inventory.resetInventory();
			Config.getInstance().setPendingInventory(false);
			// Retries the token swap that onNewToken could not confirm. It needs both tokens to be
			// non-empty and returns before any request if either is empty. A failed swap stays
			// unconfirmed and is retried after the next successful inventory.
			if (!Config.getInstance().isTokenConfirmed()) {
				String newToken = Config.getInstance().getToken();
				String oldToken = Config.getInstance().getOldToken();

				if (!TextUtils.isEmpty(newToken) && !TextUtils.isEmpty(oldToken) && mResquestManager.changeTokenRequest(Config
								.getInstance().getUrl(), newToken, oldToken))
					Config.getInstance().setTokenConfirmed(true);
			}
		}
	}
}
