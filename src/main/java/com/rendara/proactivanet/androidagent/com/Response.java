/*
 * Holds one parsed server reply. parseJSONResponse reads the optional "result" object into a
 * ResponseResult and the optional "data" object into a ResponseData, then returns this same
 * instance. setPhoneId must be called before parsing so the data part receives the phone id. Blank
 * or null input leaves both parts null.
 */
package com.rendara.proactivanet.androidagent.com;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	public static final String FIELD_RESULT = "result";

	public static final String FIELD_DATA = "data";

	protected ResponseResult mResponseResult = null;
	protected ResponseData mResponseData = null;

	protected String mPhoneId = "";

	public Response() {
		super();
	}

	public ResponseResult getResponseResult() {
		return mResponseResult;
	}

	public void setResponseResult(ResponseResult mResponseResult) {
		this.mResponseResult = mResponseResult;
	}

	public ResponseData getResponseData() {
		return mResponseData;
	}

	public void setResponseData(ResponseData mResponseData) {
		this.mResponseData = mResponseData;
	}

	public void setPhoneId(String phoneId) {
	this.mPhoneId = phoneId;
	}


	/**
	 * Entry point. Parse the Json response (String format)
	 *
	 * @param respJSON
	 *            String
	 * @throws JSONException
	 *
	 */
	public Response parseJSONResponse(String respJSON) throws JSONException {

		if (respJSON != null && respJSON.trim().length() > 0) {

			JSONObject jsonObj = new JSONObject(respJSON);
			JSONObject respDataJSON;

			// isNull is true for a missing key or a JSON null. A present value that is not an
			// object makes getJSONObject throw, and that exception propagates to the caller.
			if (!jsonObj.isNull(FIELD_RESULT)) {
				respDataJSON = jsonObj.getJSONObject(FIELD_RESULT);

				if (respDataJSON != null) {
					parseJSONStandardResp(respDataJSON);
				}

			}

			if (!jsonObj.isNull(FIELD_DATA)) {
				respDataJSON = jsonObj.getJSONObject(FIELD_DATA);

				if (respDataJSON != null) {
					parseJSONSDataResp(respDataJSON);
				}

			}

		}

		return this;
	}

	/**
	 * Parses the standard response
	 *
	 * @param respDataJSON
	 *
	 */
	protected void parseJSONStandardResp(JSONObject respDataJSON) {
		if (respDataJSON != null) {
			try {
				// A JSONException inside either part is printed and swallowed, leaving that part
				// in whatever state its parser reached instead of failing the whole parse.
				mResponseResult = new ResponseResult();
				mResponseResult.parseResul(respDataJSON);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void parseJSONSDataResp(JSONObject respDataJSON) {

		if (respDataJSON != null) {
			try {
				mResponseData = new ResponseData();

				mResponseData.setPhoneId(mPhoneId);

				mResponseData.parseData(respDataJSON);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
