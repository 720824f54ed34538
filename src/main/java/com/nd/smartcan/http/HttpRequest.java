package com.nd.smartcan.http;

import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResource;

import org.apache.http.HttpResponse;

public class HttpRequest extends ClientResource
{


	public HttpRequest(String uri)
	{
		super(uri);

	}

     /**
      * Attaches the body, then runs the inherited execute, which takes the numeric HttpMethod code.
      */
     public HttpResponse executeWithBody(int code) throws ApiException {
        attachBody();
        return super.execute(code);
    }
}
