/*
 * Extends Request with the header list that FinalSendHandler.process inspects.
 */
package com.nd.smartcan.net.handler;

import java.util.List;

import org.apache.http.Header;

public interface HttpRequest extends Request {
	List<Header> getHeaders();
}
