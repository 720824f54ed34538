/*
 * Parses JSON text once into nested JsonMap and JsonList values and serves them as a map or a
 * list, giving a fresh empty one when the root has the other shape. One static ObjectMapper,
 * configured in the static block, does all reading and writing. It backs the toJson, toObject and
 * convert helpers and the toString of the wrapper collections. getInstance returns a shared
 * document with no root, usable just for those helpers.
 */
package com.nd.smartcan.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed JSON text (object or array) over Jackson. Text that is empty or does not parse gives an
 * empty document. The maps and lists it hands out print themselves as JSON, so their toString can
 * be stored and parsed back.
 */
public class JsonDocument {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Built from null, so its root stays null: toMap and toList give fresh empty collections and
     * isObject is false.
     */
    private static final JsonDocument instance = new JsonDocument(null);

    static {
        // Unknown properties are skipped when reading into a typed class, and beans with no
        // properties write as {} instead of failing.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private Object root;

    public JsonDocument(String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            // readValue with Object.class yields LinkedHashMap, ArrayList, String, Number, Boolean
            // or null; wrap swaps the containers for JsonMap and JsonList at every depth.
            root = wrap(mapper.readValue(json, Object.class));
        } catch (Exception e) {
            root = null;
        }
    }

    public static JsonDocument getInstance() {
        return instance;
    }

    /**
     * True only for an object root; an array root or a scalar root such as "42" gives false.
     */
    public boolean isObject() {
        return root instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        // For an object root the stored map itself is returned, so changes to it persist; the
        // empty fallback is new on each call and keeps nothing.
        return root instanceof Map ? (Map<String, Object>) root : new JsonMap();
    }

    @SuppressWarnings("unchecked")
    public List<Object> toList() {
        // As with toMap, an array root returns the stored list, otherwise a new empty JsonList.
        return root instanceof List ? (List<Object>) root : new JsonList();
    }

    public List<Object> getItems() {
        return toList();
    }

    public String toJson(Object value) throws JsonProcessingException {
        // Unlike the two-argument form, write failures are thrown to the caller.
        return mapper.writeValueAsString(value);
    }

    /**
     * Writes the value as the given type; a failure gives null.
     */
    public String toJson(Object value, Class<?> type) {
        try {
            // writerFor serializes through the given type, e.g. a declared interface or
            // superclass, rather than the value's runtime class.
            return mapper.writerFor(type).writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    public <T> T toObject(String json, Class<T> type) throws IOException {
        // Uses the shared mapper's settings, so JSON properties the target class lacks are
        // skipped.
        return mapper.readValue(json, type);
    }

    public <T> T convert(Object value, Class<T> type) {
        // convertValue maps through Jackson's tree model, e.g. a JsonMap into a bean, and throws
        // IllegalArgumentException when the shapes do not fit.
        return mapper.convertValue(value, type);
    }

    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) {
        // Every map and list is rebuilt recursively, keeping key order because JsonMap is a
        // LinkedHashMap: {"a":[1,{"b":2}]} becomes a JsonMap holding a JsonList of 1 and a
        // JsonMap.
        if (value instanceof Map) {
            JsonMap map = new JsonMap();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), wrap(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            JsonList list = new JsonList();
            for (Object item : (List<Object>) value) {
                list.add(wrap(item));
            }
            return list;
        }
        // Scalars and null are returned as they are.
        return value;
    }

    private static String print(Object value, String fallback) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The fallback is the plain collection text, used when Jackson cannot write some value
            // held in the collection.
            return fallback;
        }
    }

    static class JsonMap extends LinkedHashMap<String, Object> {
        @Override
        public String toString() {
            // With super.toString() as fallback, a value Jackson cannot write gives the standard
            // map text such as {a=1} instead of an exception.
            return print(this, super.toString());
        }
    }

    static class JsonList extends ArrayList<Object> {
        @Override
        public String toString() {
            return print(this, super.toString());
        }
    }
}
