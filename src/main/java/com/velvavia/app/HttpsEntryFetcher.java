/*
 * Fetches entry documents and health replies over HTTPS with one time limit for connecting and for
 * reading. Redirects are not followed and caches are not used. A status outside 2xx throws
 * ResponseException with the status; a failed connection throws a plain IOException. fetch reads
 * the body through RecoveryDocument, so it is capped at EntryConfig.MAX_DOCUMENT_BYTES and decoded
 * strictly as UTF-8; fetchHeaders reads only the status and headers and returns an empty body.
 */
package com.velvavia.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class HttpsEntryFetcher {
    /**
     * Keeps the status of a reply that is not 2xx, so callers can tell a reply from no reply.
     */
    static final class ResponseException extends IOException {
        final int status;

        ResponseException(int status) {
            super("HTTP status " + status);
            this.status = status;
        }
    }

    private final int timeoutMillis;

    HttpsEntryFetcher(long timeoutMillis) {
        this.timeoutMillis = (int) Math.min(Integer.MAX_VALUE, timeoutMillis);
    }

    String fetch(String url) throws IOException {
        return request(url, true);
    }

    String fetchHeaders(String url) throws IOException {
        return request(url, false);
    }

    private String request(String url, boolean body) throws IOException {
        // The check refuses any scheme but https before a connection is made.
        Object opened = new URL(url).openConnection();
        if (!(opened instanceof HttpsURLConnection)) throw new IOException("Not an HTTPS connection");
        HttpsURLConnection connection = (HttpsURLConnection) opened;
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-store");
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new ResponseException(status);
            if (!body) return "";
            try (InputStream input = connection.getInputStream()) {
                return RecoveryDocument.read(input);
            }
        } finally {
            connection.disconnect();
        }
    }
}
