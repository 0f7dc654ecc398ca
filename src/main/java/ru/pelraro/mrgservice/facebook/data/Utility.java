/*
 * URL-encodes values as UTF-8 and reads a URL's query parameters into a Bundle.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Utility {

    private Utility() {
    }

    /**
     * The value URL-encoded as UTF-8.
     */
    public static String encodeUrl(String value) {
        try {
            // This is form encoding, so a space becomes a plus sign and not %20.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query parameters of a URL, decoded.
     */
    public static Bundle parseResponseUri(String url) {
        Uri uri = Uri.parse(url);
        Bundle bundle = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            // For a name that appears more than once, getQueryParameter returns only its first
            // value.
            bundle.putString(name, uri.getQueryParameter(name));
        }
        return bundle;
    }
}
