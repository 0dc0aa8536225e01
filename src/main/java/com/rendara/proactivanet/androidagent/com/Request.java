/*
 * Builds the JSON text sent to the server for one call from a method name and an ordered list of
 * key/value parameters filled by addParam. Two layouts come from the same list: getJSONRequest
 * nests the parameters under "parameters", while getNotificationJSONRequest places them at the top
 * level beside "method" and embeds the "value" parameter as a parsed JSON object. The class also
 * holds the field names, method names and local error codes that the manager and response classes
 * share.
 */
package com.rendara.proactivanet.androidagent.com;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public static final String REQUEST_METHOD_PARAM = "requestMethod";

	public static final String FIELD_METHOD = "method";
	public static final String FIELD_PHONEID = "phoneId";
	public static final String FIELD_INVITATIONID = "invitationId";
	public static final String FIELD_DATA = "data";
	public static final String REQUEST_INVENTORY = "inventoryRequest";
	public static final String REQUEST_ENROLLMENT = "enrollmentRequest";
	public static final String REQUEST_ENROLLMENT_FINISHED = "enrollmentFinished";
	public static final String FIELD_RESULT = "result";
	public static final String FIELD_VALUE = "value";

	public static final String FIELD_CODERESULT = "codeResult";
	public static final String FIELD_TOKEN = "token";

	public static final String CODERESULT_VALUE_OK = "OK";

	public static final String REQUEST_NOTIFICATION = "notificationRequest";
	public static final String FIELD_NOTIFICATION_ID = "notificationId";
	public static final String FIELD_PARAMS = "parameters";

	public static final String FIELD_RESULT_MSG = "message";

	/**
	 * These codes are negative, so they can never equal an HTTP status code reported through the
	 * same httpError callback.
	 */
	protected static final int ERROR_EMPTY_CODE = -1;
	protected static final String ERROR_EMPTY = "Null or Empty Response";
	protected static final int ERROR_CONNECTION_CODE = -2;
	protected static final String ERROR_CONNECTION = "Connection Error";

	public static final String REQUEST_CHANGE_TOKEN = "changeTokenRequest";
	public static final String FIELD_TOKEN_OLD = "tokenOld";

	protected String mMethod = "";
	protected List<NameValuePair> mParams;

	public Request(String method) {
		super();
		this.mMethod = method;
		this.mParams = new ArrayList<NameValuePair>();
	}

	public void addParam(String key, String value) {
		mParams.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Example: method enrollmentRequest with invitationId "A" gives
	 * {"method":"enrollmentRequest","parameters":{"invitationId":"A"}}. A repeated key keeps its
	 * last value, and a null value leaves the key out, because JSONObject.put drops null values.
	 */
	public String getJSONRequest() throws JSONException {

		JSONObject requestJSON = new JSONObject();

		requestJSON.put(FIELD_METHOD, mMethod);

		JSONObject jsonParameters = new JSONObject();

		for (int i = 0; i < mParams.size(); i++) {
			jsonParameters.put(mParams.get(i).getName(), mParams.get(i).getValue());
		}

		requestJSON.put(FIELD_PARAMS, jsonParameters);

		return requestJSON.toString();
	}

	public String getNotificationJSONRequest() throws JSONException {

		JSONObject requestJSON = new JSONObject();

		requestJSON.put(FIELD_METHOD, mMethod);

		for (int i = 0; i < mParams.size(); i++) {
			String paramName = mParams.get(i).getName();
			String paramValue = mParams.get(i).getValue();

			// A non-null value must be JSON object text, or the JSONObject constructor throws
			// JSONException. Null values for any key are sent as empty strings.
			if (paramName.equals(FIELD_VALUE) && paramValue != null) {
				requestJSON.put(paramName, new JSONObject(paramValue));
			} else {
				requestJSON.put(paramName, (paramValue == null) ? "" : paramValue);
			}
		}

		return requestJSON.toString();
	}
}
