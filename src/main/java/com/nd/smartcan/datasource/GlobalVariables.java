package com.nd.smartcan.datasource;

import com.nd.smartcan.api2.Store;

import java.util.HashMap;
import java.util.Map;

public class GlobalVariables {

	/**
	 * Static, so one set of globals is shared by every store it is bound to.
	 */
	protected static Map<String, Object> globals = new HashMap<String, Object>();

	public static void putGlobal(String key, Object item) {
		globals.put(key, item);
	}

	public static void bindTo(Store store) {
		// In DataSourceManager, addBindings binds these values into every source.
		store.addBindings(globals);
	}

}
