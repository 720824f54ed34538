/*
 * Supplies the base address that AuthenticationManager extends with "v1.0/" for UC requests.
 */
package com.nd.uc.authentication;

import java.io.Serializable;

/**
 * 接口地址
 *
 */
public final class ApiEndpoints implements Serializable {

    public static String getBaseUrl() {
        return "https://api.example/";
    }
}
