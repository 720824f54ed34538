/*
 * An IOException subtype built with or without a message; it takes no cause.
 */
package com.nd.android.http.error;

import java.io.IOException;

public class NoResponseException extends IOException {

	public NoResponseException() {
		super();
	}

	public NoResponseException(String message) {
		super(message);
	}
}
