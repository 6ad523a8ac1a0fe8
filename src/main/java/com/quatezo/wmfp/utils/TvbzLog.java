/*
 * Wraps android.util.Log, tagging with the owning class's full name and prefixing each message
 * with the calling thread's id in brackets, as in [1]started.
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

public class TvbzLog {
    String TAG = "";
    public TvbzLog(Class<?> cls) {
        TAG = cls.getName();
    }

    public void e(String s) {
        Log.e(TAG, "[" + Thread.currentThread().getId() + "]" + s);
    }
    public void i(String s) {
        Log.i(TAG, "[" + Thread.currentThread().getId() + "]" + s);
    }
    public void d(String s) {
        Log.d(TAG, "[" + Thread.currentThread().getId() + "]" + s);
    }
    public void w(String s) {
        Log.w(TAG, "[" + Thread.currentThread().getId() + "]" + s);
    }
}
