/*
 * Region checks based on the environment name prefix.
 */
package com.jalvidor.base.common.util;

import com.jalvidor.base.common.ServerUrls;

public class RegionUtil {

    /**
     * 海外(新加坡)环境: sgpre / sgofficial
     */
    public static boolean isOverseas() {
        return ServerUrls.getEnvName().startsWith("sg");
    }
}
