/*
 * Returns a context whose configuration uses the JVM default locale.
 */
package com.jalvidor.base.common.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 界面的语言: 按当前默认语言包装 context
 */
public class LocaleWrapper {

    public static Context wrap(Context base) {
        Configuration config = base.getResources().getConfiguration();
        Locale locale = Locale.getDefault();
        // If the first configured locale already matches, the original context is returned and no
        // new one is made.
        if (locale.equals(config.getLocales().get(0))) {
            return base;
        }
        // The copy keeps every other setting of the configuration and replaces only the locale.
        Configuration localized = new Configuration(config);
        localized.setLocale(locale);
        return base.createConfigurationContext(localized);
    }
}
