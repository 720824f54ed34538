/*
 * Holds the locale tag that goes out with requests.
 */
package com.jalvidor.base.config;

import java.util.Locale;

/**
 * 当前语言, 随请求头 locale 发给服务端
 */
public class LocaleConfig {

    /**
     * Computed once when the class loads, as a BCP 47 tag such as "en-US". Later default-locale
     * changes are not picked up unless the field is reassigned.
     */
    public static String locale = Locale.getDefault().toLanguageTag();
}
