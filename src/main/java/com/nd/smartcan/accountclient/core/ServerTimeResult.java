/*
 * Parses a server-time response with Jackson's streaming parser and returns the server_time value
 * as a Date. The parser expects a top-level object, scans its fields and keeps the last
 * server_time value it parses. It returns null for empty input, a non-object body, a missing field
 * or any parse error.
 */
package com.nd.smartcan.accountclient.core;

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
 * 服务器时间解析
 */
public final class ServerTimeResult {

    private Date serverTime;

    public static final class ServerTimeParser implements ValueLookup {

        @Override
        public Object lookup(String json) {
            if (json == null || json.isEmpty()) {
                return null;
            }

            JsonFactory jf = new JsonFactory();

            try {
                JsonParser jp = jf.createParser(json);
                // Anything other than an object, such as an array or a bare value, returns null.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    jp.close();
                    return null;
                }

                ServerTimeResult timeResult = new ServerTimeResult();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldname = jp.getCurrentName();
                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                    if (fieldname.equals("server_time")) {

                        // The pattern needs milliseconds and a numeric zone such as +0800; a value
                        // without them throws ParseException, which is logged and yields null.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        timeResult.serverTime = sdf.parse(jp.getText());

                    }
                }

                jp.close(); // ensure resources get cleaned up timely and properly

                // Returns the Date, not the ServerTimeResult wrapper; the result is null if
                // server_time was absent.
                return timeResult.serverTime;

            } catch (JsonParseException e) {
                Log2.debug("GetServerTimeResult", e.getMessage());
            } catch (IOException e) {
                Log2.debug("GetServerTimeResult", e.getMessage());
            } catch (ParseException e) {
                Log2.debug("GetServerTimeResult", e.getMessage());
            }
            return null;
        }
    }

}
