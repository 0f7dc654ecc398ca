/*
 * Writes error and verbose messages to the Android log under the single tag MRGService.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public final class MRGSLog {

    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }
}
