/*
 * A checked exception that can carry the HTTP response behind it; the response is null when built
 * with no arguments or from a cause.
 */
package com.nd.android.http.error;

import org.apache.http.HttpResponse;

public class HttpException extends Exception {

	protected HttpResponse response;

	public HttpException() {
	}

	public HttpException(HttpResponse response) {
		this.response = response;
	}

	public HttpException(Throwable cause) {
		super(cause);
	}

	public HttpResponse getResponse() {
		return response;
	}


}
