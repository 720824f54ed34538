/*
 * Jackson deserializer used on date fields: deserialize delegates to parseDate, which reads the
 * current token's text with the shared DateFormats.isoFormat.
 */
package com.nd.uc.authentication.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.accountclient.DateFormats;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class UcDateDeserializer extends JsonDeserializer<Object> {

    /**
     * Parses the current token's text with DateFormats.isoFormat. Unparseable text yields null
     * instead of failing the whole document.
     */
    public Date parseDate(JsonParser jp , DeserializationContext ctxt ) throws IOException, JsonProcessingException{
        // getText returns the token's text form whatever the token's type.
        String text = jp.getText();
        try {
            return DateFormats.isoFormat.parse(text);
        } catch (ParseException e) {
            Log2.debug("UcDateDeserializer",
                    "deserialize:"+e.getMessage());
        }
        return null;
    }

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // A null result leaves the target field null, so a LoginResult with a bad expires_at or
        // server_time still deserializes.
        return parseDate(jp,ctxt);
    }

}
