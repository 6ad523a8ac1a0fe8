/*
 * Reads and writes Android system properties through reflection on the hidden
 * android.os.SystemProperties class, behind one shared instance. The static block resolves the get
 * and set methods once and tries to read the platform's key and value length limits. get() and
 * set() use those cached handles and limits to reject input early, and fall back quietly when
 * reflection is unavailable. get() falls back to the caller's default and set() does nothing.
 * getStbSN() is a fixed-key lookup built on get().
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AndroidProperties {
    private static AndroidProperties sInstance;
    /**
     * Stays null if the class or method lookup throws, which makes get() return its default
     * without trying.
     */
    private static Method MtdGet;
    /**
     * Looked up after MtdGet, so it can be null even when MtdGet is set; set() then does nothing.
     */
    private static Method MtdSet;
    // The platform's limits when its fields cannot be read: keys of any length, values up to 91.
    private static int MAX_KEY_LEN = Integer.MAX_VALUE;
    private static int MAX_VALUE_LEN = 91;

    static {
        try {
            // Prefers the thread's context loader and falls back to this class's own loader when
            // none is attached.
            ClassLoader Loader = Thread.currentThread().getContextClassLoader();
            if (Loader == null) {
                Loader = AndroidProperties.class.getClassLoader();
            }
            Class<?> SystemPropertiesClazz = Loader.loadClass("android.os.SystemProperties");
            MtdGet = SystemPropertiesClazz.getDeclaredMethod("get", String.class, String.class);
            MtdSet = SystemPropertiesClazz.getDeclaredMethod("set", String.class, String.class);

            // Any exception here leaves the remaining statics unset; the two lengths then keep the
            // platform's limits given above.
            Field KeyMaxLengthField = SystemPropertiesClazz.getDeclaredField("PROP_NAME_MAX");
            MAX_KEY_LEN = KeyMaxLengthField.getInt(null);
            Field ValueMaxLengthField = SystemPropertiesClazz.getDeclaredField("PROP_VALUE_MAX");
            MAX_VALUE_LEN = ValueMaxLengthField.getInt(null);
        } catch (Exception e) {
        }
    }

    private AndroidProperties() {
    }

    /**
     * Creates the single instance on first call under the class lock, re-checking inside the lock
     * so two racing callers share one object.
     */
    public static AndroidProperties getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (AndroidProperties.class) {
            if (sInstance == null) {
                sInstance = new AndroidProperties();
            }
        }

        return sInstance;
    }

    /**
     * Returns def when reflection is unavailable, the key is null or too long, or the call throws;
     * otherwise returns whatever SystemProperties.get yields for key with def as its fallback.
     */
    public String get(String key, String def) {
        String value = def;

        if (MtdGet == null) {
            return value;
        }

        if ((key == null) || (key.length() > MAX_KEY_LEN)) {
            return value;
        }

        try {
            return (String) MtdGet.invoke(null, key, def);

        } catch (Exception e) {
            Log.e("AndroidProperties", "get systemProperties of \'" + key + "\' failed: " + e.getMessage());
        }

        return value;
    }

    /**
     * Silently ignores a null or over-long key and a value longer than MAX_VALUE_LEN; a null value
     * passes the length check and goes to the platform call.
     */
    public void set(String key, String value) {
        if (MtdSet == null) {
            return;
        }

        if ((key == null) || (key.length() > MAX_KEY_LEN)) {
            return;
        }

        if ((value != null) && (value.length() > MAX_VALUE_LEN)) {
            return;
        }

        try {
            MtdSet.invoke(null, key, value);

        } catch (Exception e) {
            Log.e("AndroidProperties", "set systemProperties of \'" + key + "\' to \'" + value + "\' failed: " + e.getMessage());
        }
    }

    // if got empty string, means getting failed
    public String getStbSN() {
        return get("persist.sys.stbInfo.sn", "");
    }

}
