/*
 * Turns a JSON response body into the server's clock reading. The nested converter walks the
 * top-level object with a streaming Jackson parser and parses the "server_time" text with a
 * SimpleDateFormat pattern. It returns the resulting Date rather than a GetServerTimeResult. The
 * outer class only holds that value while the object is read.
 */
package com.nd.uc.authentication.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ValueLookup;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
*  The type Get server time result.
*/
public final class GetServerTimeResult {

    /**
     * Set only when a server_time key is seen; a body without one leaves it null, so lookup
     * returns null.
     */
    private Date serverTime;

    /**
    *  The type Get server time result converter.
    */
    public final static class  GetServerTimeResultConverter implements ValueLookup{

        @Override
        public Object lookup(String data) {
            if (data != null && !data.isEmpty()) {
                JsonFactory factory = new JsonFactory();
                try {
                    JsonParser jp = factory.createParser(data);
                    JsonToken jt = jp.nextToken();
                    // Input whose first token is not an object, such as a bare array or string,
                    // yields null.
                    if (jt != JsonToken.START_OBJECT) {
                        jp.close();
                        return null;
                    }
                    GetServerTimeResult serverTimeResult = new GetServerTimeResult();
                    while(jp.nextToken() != JsonToken.END_OBJECT ){
                        String fieldName = jp.getCurrentName();
                        // Advances onto the value so getText can read it; for keys other than
                        // server_time the value is not read.
                        jp.nextToken();
                        // If server_time appears more than once, the last value parsed wins.
                        if(fieldName.equals("server_time")){
                            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            String serverTime = jp.getText();
                            serverTimeResult.serverTime = utcFormat.parse(serverTime);
                        }
                    }
                    jp.close();
                    return serverTimeResult.serverTime;
                }catch ( JsonParseException e) {
                    Log2.debug("GetServerTimeResult", e.getMessage());
                }catch ( IOException e) {
                    Log2.debug("GetServerTimeResult", e.getMessage());
                }catch (ParseException e){
                    Log2.debug("GetServerTimeResult", e.getMessage());
                }
            }
            return null;
        }
    }
}
