/*
 * Checked exception with only an optional message and no extra fields.
 */
package com.nd.smartcan.api.exception;

public class ApiException extends Exception {
    public  ApiException() {
        super();
    }

    public  ApiException(String s) {
        super(s);
    }
}
