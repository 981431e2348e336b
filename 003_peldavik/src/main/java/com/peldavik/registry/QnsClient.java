/*
 * Sends the addresses of one name to the name service over HTTP and turns the answer's status into
 * an exception. Each call builds a JSON body, PUTs it to the service URL under the client's id and
 * the name, and authenticates with HTTP Basic credentials made of the id and secret. Each call
 * opens and disconnects its own connection.
 */
package com.peldavik.registry;

import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Client of the name service that publishes the cluster's names under its own domain: each update
 * sets the addresses of one name, e.g. "s3" or "api", below the cluster's name service id.
 */
public class QnsClient {
    /**
     * Base URL of the service; the request path appends /v1/, the id, /records/ and the name.
     */
    static final StringConstant serviceUrl = new StringConstant("qns.url", "https://qns.mypeldavik.example");

    private final String id;
    private final String secret;

    QnsClient(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    String getId() {
        return id;
    }

    /** Sets (replace) or adds the addresses of the name. */
    public void updateRecords(String name, List<String> addresses, boolean replace)
            throws IOException, AccessDeniedException {
        // Example: replace true with addresses a and b gives
        // {"replace":true,"addresses":["a","b"]}; an empty list gives an empty array.
        StringBuilder body = new StringBuilder("{\"replace\":").append(replace).append(",\"addresses\":[");
        for (int i = 0; i < addresses.size(); i++) {
            // The comma goes before every address but the first, so the array has no trailing
            // comma.
            body.append(i == 0 ? "" : ",").append('"').append(addresses.get(i)).append('"');
        }
        body.append("]}");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(serviceUrl.get() + "/v1/" + id + "/records/" + name).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 401 and 403 are kept apart from other failures, so callers get refused credentials
            // as AccessDeniedException and not as IOException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("Name service refused the credentials of " + id);
            }
            // Any status outside 200–299, e.g. 404 or 500, has status / 100 other than 2.
            if (status / 100 != 2) {
                throw new IOException("Name service answered " + status + " for " + name);
            }
        } finally {
            // Runs on success and on every exception, so each call releases its connection.
            connection.disconnect();
        }
    }
}
