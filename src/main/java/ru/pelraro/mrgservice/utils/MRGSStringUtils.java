/*
 * Returns true for null as well as for a zero-length string.
 */
package ru.pelraro.mrgservice.utils;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
