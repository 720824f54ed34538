/*
 * Holds a process-wide, synchronized map of named extra values that any code can share.
 */
package com.nd.smartcan.download;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadCache {

    public static final String TAG = "c";

    public static final Map<String, Object> extras = Collections
            .synchronizedMap(new HashMap<String, Object>());

}
