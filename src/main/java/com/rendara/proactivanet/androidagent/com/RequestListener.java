/*
 * Receives parsed responses, HTTP failures, and JSON or empty-response failures from the request
 * manager, each keyed by request method.
 */
package com.rendara.proactivanet.androidagent.com;

public interface RequestListener {
	public void responseReceived(String requestMethod, Response mResponse);
	public void httpError(String requestMethod, int errorCode,String errorMessage);
	public void JsonError(String requestMethod, int errorCode,String errorMessage);
}
