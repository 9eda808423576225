/*
 * Fetches URLs in parallel, each on its own daemon thread, through another Fetcher. The URLs given
 * to the constructor start at once; fetchRound starts any others it is given, then waits for each
 * until it has finished or the deadline passes, and returns the bodies that arrived, in the given
 * order. A request keeps running between rounds, so a later round reads the same request again
 * instead of fetching twice. close cancels every request still running, and none starts after it.
 */
package com.velvavia.app;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ParallelEntryFetcher implements EntryConfigResolver.Fetcher, AutoCloseable {
    private final EntryConfigResolver.Fetcher fetcher;
    private final Map<String, FutureTask<String>> requests = new LinkedHashMap<>();
    private boolean closed;

    ParallelEntryFetcher(List<String> urls, EntryConfigResolver.Fetcher fetcher) {
        this.fetcher = fetcher;
        for (String url : urls) start(url);
    }

    /**
     * Returns the running or finished request for url, or null once closed.
     */
    private synchronized FutureTask<String> start(String url) {
        FutureTask<String> request = requests.get(url);
        if (request != null || closed) return request;
        request = new FutureTask<>(() -> fetcher.fetch(url));
        requests.put(url, request);
        Thread thread = new Thread(request, "entry-fetch");
        thread.setDaemon(true);
        thread.start();
        return request;
    }

    Map<String, String> fetchRound(Collection<String> urls, long deadlineNanos) throws InterruptedException {
        Map<String, FutureTask<String>> round = new LinkedHashMap<>();
        for (String url : urls) round.put(url, start(url));
        Map<String, String> bodies = new LinkedHashMap<>();
        for (Map.Entry<String, FutureTask<String>> entry : round.entrySet()) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            FutureTask<String> request = entry.getValue();
            if (request == null) continue;
            try {
                // A request that has finished is read even when the deadline has passed.
                long left = deadlineNanos - System.nanoTime();
                String body = request.isDone() ? request.get() : request.get(Math.max(0L, left), TimeUnit.NANOSECONDS);
                bodies.put(entry.getKey(), body);
            } catch (ExecutionException | TimeoutException | CancellationException ignored) {
                // A failed, late or cancelled request is left out of the round.
            }
        }
        return bodies;
    }

    @Override
    public String fetch(String url) throws Exception {
        FutureTask<String> request = start(url);
        if (request == null) throw new IllegalStateException("Entry fetcher closed");
        try {
            return request.get();
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            throw cause instanceof Exception ? (Exception) cause : exception;
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (FutureTask<String> request : requests.values()) request.cancel(true);
    }
}
