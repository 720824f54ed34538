/*
 * An HttpException subtype whose constructors pass a response or a cause straight to the parent
 * constructor.
 */
package com.nd.android.http.error;

import org.apache.http.HttpResponse;

public class ResponseException extends HttpException {
	public ResponseException() {
	}

	public ResponseException(HttpResponse response) {
		super(response);
	}

	public ResponseException(Throwable cause) {
		super(cause);
	}
	
	
}
