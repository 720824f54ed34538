/*
 * Reads values out of nested maps, such as parsed JSON, by a dot-separated path, and recursively
 * converts Long values to strings. Each getter splits the path, descends through a Map for every
 * key but the last, then reads the last key. A missing key, or any exception (which is logged
 * through Log2), leaves the default. Example: getInt with path "user.age" on {user={age=7}}
 * descends into user and then parses 7.
 */
package com.nd.smartcan.json;

import com.nd.smartcan.log.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapHelper {
	public static List<Object> getList(Map<String, Object> datas, String path) {
		List<Object> value = new ArrayList<Object>();
		try {
			// split takes a regex, so the dot must be escaped. A key that itself contains a dot
			// cannot be addressed.
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length; i++) {
				if (i != keys.length - 1) {
					if (datas.containsKey(keys[i])) {
						// If an intermediate value is not a Map, the cast throws. If it is null,
						// the next containsKey throws. Both cases end in the catch.
						datas = (Map) datas.get(keys[i]);
					} else {
						return value;
					}
				} else {
					if (datas.containsKey(keys[i])) {
						// A key that maps to null returns null here rather than the empty list. A
						// non-List value throws, and the empty list is returned.
						return (List) datas.get(keys[i]);
					}
				}
			}
		}
		catch (Exception e) {
			Log2.info("MapHelper", "get value error:" + path);
		}
		return value;
	}

	public static Object getObject(Map<String, Object> datas, String path) {
		Object value = null;
		try {
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length; i++) {
				if (i != keys.length - 1) {
					if (datas.containsKey(keys[i])) {
						datas = (Map) datas.get(keys[i]);
					} else {
						return value;
					}
				} else {
					if (datas.containsKey(keys[i])) {
						value = datas.get(keys[i]);
					}
				}
			}
		}
		catch (Exception e) {
			Log2.info("MapHelper", "get value error:" + path);
		}
		return value;
	}

	public static String getString(Map<String, Object> datas, String path, String defaultValue) {
		String value = defaultValue;
		try {
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length; i++) {
				if (i != keys.length - 1) {
					if (datas.containsKey(keys[i])) {
						datas = (Map)datas.get(keys[i]);
					} else {
						return value;
					}
				} else {
					// A null stored value makes toString throw, so the default is returned. Text
					// that StringUtils.isEmpty rejects also keeps the default.
					if (datas.containsKey(keys[i]) 
							&& !StringUtils.isEmpty(datas.get(keys[i]).toString())) {
						value = datas.get(keys[i]).toString();
					}
				}
			}
		}
		catch (Exception e) {
			Log2.info("MapHelper", "get value error:" + path);
		}

		return value;
	}

	public static int getInt(Map<String, Object> datas, String path, int defaultValue) {
		int value = defaultValue;
		try {
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length; i++) {
				if (i != keys.length - 1) {
					if (datas.containsKey(keys[i])) {
						datas = (Map)datas.get(keys[i]);
					} else {
						return value;
					}
				} else {
					if (datas.containsKey(keys[i])) {
						// The stored value is passed as text, so a stored number and a numeric
						// string go through the same parse, with defaultValue as the fallback.
						value = StringUtils.parseIntOrDefault(datas.get(keys[i])
								.toString(), defaultValue);
					}
				}
			}
		}
		catch (Exception e) {
			Log2.info("MapHelper", "get value error:" + path);
		}

		return value;
	}

	public static long getLong(Map<String, Object> datas, String path, long defaultValue) {
		long value = defaultValue;
		try {
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length; i++) {
				if (i != keys.length - 1) {
					if (datas.containsKey(keys[i])) {
						datas = (Map)datas.get(keys[i]);
					} else {
						return value;
					}
				} else {
					if (datas.containsKey(keys[i])) {
						value = StringUtils.parseLongOrDefault(datas.get(keys[i])
								.toString(), defaultValue);
					}
				}
			}
		}
		catch (Exception e) {
			Log2.info("MapHelper", "get value error:" + path);
		}

		return value;
	}
	

	// 递归地将 Map 中 Long 类型的值转为 String

	@SuppressWarnings("unchecked")
	public static void convertLongsInMap(Map datas) {
		if (datas != null && !datas.isEmpty()) {
			// put only replaces the value of a key already present, so the key set does not change
			// while it is being iterated.
			for (Object key : datas.keySet()) {
				Object value = datas.get(key);
				if (value instanceof Long) {
					// A Long becomes its decimal text; for example, 12345678901L becomes
					// "12345678901".
					datas.put(key, value.toString());
				} else if (value instanceof Map) {
					convertLongsInMap((Map)value);
				} else if (value instanceof List) {
					convertLongsInList((List)value);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void convertLongsInList(List list) {
		if (list != null && !list.isEmpty()) {
			// Long elements held directly in a list stay as they are. Only the maps and lists
			// inside the list are visited.
			for (Object vl : list) {
				if (vl instanceof Map) {
					convertLongsInMap((Map)vl);
				} else if (vl instanceof List) {
					convertLongsInList((List)vl);
				}
			}
		}
	}
}
