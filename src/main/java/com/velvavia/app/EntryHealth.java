/*
 * Decides whether entry URLs are healthy by probing two endpoints on each URL's origin: a
 * connection-entry endpoint for reachability and a connection-health endpoint for business
 * readiness. prepare probes the primary entry first, retrying once after a pause. It tries other
 * origins only when the primary stays silent, and stores per-URL verdicts that check then returns.
 * URLs not covered by prepare get a single business probe. Every network round goes through a
 * ParallelEntryFetcher recorded in requests, so close can stop them all, and no new round starts
 * afterwards.
 */
package com.velvavia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class EntryHealth implements EntryConfigResolver.Availability, AutoCloseable {
    /**
     * Only the origin of the URL is kept, so any path on the entry URL is dropped.
     */
    private static String target(String origin, String path) {
        return EntryConfig.origin(origin) + path;
    }

    private static String business(String entryUrl) {
        return target(entryUrl, "/api/connection-health");
    }

    private static String entry(String entryUrl) {
        return target(entryUrl, "/api/connection-entry");
    }

    private static final long CONFIRMATION_GAP_MILLIS = 1_000L;
    private final EntryConfigResolver.Fetcher transport;
    private final EntryConfigResolver.Fetcher reachability;
    private final List<ParallelEntryFetcher> requests = new ArrayList<>();
    /**
     * Cleared on each prepare, and every listed URL starts as false. A URL still unresolved
     * therefore reads false in check instead of triggering a new probe.
     */
    private final Map<String, Boolean> prepared = new HashMap<>();
    private boolean closed;

    EntryHealth(EntryConfigResolver.Fetcher transport, EntryConfigResolver.Fetcher reachability) {
        this.transport = transport;
        this.reachability = reachability;
    }

    EntryHealth() {
        // A new fetcher with a 5000 ms limit per call; reachability fetches headers only.
        this(url -> new HttpsEntryFetcher(5_000L).fetch(url),
                url -> new HttpsEntryFetcher(5_000L).fetchHeaders(url));
    }

    EntryHealth(EntryConfigResolver.Fetcher transport) {
        this(transport, transport);
    }

    /**
     * A ResponseException becomes an empty body, so an error response still counts as a reply but
     * fails validation.
     */
    private synchronized ParallelEntryFetcher requests(List<String> urls, EntryConfigResolver.Fetcher fetcher) {
        if (closed) throw new IllegalStateException("Entry health closed");
        requests.removeIf(ParallelEntryFetcher::isClosed);
        ParallelEntryFetcher request = new ParallelEntryFetcher(urls, url -> {
            try { return fetcher.fetch(url); }
            catch (HttpsEntryFetcher.ResponseException ignored) { return ""; }
        });
        requests.add(request);
        return request;
    }

    private static final long READY_ROUND_MILLIS = 5_000L;
    private static final long ENTRY_ROUND_MILLIS = 2_000L;

    private static long roundDeadline(long fallback, long milliseconds) {
        return Math.min(fallback, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(milliseconds));
    }

    private Map<String, String> round(List<String> urls, long deadline, EntryConfigResolver.Fetcher fetcher)
            throws InterruptedException {
        try (ParallelEntryFetcher request = requests(urls, fetcher)) {
            return request.fetchRound(urls, deadline);
        }
    }

    /**
     * Sleeps the full second only if at least a second remains, then reports whether time is still
     * left. Example: with 700 ms left, pause is 700, below 1000, so it returns false without
     * sleeping.
     */
    private static boolean confirmationPause(long deadline) throws InterruptedException {
        long pause = Math.min(CONFIRMATION_GAP_MILLIS,
                TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
        if (pause < CONFIRMATION_GAP_MILLIS) return false;
        Thread.sleep(pause);
        return System.nanoTime() < deadline;
    }

    @Override
    public void prepare(List<String> entryUrls, long deadlineNanos) throws Exception {
        prepared.clear();
        for (String entryUrl : entryUrls) prepared.put(entryUrl, false);
        if (entryUrls.isEmpty() || Thread.currentThread().isInterrupted()) return;
        // The primary entry is probed first; the other origins are only checked if it stays silent.
        String primaryEntry = entryUrls.get(0);
        String primaryEntryUrl = entry(primaryEntry);
        String primaryBusiness = business(primaryEntry);
        List<String> primaryBusinessRequest = Collections.singletonList(primaryBusiness);
        long fastDeadline = roundDeadline(deadlineNanos, READY_ROUND_MILLIS);
        // The business request is started once and runs on while the entry probe repeats, then is
        // read with the current time as its deadline.
        ParallelEntryFetcher concurrentBusiness = requests(primaryBusinessRequest, transport);
        try {
            for (int attempt = 0; attempt < 2; attempt++) {
                if (attempt > 0 && !confirmationPause(deadlineNanos)) return;
                Map<String, String> entryRound = round(Collections.singletonList(primaryEntryUrl),
                        roundDeadline(deadlineNanos, ENTRY_ROUND_MILLIS), reachability);
                Map<String, String> businessRound = concurrentBusiness.fetchRound(
                        primaryBusinessRequest, System.nanoTime());
                // A business reply settles the primary at once, whether valid or not.
                if (businessRound.containsKey(primaryBusiness)) {
                    prepared.put(primaryEntry, validBusiness(businessRound.get(primaryBusiness)));
                    return;
                }
                // If the entry probe got no reply, the primary is treated as silent and a second
                // attempt follows after a pause.
                if (!entryRound.containsKey(primaryEntryUrl)) continue;
                // The origin answered, so the business reply is awaited until fastDeadline; a
                // missing reply arrives as null and counts as false.
                Map<String, String> fallbackRound = concurrentBusiness.fetchRound(
                        primaryBusinessRequest, fastDeadline);
                prepared.put(primaryEntry, validBusiness(fallbackRound.get(primaryBusiness)));
                return;
            }
        } finally {
            concurrentBusiness.close();
        }
        // Both attempts were silent. One combined round now probes the primary again together with
        // alternatives on other origins. Same-origin alternatives share its endpoints and stay
        // false.
        if (!confirmationPause(deadlineNanos)) return;
        ArrayList<String> urls = new ArrayList<>();
        urls.add(primaryEntryUrl);
        urls.add(primaryBusiness);
        for (int index = 1; index < entryUrls.size(); index++) {
            String entryUrl = entryUrls.get(index);
            if (!EntryConfig.origin(entryUrl).equals(EntryConfig.origin(primaryEntry))) {
                urls.add(entry(entryUrl));
                urls.add(business(entryUrl));
            }
        }
        long deadline = roundDeadline(deadlineNanos, READY_ROUND_MILLIS);
        Map<String, String> values = round(urls, deadline, url ->
                (url.equals(primaryEntryUrl) ? reachability : transport).fetch(url));
        if (values.containsKey(primaryBusiness)) {
            prepared.put(primaryEntry, validBusiness(values.get(primaryBusiness)));
            return;
        }
        // The primary origin answered but its business endpoint did not, so the alternatives stay
        // false.
        if (values.containsKey(primaryEntryUrl)) return;
        for (int index = 1; index < entryUrls.size(); index++) {
            String entryUrl = entryUrls.get(index);
            if (!EntryConfig.origin(entryUrl).equals(EntryConfig.origin(primaryEntry))) {
                // An alternative must pass both the strict entry check and the business check.
                prepared.put(entryUrl, validEntry(values.get(entry(entryUrl)))
                        && validBusiness(values.get(business(entryUrl))));
            }
        }
    }

    @Override
    public boolean check(String entryUrl) throws Exception {
        // Prepared verdicts win. Any other URL gets one business round of up to 5 seconds.
        if (prepared.containsKey(entryUrl)) return prepared.get(entryUrl);
        String url = business(entryUrl);
        return validBusiness(round(Collections.singletonList(url),
                roundDeadline(Long.MAX_VALUE, READY_ROUND_MILLIS), transport).get(url));
    }

    private static boolean validBusiness(String body) {
        return valid(body, false);
    }

    private static boolean validEntry(String body) {
        return valid(body, true);
    }

    /**
     * Requires the application id and status ok. Entry replies must also carry scope entry, while
     * business replies must carry no scope, so neither can pass as the other. A null or unparsable
     * body is false.
     */
    private static boolean valid(String body, boolean strictEntry) {
        if (body == null) return false;
        try {
            JSONObject payload = new JSONObject(body);
            if (!BuildConfig.ENTRY_PROTOCOL_APPLICATION_ID.equals(payload.optString("applicationId"))
                    || !"ok".equals(payload.optString("status"))) {
                return false;
            }
            if (strictEntry) {
                return "entry".equals(payload.optString("scope"));
            }
            return !payload.has("scope");
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (ParallelEntryFetcher request : requests) request.close();
    }
}
