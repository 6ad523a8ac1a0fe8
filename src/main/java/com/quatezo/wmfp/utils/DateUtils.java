/*
 * Formats a Date with a new SimpleDateFormat on each call, so no formatter instance is shared
 * between threads; the default time zone applies.
 */
package com.quatezo.wmfp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * "yyyy-MM-dd HH:mm:ss", as JsonUtils writes dates; null gives "null".
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "null";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
