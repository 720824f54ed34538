/*
 * Jackson deserializer that parses a JSON value's text as a date with DateFormats.isoFormat.
 * deserialize delegates to deserializeDate, which returns null instead of throwing when the text
 * does not parse, so a bad date becomes a null field.
 */
package com.nd.smartcan.accountclient.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.log.Log2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * 用户中心时间反序列化
 */
public class UcDateDeserializer extends JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return deserializeDate(jp, ctxt);
    }

    public Date deserializeDate(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Uses the current token's raw text, whatever the token's JSON type.
        String dateText = jp.getText();
        Date date = null;
        try {
            //ISO标准格式时间
            date = DateFormats.isoFormat.parse(dateText);
        } catch (ParseException e) {
            Log2.debug("UcDateDeserializer", "deserialize:" + e.getMessage());
        }
        return date;
    }
}
