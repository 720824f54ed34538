/*
 * An HttpException subtype with only the implicit no-argument constructor, so its response stays
 * null.
 */
package com.nd.android.http.error;

public class StatusException extends HttpException {
}
