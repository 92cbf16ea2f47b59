/*
 * Get and Post differ only in the method string they hand to request. request opens the
 * connection, sets the method, applies one timeout to both connecting and reading, adds each
 * header, writes the body as UTF-8 JSON if there is one, and then reads the status. Only an
 * IOException is turned into fail(); a runtime exception, such as one from a null headers map or a
 * malformed URL string, reaches the caller without any listener call.
 */
package com.jalvolix.ar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HTTP requests on the calling thread. A body map goes as a JSON object. The listener gets
 * the response body on a 2xx status, and fail() on any other status or an I/O error. The timeout
 * is in milliseconds, 0 for none.
 */
class HttpAPIController {

    static void Get(String url, Map<String, String> headers, Map<String, Object> body, int timeout, HttpAPIControllerListener listener) {
        request("GET", url, headers, body, timeout, listener);
    }

    static void Post(String url, Map<String, String> headers, Map<String, Object> body, int timeout, HttpAPIControllerListener listener) {
        request("POST", url, headers, body, timeout, listener);
    }

    /**
     * The connection is disconnected in the finally block before either listener call returns
     * control, except when fail() is called from inside it.
     */
    private static void request(String method, String url, Map<String, String> headers, Map<String, Object> body, int timeout,
            HttpAPIControllerListener listener) {
        // Declared outside the try so that success can be called after the connection is closed
        // and outside the catch.
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // headers is iterated with no null check, so it must be a map, which may be empty.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Output is enabled and a body written only when a map is given; with null, no
                // body is sent for either method.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Integer division keeps only the status class: 204 / 100 is 2 and goes on, while
                // 304 / 100 is 3 and fails.
                if (status / 100 != 2) {
                    listener.fail();
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Reads the stream to its end before decoding, so a multi-byte UTF-8 character
                    // split across reads stays whole.
                    in.transferTo(bytes);
                    response = bytes.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                // Also runs on the early return after fail(), so a failing status still
                // disconnects.
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.fail();
            return;
        }
        // Outside the try, so an IOException thrown by the listener is not caught and answered
        // with fail().
        listener.success(response);
    }
}
