/*
 * Checked exception holding only an optional message, with no cause or code.
 */
package com.nd.smartcan.api.exception;

public class StorageException extends Exception {
    public  StorageException() {
        super();
    }

    public  StorageException(String s) {
        super(s);
    }
}
