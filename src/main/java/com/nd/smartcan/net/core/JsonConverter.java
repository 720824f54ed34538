/*
 * Converts objects to JSON text, and JSON text back to objects, with Jackson. Every failure,
 * including null or blank input, is wrapped in an ApiException from ApiException.create with the
 * 422 code. Parsing into RequestBase is handled apart: it returns a JsonHolder around an org.json
 * JSONObject instead of a Jackson result.
 */
package com.nd.smartcan.net.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.log.Log2;

import org.json.JSONObject;

class JsonConverter {

	public <T> String toJson(T object) throws ApiException {
		if (object == null) {
			throw ApiException.create(null, new IllegalArgumentException("object is null"));
		}
		// Strings pass through unchanged, so text that is already JSON is not quoted a second
		// time.
		if (object instanceof String) {
			return (String) object;
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			Logger.error("JsonConverter",
					"<T> String toString(T object) JsonProcessingException " + e.getMessage());
			throw ApiException.create(null, e);
		}
	}

	public <T> T fromJson(String jsonStr, Class<T> clazz)
			throws ApiException {
		Log2.warn(getClass(), "toObject start");
		if (jsonStr == null || jsonStr.trim().length() == 0) {
			throw ApiException.create(null, new IllegalArgumentException("json string is empty"));
		}

		ObjectMapper mapper = new ObjectMapper();
		// JSON fields that the target class lacks are skipped instead of failing the whole read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Log2.warn(getClass(), "ObjectMapper created");
		try {
			T result = null;
			if (clazz.equals(RequestBase.class)) {
				result = (T) new JsonHolder(new JSONObject(jsonStr));
			} else {
				result = mapper.readValue(jsonStr, clazz);
			}

			Log2.warn(getClass(), "toObject end");
			return result;
		} catch (Exception e) {
			Logger.error("JsonConverter",
					"<T> T toObject(String jsonStr, Class<T> clazz) Exception " + e.getMessage());
			throw ApiException.create(jsonStr, e);
		}
	}
}
