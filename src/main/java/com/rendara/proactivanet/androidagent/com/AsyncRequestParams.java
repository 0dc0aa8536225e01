/*
 * Bundles what one background send needs into a single AsyncTask argument: the Request method name
 * that is echoed back in every listener callback, the client that runs the request, and the
 * request itself. It is a plain mutable holder with no checks, so nulls pass through unchanged to
 * the background task.
 */
package com.rendara.proactivanet.androidagent.com;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class AsyncRequestParams {

	private String requestMethod;
	private HttpClient httpClient;
	private HttpUriRequest httpUriRequest;

	public AsyncRequestParams(String requestMethod, HttpClient httpClient, HttpUriRequest httpUriRequest) {
		this.requestMethod = requestMethod;
		this.httpClient = httpClient;
		this.httpUriRequest = httpUriRequest;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpUriRequest getHttpUriRequest() {
		return httpUriRequest;
	}

	public void setHttpUriRequest(HttpUriRequest httpUriRequest) {
		this.httpUriRequest = httpUriRequest;
	}

}
