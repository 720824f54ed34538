/*
 * A ResponseException subtype built empty or with a cause, never with a response.
 */
package com.nd.android.http.error;

public class UnexpectedResponseException extends ResponseException {
	public UnexpectedResponseException() {
	}

	public UnexpectedResponseException(Throwable cause) {
		super(cause);
	}
}
