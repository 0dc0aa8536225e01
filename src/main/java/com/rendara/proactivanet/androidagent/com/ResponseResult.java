package com.rendara.proactivanet.androidagent.com;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "result" object of a server reply: a result code (1 means success) and a message.
 */
public class ResponseResult {

	public static final String FIELD_CODE = "code";
	public static final String FIELD_MESSAGE = "message";

	protected int mCode = 0;
	protected String mMessage = "";

	/**
	 * Reads the code, which must be present, and the optional message.
	 */
	public ResponseResult parseResul(JSONObject resultJSON) throws JSONException {
		mCode = resultJSON.getInt(FIELD_CODE);
		mMessage = resultJSON.optString(FIELD_MESSAGE, "");
		return this;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		this.mCode = code;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}
}
