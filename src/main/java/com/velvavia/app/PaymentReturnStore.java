/*
 * Keeps one pending payment return in private shared preferences, keyed by a random UUID nonce.
 * create checks the origin and order path, stores them, and returns the nonce. consume accepts
 * that nonce once, within one minute, then checks the stored values again and returns the order
 * path.
 */
package com.velvavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class PaymentReturnStore {
    static final String EXTRA_NONCE = "com.velvavia.app.PAYMENT_RETURN_NONCE";
    private static final String STORE = "payment-return";

    static String create(Context c, String origin, String orderPath) {
        try {
            // If trustedOrigin throws IllegalArgumentException, create returns null before
            // anything is written.
            PaymentCheckout.trustedOrigin(origin, EntryStorage.businessOrigins(c));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        // The result of returnPath is not kept, and anything it throws leaves create without
        // storing a record.
        PaymentCheckout.returnPath(orderPath);
        String nonce = UUID.randomUUID().toString();
        // clear() drops any earlier pending return, so only the newest nonce can be consumed; if
        // commit fails, create returns null.
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putString("nonce", nonce)
                .putString("origin", origin)
                .putString("order", orderPath)
                .putLong("at", System.currentTimeMillis())
                .commit() ? nonce : null;
    }

    static String consume(Context c, String value) {
        // A UUID string is 36 characters of lowercase hex digits and hyphens, so any other value
        // is rejected without reading storage.
        if (value == null || !value.matches("[0-9a-f-]{36}")) return null;
        SharedPreferences store = c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (!value.equals(store.getString("nonce", null))) return null;
        String origin = store.getString("origin", null), order = store.getString("order", null);
        long age = System.currentTimeMillis() - store.getLong("at", 0);
        // The record is cleared as soon as the nonce matches, even if it then proves too old or
        // invalid, so each nonce works at most once.
        store.edit().clear().commit();
        // Age is in milliseconds, so a record written 61,000 ms ago is rejected; a missing "at"
        // defaults to 0, which gives a huge age.
        if (age < 0 || age > 60_000) return null;
        try {
            PaymentCheckout.trustedOrigin(origin, EntryStorage.businessOrigins(c));
            return PaymentCheckout.returnPath(order);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
