/*
 * Performs HTTP requests for native code off the calling thread and reports each outcome through
 * the native onResult callback, keyed by the cb handle. send prepares the URL and body, then hands
 * sendSync to a cached thread pool. sendSync writes the headers and body. handleResponse reads
 * status, body and headers from either the normal or the error stream. Failures thrown out of
 * sendSync are reported from send's worker with status 0 and no body.
 */
package com.gardatra.shapejam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Networking {
    private static final Executor executor = Executors.newCachedThreadPool();

    @SuppressWarnings({"unused", "deprecation"})
    public static void send(final long cb, String path, final String method, final String[] headers, Object data) throws Exception {
        // data is either alternating key/value strings or a raw string body; anything else sends
        // no body.
        String[] parameters = new String[0];
        if (data instanceof String[]) {
            parameters = (String[]) data;
        }

        // GET parameters go into the query string, so path /x?a=1 with {b,2} becomes /x?a=1&b=2,
        // and no body is sent.
        if ("GET".equals(method) && parameters.length > 0) {
            StringBuilder newURL = new StringBuilder(path);
            newURL.append(path.contains("?") ? "&" : "?");
            newURL.append(urlEncode(parameters));
            path = newURL.toString();
            parameters = new String[0];
        }

        final URL url = new URL(path);
        final byte[] body;
        if (parameters.length > 0) {
            body = urlEncode(parameters).getBytes("utf-8");
        }
        else if (data instanceof String) {
            body = ((String) data).getBytes("utf-8");
        }
        else {
            body = null;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Names the worker after the request while it runs, then resets the name for reuse
                // by the pool.
                Thread.currentThread().setName("Networking: " + url);
                try {
                    sendSync(cb, url, method, headers, body);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Covers failures such as an unreachable host or an unreadable response:
                    // status 0, no response or headers, and the exception message as the error.
                    onResult(cb, url.toString(), false, 0, null, null, e.getMessage());
                }
                finally {
                    Thread.currentThread().setName("Networking: idle");
                }
            }
        });
    }

    private static void sendSync(long cb, URL url, String method, String[] headers, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod(method);

            // headers alternate name, value, name, value.
            for (int i = 0; i < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }

            connection.setDoOutput(data != null);
            connection.connect();

            if (data != null) {
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(data);
                out.close();
            }
            handleResponse(cb, connection, true);
        }
        catch (IOException ignore) {
            // HttpURLConnection throws when the body of an error status is read, so the response
            // is read again from the error stream and reported as a failure; if that also throws,
            // the exception reaches send's handler.
            handleResponse(cb, connection, false);
        }
        finally {
            connection.disconnect();
        }
    }

    private static void handleResponse(long cb, HttpURLConnection connection, boolean success) throws IOException {
        int statusCode = connection.getResponseCode();
        InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
        // An error without a body has no error stream: an empty response.
        byte[] response = in == null ? new byte[0] : toByteArray(new BufferedInputStream(in));
        String[] responseHeaders = getResponseHeaders(connection);
        String url = connection.getURL().toString();
        String error = null;
        if (!success) {
            String extra = response.length > 0 ? "\n" + new String(response, "utf-8") : "";
            // Example: a 404 whose message is Not Found and whose body is "missing" gives "Not
            // Found (404)\nmissing".
            error = connection.getResponseMessage() + " (" + statusCode + ")" + extra;
        }
        onResult(cb, url, success, statusCode, response, responseHeaders, error);
    }

    /**
     * Flattens headers into name, value pairs, keeping only the first value of each.
     */
    private static String[] getResponseHeaders(HttpURLConnection connection) {
        List<String> list = new ArrayList<String>();

        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue().get(0);
            list.add(name);
            list.add(value);
        }

        return list.toArray(new String[list.size()]);
    }

    private static String urlEncode(String[] data) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean append = false;

        // Stops before a trailing unpaired key and skips pairs with a null key or value, so
        // {"a","1 2","b",null} encodes to "a=1+2".
        for (int i = 0; i < data.length - 1; i += 2) {
            String key = data[i];
            String value = data[i + 1];
            if (key == null || value == null) continue;

            if (append) result.append("&");
            result.append(URLEncoder.encode(key, "utf-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "utf-8"));

            append = true;
        }

        return result.toString();
    }

    private static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        // Reads in 1 KB chunks until the end of the stream.
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Receives every outcome; response and headers are null when the request failed before any
     * response was read.
     */
    private native static void onResult(long cb, String url, boolean success, int statusCode,
                                        byte[] response, String[] responseHeaders, String error);
}
