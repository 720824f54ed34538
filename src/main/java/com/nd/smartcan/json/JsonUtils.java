/*
 * Wraps one shared Jackson ObjectMapper, configured once in the static block. It turns objects,
 * maps and lists into JSON text and parses JSON text back into generic lists and maps.
 * mapToJsonObject goes one step further and yields an org.json JSONObject.
 */
package com.nd.smartcan.json;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class JsonUtils {
	/**
	 * Every method below uses this single mapper, so the static settings apply to all calls.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	
	static {
		// Unknown fields in input are ignored instead of failing the read, and beans without
		// properties serialize as {} instead of throwing.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Date values are written with day precision only, so the time of day is dropped from the
		// output.
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
	}
	
	public static String toJson(Object obj) throws IOException  {
		return mapper.writeValueAsString(obj);
	}
	
	/**
	 * Elements come back as Jackson's default types: maps, lists, strings, numbers, booleans or
	 * null. Malformed text throws IOException.
	 */
	public static List<?> parseList(String json) throws IOException {
		return mapper.readValue(json, new TypeReference<List<?>>() {
		});
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Map<String, Object> parseMap(String json) throws IOException {
		return (Map<String, Object>) mapper.readValue(json, Map.class);
	}
	
	public static  <T> String mapToJson(Map<String, T> map) throws IOException {
		return mapper.writeValueAsString(map);
	}
	
	/**
	 * Serializes with Jackson first, then reparses that text with org.json. A failure on either
	 * side surfaces as its own checked exception.
	 */
	public static <T> JSONObject mapToJsonObject(Map<String, T> map) throws JsonProcessingException, JSONException {
		return new JSONObject(mapper.writeValueAsString(map));
	}
	
	public static <T> String listToJson(List<T> list) throws IOException {
		return mapper.writeValueAsString(list);
	}
}
