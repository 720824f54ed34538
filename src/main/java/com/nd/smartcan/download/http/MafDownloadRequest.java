/*
 * Client resource for a download URI. It logs the resolved URI and returns the raw HttpResponse
 * from the inherited doExecute, leaving the body unread for the caller.
 */
package com.nd.smartcan.download.http;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResource;

import org.apache.http.HttpResponse;

public class MafDownloadRequest extends ClientResource {

    public MafDownloadRequest(String uri) {
        super(uri);
    }

    public HttpResponse fetchResponse() throws ApiException {
        Log2.debug("DownUpClientResource","getDownFileHttpResponse, uri=" + this.getResolvedUri());


            return super.doExecute(0, false);

    }
}
