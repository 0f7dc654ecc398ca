/*
 * Sends one HTTP request built from a URL, timeouts and headers, and keeps the response code and
 * body for the caller. Set it up with the setters and AddHeader, call Execute, then read the
 * getters; before Execute they return 0 and null.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. When the system property
 * {@value #BASE_URL_PROPERTY} is set, it replaces the scheme and host of the request URL.
 */
public class MRGSRestClient {

    public static final String BASE_URL_PROPERTY = "mrgservice.baseUrl";

    /**
     * POST is the only method, and its name is passed unchanged to setRequestMethod.
     */
    public enum RequestMethod {
        POST
    }

    private final String url;
    /**
     * Headers are sent in the order they were added, and adding a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Both timeouts start at 0, which HttpURLConnection treats as no limit.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private int responseCode;
    private String response;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int milliseconds) {
        this.connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        this.socketTimeout = milliseconds;
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request and reads the body whatever the response code. A connect or read timeout
     * sets isTimeout() instead of throwing.
     */
    public void Execute(RequestMethod method) throws IOException {
        URL target = new URL(url);
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && !baseUrl.isEmpty()) {
            // getFile keeps the path and query, so only the scheme, host and port come from the
            // property.
            target = new URL(baseUrl + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request. Any IOException other than a timeout goes to the
            // caller.
            responseCode = connection.getResponseCode();
            // For codes of 400 and above the body is on the error stream. That stream can be null,
            // and then the body is read as an empty string.
            InputStream body = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = body == null ? "" : read(body);
        } catch (SocketTimeoutException e) {
            // When the first Execute times out, response stays null.
            timeout = true;
        } finally {
            // disconnect runs on every path, so the connection is released even when an exception
            // escapes.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
