/*
 * Fetches the checkout status over HTTPS from the launch origin, using the launch ticket as a
 * bearer token. The JSON body is capped in size and handed to PaymentCheckout.parseSnapshot. The
 * connection in use is kept in a volatile field, so cancel on another thread can disconnect it and
 * end a blocked read.
 */
package com.velvavia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class PaymentStatusClient {
    /**
     * Lets the second constructor supply another way of opening connections in place of
     * url.openConnection().
     */
    interface Connections { HttpsURLConnection open(URL url) throws IOException; }
    private final Connections connections;
    private volatile HttpsURLConnection active;

    PaymentStatusClient() { this(url -> (HttpsURLConnection) url.openConnection()); }
    PaymentStatusClient(Connections connections) { this.connections = connections; }

    PaymentCheckout.Snapshot read(PaymentCheckout.Launch launch) throws Exception {
        // An interrupted thread fails with IOException before any connection is opened; the same
        // check repeats before the blocking response call.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Payment status read interrupted");
        URL url = new URL(launch.origin + "/v1/payments/checkout/status");
        HttpsURLConnection connection = connections.open(url);
        active = connection;
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check instead of
            // being fetched from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Authorization", "Bearer " + launch.ticket);
            if (Thread.currentThread().isInterrupted()) throw new IOException("Payment status read interrupted");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Payment status unavailable");
            String contentType = connection.getContentType();
            // Only the media type before any ";" parameters is compared, so "application/json;
            // charset=utf-8" passes. A declared length over 32 KiB fails early, while an unknown
            // length (-1) passes and is capped by the loop.
            if (contentType == null || !"application/json".equalsIgnoreCase(contentType.split(";", 2)[0].trim())
                    || connection.getContentLengthLong() > 32_768L) throw new IOException("Invalid payment status response");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The limit is checked before each write, so a body of exactly 32,768 bytes is
                    // accepted and one more byte fails.
                    if (Thread.currentThread().isInterrupted() || output.size() + count > 32_768)
                        throw new IOException("Payment status read interrupted");
                    output.write(buffer, 0, count);
                }
                return PaymentCheckout.parseSnapshot(new String(output.toByteArray(), StandardCharsets.UTF_8), launch);
            }
        } finally {
            // Another read may have replaced active in the meantime, so only this read's own
            // connection is cleared and cancel can still reach the newer one.
            if (active == connection) active = null;
            connection.disconnect();
        }
    }

    /**
     * Does nothing when no read is in flight.
     */
    void cancel() {
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
