/*
 * Declares one method that exposes an object as a string-keyed map.
 */
package com.nd.smartcan.api2;

import java.util.Map;

public interface DataSource {
    Map<String,Object> toMap();

}
