/*
 * Rules for the native payment status screen. trustedOrigin accepts only a business origin,
 * compared in EntryConfig's normalised form, and returnPath only a same-site path. A Launch holds
 * the origin, bearer ticket and order path that a portal page hands to the screen, and is refused
 * when any of them fails these rules. parseSnapshot reads the status reply and refuses one that
 * belongs to another order.
 */
package com.velvavia.app;

import org.json.JSONObject;

final class PaymentCheckout {
    private PaymentCheckout() {}

    static final class Launch {
        final String origin;
        final String ticket;
        final String order;

        Launch(String origin, String ticket, String order, String[] businessOrigins) {
            this.origin = trustedOrigin(origin, businessOrigins);
            if (ticket == null || ticket.isEmpty()) throw new IllegalArgumentException("Missing payment ticket");
            this.ticket = ticket;
            this.order = returnPath(order);
        }
    }

    static final class Snapshot {
        final String status;
        final String amount;
        final String currency;
        final String order;

        Snapshot(String status, String amount, String currency, String order) {
            this.status = status;
            this.amount = amount;
            this.currency = currency;
            this.order = order;
        }
    }

    /**
     * Returns the normalised origin when it is one of the business origins; a business origin
     * that does not parse is skipped.
     */
    static String trustedOrigin(String origin, String[] businessOrigins) {
        if (origin == null) throw new IllegalArgumentException("Missing payment origin");
        String normalized = EntryConfig.origin(origin);
        for (String business : businessOrigins) {
            try {
                if (normalized.equals(EntryConfig.origin(business))) return normalized;
            } catch (IllegalArgumentException ignored) {}
        }
        throw new IllegalArgumentException("Untrusted payment origin");
    }

    /**
     * A path that starts with a single "/" can carry no scheme or host; backslashes and control
     * characters are refused as well.
     */
    static String returnPath(String orderPath) {
        if (orderPath == null || !orderPath.startsWith("/") || orderPath.startsWith("//")
                || orderPath.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid order path");
        }
        for (int index = 0; index < orderPath.length(); index++) {
            char c = orderPath.charAt(index);
            if (c < 0x20 || c == 0x7f) throw new IllegalArgumentException("Invalid order path");
        }
        return orderPath;
    }

    static Snapshot parseSnapshot(String json, Launch launch) throws Exception {
        JSONObject reply = new JSONObject(json);
        String order = reply.getString("order");
        if (!launch.order.equals(order)) throw new IllegalArgumentException("Payment status for another order");
        return new Snapshot(reply.getString("status"), reply.getString("amount"),
                reply.getString("currency"), order);
    }
}
