/*
 * Sends the agent's calls to the server by HTTP POST and reports the results to a RequestListener.
 * Each public method builds a body, either the raw inventory XML or JSON from Request, and posts
 * it through executeRequest. executeRequest runs SendRequestAsync and waits for its text.
 * Non-empty text then goes to processResponse, which parses it into a Response and calls
 * responseReceived. All calls share the one HttpClient built in the constructor, and any failure
 * is reported to the listener and makes the public method return false.
 */
package com.rendara.proactivanet.androidagent.com;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bosphere.filelogger.FL;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class RequestManager {

	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout.
	 */
	protected static int CONN_TIMEOUT = 45000;

	protected static final String USER_AGENT_HEADER = "User-Agent";
	protected static final String USER_AGENT = "ProactivaNET";

	protected Context mContext;
	protected HttpClient mHttpClient;
	protected RequestListener mListener;

	protected static final String INVENTORY_RESULT_OK = "Mobile audit received.";

	/**
	 * Set Connection libraries
	 *
	 * @param c
	 * @param listener
	 */
	public RequestManager(Context c, RequestListener listener) {

		mContext = c;

		this.mListener = listener;

		// Registers plain HTTP on port 80 and HTTPS on port 443. If the SSL factory cannot be
		// obtained, the error is only logged and the client is built with HTTP alone, so https
		// URLs then fail when executed.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SSLSocketFactory sslFactory = null;

		try {
			sslFactory = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", sslFactory, 443));

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONN_TIMEOUT);

		// A SingleClientConnManager manages a single connection for the shared client. Because
		// executeRequest blocks until each exchange ends, calls made from one thread run strictly
		// one after another.
		SingleClientConnManager cm = new SingleClientConnManager(params, registry);

		mHttpClient = new DefaultHttpClient(cm, params);

	}

	/**
	 * Posts the body "data=" followed by the XML, encoded as ISO-8859-1 to match the declared
	 * charset. It returns true only if a non-empty reply reached processResponse; otherwise the
	 * listener gets JsonError with the empty-response code.
	 */
	public boolean inventoryRequest(String inventoryURL, String inventoryXml) {
		FL.v("inventoryRequest");

		HttpRequestBase request;
		String jsonResponse = null;

		try {

			request = new HttpPost(inventoryURL);
			request.setHeader(USER_AGENT_HEADER, USER_AGENT);

			request.setHeader("Content-type", "application/xml;charset=iso-8859-1");
			((HttpPost) request).setEntity(new ByteArrayEntity(("data=" + inventoryXml).getBytes("ISO-8859-1")));

			jsonResponse = executeRequest(Request.REQUEST_INVENTORY, mHttpClient, request);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);

		}

		// The response is null here both when building or sending the request threw (logged above)
		// and when executeRequest found no body.
		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			return processResponse(Request.REQUEST_INVENTORY, jsonResponse);

		} else {
			mListener.JsonError(Request.REQUEST_INVENTORY, Request.ERROR_EMPTY_CODE, Request.ERROR_EMPTY);
		}
		return false;
	}

	/**
	 * Enrollment Request
	 *
	 * @param url
	 *            : server URL
	 * @param invitationId
	 * @param phoneId
	 * @return true if the response was processed
	 *
	 */
	public boolean enrollmenRequest(String url, String invitationId, String phoneId) {

		HttpRequestBase request;
		String jsonResponse = null;

		try {
			// Produces {"method":"enrollmentRequest","parameters":{"invitationId":…,"phoneId":…}}
			// and posts it to the given URL with "?target=emms" appended.
			Request jsonRequest = new Request(Request.REQUEST_ENROLLMENT);

			jsonRequest.addParam(Request.FIELD_INVITATIONID, invitationId);
			jsonRequest.addParam(Request.FIELD_PHONEID, phoneId);

			String urlMDM = url + "?target=emms";

			// The body is the text "data=" followed by the JSON, while the Content-type header
			// declares application/json.
			request = new HttpPost(urlMDM);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			((HttpPost) request).setEntity(new StringEntity("data=" + jsonRequest.getJSONRequest()));

			jsonResponse = executeRequest(Request.REQUEST_ENROLLMENT, mHttpClient, request);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);

		}

		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			Log.d("PROACTIVANET", getClass().getSimpleName(), jsonResponse);
			return processResponse(Request.REQUEST_ENROLLMENT, jsonResponse);

		} else {
			mListener.JsonError(Request.REQUEST_ENROLLMENT, Request.ERROR_EMPTY_CODE, Request.ERROR_EMPTY);
		}

		return false;
	}

	/**
	 * Enrollment finished Request
	 *
	 * @param url
	 *            : server URL
	 * @param invitationId
	 * @param phoneId
	 * @param codeResult
	 * @param token
	 * @return true if the response was processed
	 *
	 */
	public boolean enrollmentFinishedRequest(String url, String invitationId, String phoneId, String codeResult, String token) {

		HttpRequestBase request;
		String jsonResponse = null;

		try {
			Log.d("PROACTIVANET", getClass().getSimpleName(), "enrollmentFinishedRequest  URL:" + url);

			// Uses the same nested layout as enrollment, with codeResult and token added. Null
			// arguments are left out of the parameters object.
			Request jsonRequest = new Request(Request.REQUEST_ENROLLMENT_FINISHED);

			jsonRequest.addParam(Request.FIELD_INVITATIONID, invitationId);
			jsonRequest.addParam(Request.FIELD_CODERESULT, codeResult);
			jsonRequest.addParam(Request.FIELD_TOKEN, token);
			jsonRequest.addParam(Request.FIELD_PHONEID, phoneId);

			String urlMDM = url + "?target=emms";

			request = new HttpPost(urlMDM);
			request.setHeader("Content-type", "application/json");
			((HttpPost) request).setEntity(new StringEntity("data=" + jsonRequest.getJSONRequest()));

			Log.d("PROACTIVANET", getClass().getSimpleName(), "enrollmentFinishedRequest  JSON:" + jsonRequest.getJSONRequest());

			jsonResponse = executeRequest(Request.REQUEST_ENROLLMENT_FINISHED, mHttpClient, request);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);

		}

		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			return processResponse(Request.REQUEST_ENROLLMENT_FINISHED, jsonResponse);
		} else {
			mListener.JsonError(Request.REQUEST_ENROLLMENT_FINISHED, Request.ERROR_EMPTY_CODE, Request.ERROR_EMPTY);
		}
		return false;
	}

	/**
	 *
	 * @param url
	 * @param notificationId
	 * @param phoneId
	 * @param codeResult
	 *            Action code
	 * @param message
	 * @param value
	 * @return
	 */
	public boolean notificationRequest(String url, String notificationId, String phoneId, int codeResult, String message, String value) {

		HttpRequestBase request;
		String jsonResponse = null;

		try {
			Log.d("PROACTIVANET", getClass().getSimpleName(), "notificationRequest  URL: " + url);
			// Uses the flat notification layout: notificationId, phoneId, codeResult as a decimal
			// string, message (null becomes empty) and value all sit at the top level beside
			// method. value must be null or JSON object text; anything else throws JSONException,
			// which the catch below logs, so the call then fails as an empty response.
			Request jsonRequest = new Request(Request.REQUEST_NOTIFICATION);

			jsonRequest.addParam(Request.FIELD_NOTIFICATION_ID, notificationId);
			jsonRequest.addParam(Request.FIELD_PHONEID, phoneId);
			jsonRequest.addParam(Request.FIELD_CODERESULT, String.valueOf(codeResult));
			jsonRequest.addParam(Request.FIELD_RESULT_MSG, (message != null) ? message : "");
			jsonRequest.addParam(Request.FIELD_VALUE, value);

			String urlMDM = url + "?target=emmc&source=android_agent";

			request = new HttpPost(urlMDM);
			request.setHeader("Content-type", "application/json");

			((HttpPost) request).setEntity(new StringEntity("data=" + jsonRequest.getNotificationJSONRequest()));

			Log.d("PROACTIVANET", getClass().getSimpleName(), "notificationRequest JSON:" + jsonRequest.getNotificationJSONRequest());

			jsonResponse = executeRequest(Request.REQUEST_NOTIFICATION, mHttpClient, request);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}
		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			return processResponse(Request.REQUEST_NOTIFICATION, jsonResponse);
		} else {
			mListener.JsonError(Request.REQUEST_NOTIFICATION, Request.ERROR_EMPTY_CODE, Request.ERROR_EMPTY);
		}
		return false;
	}

	/**
	 *
	 * @param url
	 * @param token
	 * @param tokenOld
	 * @return
	 */
	public boolean changeTokenRequest(String url, String token, String tokenOld) {

		HttpRequestBase request;
		String jsonResponse = null;

		try {
			Log.d("PROACTIVANET", getClass().getSimpleName(), "changeTokenRequest  URL: " + url);

			// Also uses the flat layout, giving
			// {"method":"changeTokenRequest","token":…,"tokenOld":…}. A null token is sent as an
			// empty string rather than dropped.
			Request jsonRequest = new Request(Request.REQUEST_CHANGE_TOKEN);
			jsonRequest.addParam(Request.FIELD_TOKEN, token);
			jsonRequest.addParam(Request.FIELD_TOKEN_OLD, tokenOld);

			String urlMDM = url + "?target=emmc&source=token";

			request = new HttpPost(urlMDM);
			request.setHeader("Content-type", "application/json");

			((HttpPost) request).setEntity(new StringEntity("data=" + jsonRequest.getNotificationJSONRequest()));

			Log.d("PROACTIVANET", getClass().getSimpleName(), "changeTokenRequest JSON:" + jsonRequest.getNotificationJSONRequest());

			jsonResponse = executeRequest(Request.REQUEST_CHANGE_TOKEN, mHttpClient, request);

		} catch (Exception e) {
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}
		if (jsonResponse != null && !jsonResponse.isEmpty()) {
			// For this method processResponse never calls responseReceived, so the returned
			// boolean is the only success signal.
			return processResponse(Request.REQUEST_CHANGE_TOKEN, jsonResponse);
		} else {
			mListener.JsonError(Request.REQUEST_CHANGE_TOKEN, Request.ERROR_EMPTY_CODE, Request.ERROR_EMPTY);
		}
		return false;
	}

	/**
	 * Process the given Json response and calls de mListener with the Response Object
	 *
	 * @param requestMethod
	 * @param jsonStr
	 *
	 */
	protected boolean processResponse(String requestMethod, String jsonStr) {

		try {

			// The phone id is set before parsing because ResponseData uses it as the key when
			// decoding the agent expiration.
			Response mResponse = new Response();

			mResponse.setPhoneId(Config.getInstance().getPhoneId());

			// This check compares by reference, and every caller in this class passes the Request
			// constant itself. Success here means a parsed result with code 1, and the listener is
			// not notified.
			if (requestMethod == Request.REQUEST_CHANGE_TOKEN) {
				// Solo se analiza la respuesta con el resultCode

				mResponse = mResponse.parseJSONResponse(jsonStr);

				return mResponse != null && mResponse.getResponseResult().getCode() == 1;

			}

			// Every method except inventory is parsed as JSON and throws JSONException unless the
			// text is a JSON object. The inventory branch always reports code 1.
			if (requestMethod != Request.REQUEST_INVENTORY) {
				mResponse = mResponse.parseJSONResponse(jsonStr);
			} else {
				// The inventory response is not JSON; its text becomes the
				// result message.

				ResponseResult result = new ResponseResult();
				result.setCode(1);
				result.setMessage(jsonStr);
				mResponse.setResponseResult(result);
			}

			mListener.responseReceived(requestMethod, mResponse);

			return true;

		} catch (JSONException e) {
			// The error code passed is the exception's hash code, which differs per exception
			// instance and matches none of the fixed codes.
			mListener.JsonError(requestMethod, e.hashCode(), e.toString());
		}

		return false;
	}

	/**
	 * Executes a query and returns a result
	 *
	 * @param requestMethod
	 * @param httpClient
	 * @param httpUriRequest
	 * @return String
	 * @throws IOException
	 *
	 */
	protected String executeRequest(String requestMethod, HttpClient httpClient, HttpUriRequest httpUriRequest) throws IOException {

		// execute() starts SendRequestAsync, and get() blocks the calling thread until
		// doInBackground returns, so this call is synchronous. An empty result gives an httpError
		// with the connection code and returns null. An interrupted or failed wait is reported the
		// same way and rethrown as ConnectException.
		AsyncRequestParams mAsyncRequestParams = new AsyncRequestParams(requestMethod, httpClient, httpUriRequest);

		try {
			String resultado = new SendRequestAsync().execute(mAsyncRequestParams).get();
			if (!TextUtils.isEmpty(resultado)) {
				return resultado;
			} else {
				mListener.httpError(requestMethod, Request.ERROR_CONNECTION_CODE, Request.ERROR_CONNECTION);
			}
		} catch (Exception e) {
			mListener.httpError(requestMethod, Request.ERROR_CONNECTION_CODE, Request.ERROR_CONNECTION);
			throw new ConnectException(e.getMessage());
		}

		return null;
	}

	/**
	 * Runs one HTTP exchange off the calling thread and returns the body text, or "" on any
	 * failure. Listener callbacks made here run on that background thread.
	 */
	private class SendRequestAsync extends AsyncTask<AsyncRequestParams, Void, String> {

		@Override
		protected String doInBackground(AsyncRequestParams... params) {

			HttpResponse mResponse = null;
			String result = "";
			String requestMethod;
			HttpClient httpClient;
			HttpUriRequest httpUriRequest;

			requestMethod = params[0].getRequestMethod();
			httpClient = params[0].getHttpClient();
			httpUriRequest = params[0].getHttpUriRequest();

			try {

				mResponse = httpClient.execute(httpUriRequest);

				// Only status 200 counts as success. Any other code is reported with its status
				// line and then ends in the catch below, so the task returns the empty string.
				if (mResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					mListener.httpError(requestMethod, mResponse.getStatusLine().getStatusCode(), mResponse.getStatusLine().toString());
					throw new ConnectException(String.valueOf(mResponse.getStatusLine().getStatusCode()));
				} else {
					result = EntityUtils.toString(mResponse.getEntity());
				}

			} catch (Exception e) {
				mListener.httpError(requestMethod, Request.ERROR_CONNECTION_CODE, Request.ERROR_CONNECTION);
			}

			return result;
		}

		/**
		 * This method is empty because executeRequest takes the result through get().
		 */
		@Override
		protected void onPostExecute(String result) {

		}
	}

}
