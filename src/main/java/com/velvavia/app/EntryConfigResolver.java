/*
 * Chooses the entry URL the app launches. It discovers signed configuration documents, keeps the
 * newest fresh one in a cache, and health-checks the entry URLs that document lists. resolve may
 * start a background probe of a fresh cached config, then discoverAndCheck fetches sources in
 * rounds and follows the configUrls of each verified document. The best document is stored through
 * accept under a process-wide lock. currentAvailable then checks availability and re-reads the
 * cache in case a newer config was stored meanwhile, falling back to the cached config or the
 * built-in default. isCurrentForLaunch re-validates a selection against the cache just before use.
 */
package com.velvavia.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class EntryConfigResolver {
    interface Fetcher { String fetch(String url) throws Exception; }
    /**
     * Probe contract: prepare may work out verdicts for a whole list before check is called per
     * URL. independentProbe returns a separate instance that the background thread uses, or null
     * to skip the parallel probe. close releases that instance.
     */
    interface Availability {
        boolean check(String entryUrl) throws Exception;
        default void prepare(List<String> entryUrls, long deadlineNanos) throws Exception {}
        default Availability independentProbe() { return null; }
        default void close() {}
    }
    /**
     * write returns false when the document could not be stored, and accept turns that into an
     * IllegalStateException.
     */
    interface Cache { String read(); boolean write(String document); }

    /**
     * Result of a resolution. Version 0 with a null signedPayload marks the built-in default. When
     * available is false, no listed URL passed the health check and entryUrl keeps the config's
     * primary entry.
     */
    static final class Selection {
        final String entryUrl;
        final List<String> trustedOrigins;
        final String source;
        final long version;
        final List<String> entryUrls;
        final boolean available;
        /**
         * Holds the config's payload field, not the raw document, and isCurrentForLaunch compares
         * it with the cached payload.
         */
        final String signedPayload;
        Selection(String entryUrl, List<String> trustedOrigins, String source, long version,
                List<String> entryUrls, boolean available, String signedPayload) {
            this.entryUrl = entryUrl;
            this.trustedOrigins = trustedOrigins;
            this.source = source;
            this.version = version;
            this.entryUrls = entryUrls;
            this.available = available;
            this.signedPayload = signedPayload;
        }
    }

    private final String defaultUrl;
    private final String publicKey;
    private final String applicationId;
    private final Cache cache;
    private final LongSupplier clock;

    /**
     * Covers all discovery rounds together; each round is also capped at 9 seconds.
     */
    private static final long CONFIG_DISCOVERY_BUDGET_MILLIS = 12_000L;
    private static final long HEALTH_BUDGET_MILLIS = 12_000L;
    /**
     * Static, so every resolver in the process serialises its compare-then-write on the shared
     * cache.
     */
    private static final Object CACHE_LOCK = new Object();

    EntryConfigResolver(String defaultUrl, String publicKey, String applicationId, Cache cache, LongSupplier clock) {
        // Normalised once so that isCurrentForLaunch can compare it exactly with the URL stored in
        // a default Selection.
        this.defaultUrl = EntryConfig.httpsUrl(defaultUrl);
        this.publicKey = publicKey;
        this.applicationId = applicationId;
        this.cache = cache;
        this.clock = clock;
    }

    Selection resolve(String[] fallbackUrls, Fetcher fetcher) {
        // Every URL counts as available, so the result reflects discovery only.
        return resolve(fallbackUrls, fetcher, url -> true);
    }

    Selection resolve(String[] fallbackUrls, Fetcher fetcher, Availability availability) {
        // Cached configUrls come first, then the fallbacks; discovery appends further URLs named
        // by verified documents.
        final LinkedHashSet<String> sources = new LinkedHashSet<>(sources(fallbackUrls));
        LinkedHashSet<String> tried = new LinkedHashSet<>();
        long configDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CONFIG_DISCOVERY_BUDGET_MILLIS);
        // Snapshot taken before discovery; the fast-path reuse later checks that the cache still
        // holds this same payload.
        EntryConfig initialCached = readCache();
        FutureTask<Selection> fastHealth = null;
        Availability fastAvailability = null;
        // A fresh cached config is health-checked in parallel with remote discovery.
        if (initialCached != null && initialCached.isFresh(clock.getAsLong())) {
            fastAvailability = availability.independentProbe();
        }
        // The probe runs on a daemon thread so it never keeps the process alive. Its result is
        // used only if it has finished by the time discovery ends.
        if (fastAvailability != null) {
            Availability probe = fastAvailability;
            fastHealth = new FutureTask<>(() -> available(
                    selection(initialCached, "cache"), probe,
                    System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(HEALTH_BUDGET_MILLIS)));
            Thread fastWorker = new Thread(fastHealth, "signed-entry-health");
            fastWorker.setDaemon(true);
            fastWorker.start();
        }
        try {
            return discoverAndCheck(sources, tried, configDeadline, initialCached,
                    fetcher, availability, fastHealth);
        } finally {
            if (fastHealth != null) fastHealth.cancel(true);
            if (fastAvailability != null) fastAvailability.close();
        }
    }

    private Selection discoverAndCheck(LinkedHashSet<String> sources, LinkedHashSet<String> tried,
            long configDeadline, EntryConfig initialCached, Fetcher fetcher,
            Availability availability, FutureTask<Selection> fastHealth) {
        EntryConfig best = initialCached;
        String bestPayload = null;
        // Caps both the number of tried URLs and the size of the source set. Once 24 URLs are
        // tried, the loop ends even if more were discovered.
        int fetchLimit = 24;
        while (tried.size() < fetchLimit && !Thread.currentThread().isInterrupted()
                && System.nanoTime() < configDeadline) {
            ArrayList<String> batch = new ArrayList<>();
            for (String source : sources) {
                if (tried.size() + batch.size() >= fetchLimit) break;
                if (tried.contains(source)) continue;
                // Raw and normalised forms are both screened against tried, so a URL written two
                // ways is fetched once.
                try {
                    String normalized = EntryConfig.httpsUrl(source);
                    if (!tried.contains(normalized) && !batch.contains(normalized)) {
                        batch.add(normalized);
                    }
                } catch (IllegalArgumentException ignored) {
                    // An unparsable source is recorded in its raw form so it is skipped in later
                    // rounds.
                    tried.add(source);
                }
            }
            if (batch.isEmpty()) break;
            // URLs are marked tried before fetching, so a failing source is not retried in the
            // next round.
            tried.addAll(batch);
            boolean interrupted = false;
            try {
                // A ParallelEntryFetcher fetches the batch itself; any other fetcher goes through
                // the sequential fetchRound. Both get the earlier of the discovery deadline and
                // now plus 9 seconds.
                Map<String, String> round = fetcher instanceof ParallelEntryFetcher
                        ? ((ParallelEntryFetcher) fetcher).fetchRound(batch,
                                Math.min(configDeadline, System.nanoTime()
                                        + TimeUnit.MILLISECONDS.toNanos(9_000L)))
                        : fetchRound(batch, fetcher,
                                Math.min(configDeadline, System.nanoTime()
                                        + TimeUnit.MILLISECONDS.toNanos(9_000L)));
                for (String document : round.values()) {
                    if (Thread.currentThread().isInterrupted()) { interrupted = true; break; }
                    try {
                        EntryConfig candidate = EntryConfig.verify(document, publicKey, applicationId);
                        if (!candidate.isFresh(clock.getAsLong())) continue;
                        // The cache is re-read per document because another resolver may have
                        // stored a newer config during the round.
                        EntryConfig current = readCache();
                        // Compare against the newer of the stored config and the best one seen so far.
                        EntryConfig newest = current == null
                                || best != null && current.version < best.version ? best : current;
                        // Rejects rollbacks, and also a different payload under the same version.
                        // Example: cache at version 5 and best at 7 give newest 7. A candidate at
                        // 6 is skipped, and so is one at 7 with a different payload.
                        if (newest != null
                                && (candidate.version < newest.version
                                || candidate.version == newest.version
                                && !candidate.payload.equals(newest.payload))) {
                            continue;
                        }
                        // After the check above, the candidate's version is at least best's. An
                        // equal version implies the same payload, and taking it still records the
                        // document text so that bestPayload is set.
                        if (best == null || candidate.version > best.version
                                || candidate.payload.equals(best.payload)) {
                            best = candidate;
                            bestPayload = document;
                        }
                        // Links are followed from every fresh, non-rejected document, whether or
                        // not it became best. The fetchLimit bound keeps the source set finite.
                        for (String next : candidate.configUrls) {
                            if (sources.size() >= fetchLimit) break;
                            sources.add(next);
                        }
                    } catch (Exception ignored) {}
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                interrupted = true;
            } catch (Exception ignored) {}
            if (interrupted) break;
        }
        Selection selected = fallback();
        if (bestPayload != null && !Thread.currentThread().isInterrupted()) {
            // accept re-checks under the lock and writes the cache. If that fails, for example
            // because a newer config was stored meanwhile, fallback re-reads the cache.
            try { selected = selection(accept(bestPayload), "remote"); }
            catch (Exception ignored) { selected = fallback(); }
        }
        // The health budget starts only after discovery, so slow discovery does not shorten it.
        long healthDeadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(HEALTH_BUDGET_MILLIS);
        // Memo of verdicts shared by all passes of currentAvailable, so each URL is probed once
        // per resolution. Once the health deadline passes, check returns false.
        Map<String, Boolean> verdict = new HashMap<>();
        Availability boundedAvailability = new Availability() {
            @Override public void prepare(List<String> entryUrls, long deadlineNanos)
                    throws Exception {
                // Substitutes the resolver's own health deadline for the one the caller passes.
                availability.prepare(entryUrls, healthDeadline);
            }
            @Override public boolean check(String entryUrl) throws Exception {
                if (System.nanoTime() >= healthDeadline) return false;
                if (!verdict.containsKey(entryUrl)) {
                    boolean available = false;
                    try { available = availability.check(entryUrl); }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    catch (Exception ignored) { available = false; }
                    verdict.put(entryUrl, available);
                }
                return verdict.get(entryUrl);
            }
        };
        EntryConfig latest = readCache();
        Selection fastConfirmed = null;
        // The background result is reused only if it has finished, the cache still holds the same
        // fresh payload it probed, and the selection is that version. initialCached is non-null
        // here, since fastHealth exists only for a fresh cached config.
        if (fastHealth != null && fastHealth.isDone()
                && latest != null && initialCached.payload.equals(latest.payload)
                && latest.isFresh(clock.getAsLong())
                && selected.version == latest.version) {
            try {
                Selection result = fastHealth.get();
                // available() reports the first healthy URL. The shortcut therefore applies only
                // when that URL is the selection's own entry.
                if (result.available && result.entryUrl.equals(selected.entryUrl)) {
                    fastConfirmed = new Selection(result.entryUrl,
                            selected.trustedOrigins, selected.source, selected.version,
                            selected.entryUrls, true, selected.signedPayload);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {}
        }
        if (fastHealth != null) fastHealth.cancel(true);
        return currentAvailable(selected, boundedAvailability, healthDeadline, fastConfirmed);
    }

    /**
     * Fetches the batch one source at a time. It stops at the deadline and keeps what it has
     * gathered. A failed fetch leaves its source out of the map, while interruption aborts the
     * whole round.
     */
    private Map<String, String> fetchRound(Collection<String> batch, Fetcher fetcher, long deadline)
            throws InterruptedException {
        Map<String, String> documents = new LinkedHashMap<>();
        for (String source : batch) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (System.nanoTime() >= deadline) break;
            try { documents.put(source, fetcher.fetch(source)); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            }
            catch (Exception ignored) {}
        }
        return documents;
    }

    /**
     * Builds the ordered, de-duplicated starting list: URLs from the cached config first, then the
     * caller's fallbacks.
     */
    List<String> sources(String[] fallbackUrls) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        EntryConfig cached = readCache();
        if (cached != null) result.addAll(cached.configUrls);
        Collections.addAll(result, fallbackUrls);
        return new ArrayList<>(result);
    }

    /**
     * Throws if the document fails verification, is expired, would roll back or conflict with the
     * cache, or cannot be written.
     */
    Selection importDocument(String document) throws Exception {
        return selection(accept(document), "import");
    }

    private EntryConfig accept(String document) throws Exception {
        EntryConfig candidate = EntryConfig.verify(document, publicKey, applicationId);
        if (!candidate.isFresh(clock.getAsLong())) throw new IllegalArgumentException("Entry expired");
        synchronized (CACHE_LOCK) {
            // A cancelled thread never writes the cache, even if it got this far.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            EntryConfig current = readCache();
            // Same ordering rule as in discovery: an equal version is accepted again only with an
            // identical payload.
            if (current != null && (candidate.version < current.version
                    || candidate.version == current.version
                    && !candidate.payload.equals(current.payload))) {
                throw new IllegalArgumentException("Entry rollback or conflicting version");
            }
            if (!cache.write(document)) throw new IllegalStateException("Entry cache write failed");
            return candidate;
        }
    }

    /**
     * prepare failures are ignored, and check is still tried per URL in list order. The first URL
     * that passes wins. Otherwise a copy is returned with available false and the primary entry
     * kept.
     */
    private Selection available(Selection selection, Availability availability, long deadline) {
        try { availability.prepare(selection.entryUrls, deadline); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        catch (Exception ignored) {}
        for (String entryUrl : selection.entryUrls) {
            if (Thread.currentThread().isInterrupted()) break;
            try {
                if (availability.check(entryUrl)
                        && !Thread.currentThread().isInterrupted()) {
                    return new Selection(entryUrl, selection.trustedOrigins, selection.source,
                            selection.version, selection.entryUrls, true,
                            selection.signedPayload);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {}
        }
        return new Selection(selection.entryUrl, selection.trustedOrigins, selection.source,
                selection.version, selection.entryUrls, false, selection.signedPayload);
    }

    /**
     * Makes at most four passes. After each check the cache is re-read. If the cache is now stale,
     * a default selection is returned as checked; any other selection switches to fallback, which
     * will be the default, and is checked again. If the cache holds a newer version, that version
     * is checked next. Example: version 3 is checked, another writer stores 4, and pass two checks
     * version 4.
     */
    private Selection currentAvailable(Selection selection, Availability availability, long deadline,
            Selection fastConfirmed) {
        for (int pass = 0; pass < 4 && !Thread.currentThread().isInterrupted()
                && System.nanoTime() < deadline; pass++) {
            // Only the first pass may use the background result, because later passes concern a
            // different selection.
            Selection checked = pass == 0 && fastConfirmed != null ? fastConfirmed
                    : available(selection, availability, deadline);
            EntryConfig current = readCache();
            if (current != null && !current.isFresh(clock.getAsLong())) {
                if (selection.version == 0L) return checked;
                selection = fallback();
            } else if (current == null || current.version <= selection.version) return checked;
            else selection = selection(current, "cache");
        }
        // Reached when passes, time or interruption run out, and reports the last selection as
        // unavailable.
        return new Selection(selection.entryUrl, selection.trustedOrigins, selection.source,
                selection.version, selection.entryUrls, false,
                selection.signedPayload);
    }

    /**
     * Run under the cache lock, so the comparison cannot interleave with an accept.
     */
    boolean isCurrentForLaunch(Selection selected) {
        if (selected == null || !selected.available) return false;
        synchronized (CACHE_LOCK) {
            EntryConfig current = readCache();
            // A default selection is launchable only while no fresh config is cached, and only if
            // it matches the default URL and origin exactly.
            if (selected.version == 0L) {
                return (current == null || !current.isFresh(clock.getAsLong()))
                        && defaultUrl.equals(selected.entryUrl)
                        && Collections.singletonList(defaultUrl).equals(selected.entryUrls)
                        && Collections.singletonList(EntryConfig.origin(defaultUrl))
                        .equals(selected.trustedOrigins);
            }
            // A signed selection must match the cached config field for field: version, payload,
            // entry list and origins.
            return current != null
                    && current.isFresh(clock.getAsLong())
                    && current.version == selected.version
                    && current.payload.equals(selected.signedPayload)
                    && current.entryUrls.contains(selected.entryUrl)
                    && current.entryUrls.equals(selected.entryUrls)
                    && current.trustedOrigins.equals(selected.trustedOrigins);
        }
    }

    Selection fallback() {
        synchronized (CACHE_LOCK) {
            return fallback(readCache());
        }
    }

    /**
     * Returns null for an absent, empty or unverifiable cache and swallows every exception. It
     * does not check freshness, so callers check isFresh themselves.
     */
    private EntryConfig readCache() {
        try {
            String cached = cache.read();
            if (cached == null || cached.isEmpty()) return null;
            return EntryConfig.verify(cached, publicKey, applicationId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A stale or missing cache yields the default URL as version 0, marked available without any
     * probe.
     */
    private Selection fallback(EntryConfig cached) {
        if (cached != null && cached.isFresh(clock.getAsLong())) {
            return selection(cached, "cache");
        }
        return new Selection(defaultUrl, Collections.singletonList(EntryConfig.origin(defaultUrl)),
                "default", 0L, Collections.singletonList(defaultUrl), true, null);
    }

    /**
     * Marks the selection available before any health check; available() and currentAvailable
     * decide the real value.
     */
    private static Selection selection(EntryConfig config, String source) {
        return new Selection(config.entryUrl, config.trustedOrigins, source,
                config.version, config.entryUrls, true, config.payload);
    }
}
