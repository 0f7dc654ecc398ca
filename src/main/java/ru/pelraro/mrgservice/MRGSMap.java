package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * A JSON object's members by name.
 */
public class MRGSMap extends HashMap<String, Object> {

    public Object get(String key, Object defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }
}
