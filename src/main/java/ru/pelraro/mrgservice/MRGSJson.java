package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * The members of a JSON object, or null when the text is not one. Small integers come back as
     * Integer.
     */
    public static MRGSMap mapWithString(String text) {
        try {
            JSONObject object = new JSONObject(text);
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
