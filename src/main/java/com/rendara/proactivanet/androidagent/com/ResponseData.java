/*
 * Turns the "data" object of a reply into a RemoteConfig holding frequency, extra, client id, send
 * method, PK, the SSID list and agent expiration, with defaults for missing fields. The agent
 * expiration arrives encoded and is decoded with the phone id, so setPhoneId must run before
 * parseData.
 */
package com.rendara.proactivanet.androidagent.com;

import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.settings.RemoteConfig;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {

	public static final String FIELD_FRECUENCY = "frequency";
	public static final String FIELD_CLIENTID = "clientId";
	public static final String FIELD_SENDMETHOD = "sendMethod";
	public static final String FIELD_EXTRA = "extra";
	public static final String FIELD_SSIDS = "SSIDs";
	public static final String FIELD_PK = "PK";

	public static final String FIELD_AGENTEXPIRATION = "agentExpiration";
	public static final String FIELD_AGENTEXPIRATION_SOURCE = "agentExpirationSource";

	/**
	 * Used when the reply has no frequency or sends it as JSON null.
	 */
	public static final int DEFAULT_FRECUENCY_VALUE = 24;

	protected RemoteConfig mRemoteConfig;
	protected String mPhoneId = "";

	public ResponseData() {
		super();
	}

	/**
	 * Parses the main part of the response. The Json data MUST be passed in an Object.
	 *
	 * @param jsonData
	 * @return
	 * @throws JSONException
	 *
	 */
	public ResponseData parseData(JSONObject jsonData) throws JSONException {

		try {

			// The config is created before any field is read, and the setters run only after every
			// field is read. Any failure below therefore leaves a fresh RemoteConfig without these
			// values, and the exception is logged and never reaches the caller despite the throws
			// clause.
			mRemoteConfig = new RemoteConfig();

			Log.i("PROACTIVANET", getClass().getSimpleName(), "Set Agent Configuration : " + jsonData.toString());

			String extra = (!jsonData.isNull(ResponseData.FIELD_EXTRA)) ? jsonData.getString(ResponseData.FIELD_EXTRA) : "";

			int frequency = (!jsonData.isNull(ResponseData.FIELD_FRECUENCY)) ? jsonData.getInt(ResponseData.FIELD_FRECUENCY)
			        : DEFAULT_FRECUENCY_VALUE;
			String clientId = (!jsonData.isNull(ResponseData.FIELD_CLIENTID)) ? jsonData.getString(ResponseData.FIELD_CLIENTID) : "";

			String sendMethod = (!jsonData.isNull(ResponseData.FIELD_SENDMETHOD)) ? jsonData.getString(ResponseData.FIELD_SENDMETHOD) : "";
			String pK = (!jsonData.isNull(ResponseData.FIELD_PK)) ? jsonData.getString(ResponseData.FIELD_PK) : "";

			String agentExpiration = "";

			String agentExpirationSource = "";

			// Null or blank SSIDs become the text "[]"; otherwise the raw string is kept as sent.
			String SSIDS = (!jsonData.isNull(ResponseData.FIELD_SSIDS)
			        && !jsonData.getString(ResponseData.FIELD_SSIDS).trim().isEmpty()) ? jsonData.getString(ResponseData.FIELD_SSIDS) : "[]";

			if (!jsonData.isNull(ResponseData.FIELD_AGENTEXPIRATION)) {
				agentExpirationSource = jsonData.getString(ResponseData.FIELD_AGENTEXPIRATION);

				// agentExpirationSource keeps the encoded text and agentExpiration the decoded
				// one. Both stay empty when the field is absent.
				agentExpiration = new CryptoManager().simetricDecode(agentExpirationSource, mPhoneId);

				// This value means the agent never expires
				if ("12345678".equals(agentExpiration)){
					// The sentinel is replaced by Date(Long.MAX_VALUE), formatted with the
					// yyyyMMdd pattern in the US locale.
					Date d = new Date (Long.MAX_VALUE);
					SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd", Locale.US);
					agentExpiration = ft.format(d);
				}
			}

			// Save the configuration retrieved in the Json response.
			mRemoteConfig.setFrecuency(frequency);
			mRemoteConfig.setExtra(extra);
			mRemoteConfig.setClientId(clientId);
			mRemoteConfig.setSendMethod(sendMethod);
			mRemoteConfig.setPK(pK);
			mRemoteConfig.setSSIDS(SSIDS);
			mRemoteConfig.setAgentExpiration(agentExpiration);
			mRemoteConfig.setAgentExpirationSource(agentExpirationSource);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}
		return this;
	}

	public void setPhoneId(String mPhoneId) {
		this.mPhoneId = mPhoneId;
	}

	public RemoteConfig getRemoteConfig() {
		return mRemoteConfig;
	}

}
