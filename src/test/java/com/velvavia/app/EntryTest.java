package com.velvavia.app;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.PortalStub;

public class EntryTest {
    /**
     * Root that the stub serves files from; files written here by serve stay for the rest of the
     * class.
     */
    private static Path documents;
    private static PortalStub portal;

    @BeforeClass
    public static void start() throws Exception {
        documents = Files.createTempDirectory("documents");
        // Left empty, since no test here asks the stub for a checkout status.
        Path checkouts = Files.createTempFile("checkouts", ".properties");
        // Port 443 is the default for the https URLs below, which carry no port.
        portal = new PortalStub(443, documents, checkouts);
    }

    @AfterClass
    public static void stop() {
        portal.close();
    }

    private static void serve(String host, String path, String body) throws IOException {
        Path file = documents.resolve(host).resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * configUrls is spliced into a JSON array as is, so callers pass already-quoted,
     * comma-separated URLs. issuedAt is now in seconds and expiresAt is one hour later. The
     * signature is SHA256withRSA over the raw JSON bytes, and the envelope carries the payload as
     * Base64.
     */
    private static String signed(KeyPair key, long version, String configUrls) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String payload = Base64.getEncoder().encodeToString(("{\"schemaVersion\":2,\"applicationId\":\"com.velvavia.app\","
                + "\"configVersion\":" + version + ",\"entryUrl\":\"https://entry.example/\",\"entryUrls\":[\"https://entry.example/\"],"
                + "\"configUrls\":[" + configUrls + "],\"trustedOrigins\":[\"https://entry.example\"],"
                + "\"issuedAt\":" + now + ",\"expiresAt\":" + (now + 3600) + "}").getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        // Signs the decoded JSON bytes rather than the Base64 text.
        signer.update(Base64.getDecoder().decode(payload));
        return "{\"payload\":\"" + payload + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
    }

    @Test
    public void resolveFollowsConfigUrlsKeepsNewestAndChecksHealth() throws Exception {
        // A fresh 2048-bit key on each run; its public half goes to the resolver as Base64 of the
        // X.509 encoding.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // The two documents point at each other, so following configUrls forms a loop. The test
        // expects resolve to end and keep version 2, the higher one.
        serve("portal.example", "android/entry.json", signed(key, 1, "\"https://mirror-a.example/next.json\""));
        serve("mirror-a.example", "next.json", signed(key, 2, "\"https://portal.example/android/entry.json\""));
        // One-slot array so the anonymous Cache can store what the resolver writes.
        String[] cache = new String[1];
        EntryConfigResolver resolver = new EntryConfigResolver("https://entry.example/",
                Base64.getEncoder().encodeToString(key.getPublic().getEncoded()), "com.velvavia.app",
                new EntryConfigResolver.Cache() {
                    @Override public String read() { return cache[0]; }
                    @Override public boolean write(String document) { cache[0] = document; return true; }
                }, () -> System.currentTimeMillis() / 1000);
        // Empty preload list, so every URL goes through the HTTPS fetcher's fetch; both resources
        // close at the end of the block.
        try (ParallelEntryFetcher fetcher = new ParallelEntryFetcher(Collections.emptyList(), new HttpsEntryFetcher(5_000L)::fetch);
             EntryHealth health = new EntryHealth()) {
            EntryConfigResolver.Selection selection = resolver.resolve(new String[] {"https://portal.example/android/entry.json"}, fetcher, health);
            assertEquals(2, selection.version);
            assertEquals("https://entry.example/", selection.entryUrl);
            assertTrue(selection.available);
            assertTrue(resolver.isCurrentForLaunch(selection));
        }
        // The stub answers 503 on its health paths for this host.
        portal.unhealthy.add("entry.example");
        try (EntryHealth health = new EntryHealth()) {
            assertFalse(health.check("https://entry.example/"));
            // Port 1 is expected to refuse the connection, which counts as unhealthy.
            assertFalse(health.check("https://entry.example:1/"));
            // Reads a private field by reflection, so renaming or retyping requests in EntryHealth
            // breaks this test.
            java.lang.reflect.Field requests = EntryHealth.class.getDeclaredField("requests");
            requests.setAccessible(true);
            assertEquals(1, ((java.util.List<?>) requests.get(health)).size());
        } finally {
            // Cleared in finally so tests that run later see entry.example as healthy again.
            portal.unhealthy.clear();
        }
    }

    @Test
    public void fetcherRefusesErrorsAndOversizedBodies() throws Exception {
        HttpsEntryFetcher fetcher = new HttpsEntryFetcher(5_000L);
        // Each "x" is one byte in UTF-8, so the body is one byte over MAX_DOCUMENT_BYTES.
        serve("entry.example", "big.json", String.join("", Collections.nCopies(EntryConfig.MAX_DOCUMENT_BYTES + 1, "x")));
        // The stub answers this path with 200 and a JSON body, yet the test expects fetchHeaders
        // to give an empty string.
        assertEquals("", fetcher.fetchHeaders("https://entry.example/api/connection-entry"));
        try {
            fetcher.fetch("https://entry.example/missing.json");
            fail();
        } catch (HttpsEntryFetcher.ResponseException expected) {
            assertEquals(404, expected.status);
        }
        // An oversized body and a refused connection must both fail with a plain IOException, not
        // with the HTTP-status ResponseException.
        for (String url : Arrays.asList("https://entry.example/big.json", "https://entry.example:1/")) {
            try {
                fetcher.fetch(url);
                fail(url);
            } catch (IOException expected) {
                assertFalse(expected instanceof HttpsEntryFetcher.ResponseException);
            }
        }
    }

    @Test
    public void parallelFetcherKeepsRequestsBetweenRoundsStopsAtDeadlineAndClose() throws Exception {
        // Counts calls to the fetch function. The count stays at 2 through construction, a round,
        // a fetch and close, so each preloaded URL is expected to be fetched once and then reused.
        AtomicInteger calls = new AtomicInteger();
        ParallelEntryFetcher fetcher = new ParallelEntryFetcher(Arrays.asList("fast", "slow"), url -> {
            calls.incrementAndGet();
            // Blocks for 60 s, so only the round's deadline can end it.
            if (url.equals("slow")) Thread.sleep(60_000L);
            return url;
        });
        long started = System.nanoTime();
        assertEquals(Collections.singletonMap("fast", "fast"),
                fetcher.fetchRound(Arrays.asList("slow", "fast"), System.nanoTime() + 300_000_000L));
        // Well under slow's 60 s, which shows the round returned at its deadline.
        assertTrue(System.nanoTime() - started < 5_000_000_000L);
        assertEquals("fast", fetcher.fetch("fast"));
        assertEquals(2, calls.get());
        fetcher.close();
        // After close, a round gives an empty map and, by the next check, starts no call even for
        // the new URL "other".
        assertTrue(fetcher.fetchRound(Arrays.asList("slow", "other"), System.nanoTime() + 1_000_000_000L).isEmpty());
        assertEquals(2, calls.get());
    }

    @Test
    public void paymentCheckoutRefusesUntrustedOriginsPathsAndReplies() throws Exception {
        String[] business = BuildConfig.TRUSTED_WEB_ORIGINS;
        // The host is expected to be lowercased and the default port 443 dropped.
        assertEquals("https://portal.example", PaymentCheckout.trustedOrigin("https://Portal.Example:443", business));
        for (String origin : Arrays.asList(null, "http://portal.example", "https://evil.example", "not a url")) {
            try { PaymentCheckout.trustedOrigin(origin, business); fail(origin); } catch (IllegalArgumentException expected) {}
        }
        assertEquals("/orders/7?tab=1", PaymentCheckout.returnPath("/orders/7?tab=1"));
        // Only a path on the same origin passes: relative, protocol-relative and absolute URLs,
        // backslashes and line breaks are rejected.
        for (String path : Arrays.asList(null, "orders/7", "//evil.example/x", "https://evil.example/", "/a\\b", "/a\nb")) {
            try { PaymentCheckout.returnPath(path); fail(path); } catch (IllegalArgumentException expected) {}
        }
        // An empty ticket is rejected when the Launch is built.
        try { new PaymentCheckout.Launch("https://portal.example", "", "/orders/7", business); fail(); }
        catch (IllegalArgumentException expected) {}
        PaymentCheckout.Launch launch = new PaymentCheckout.Launch("https://portal.example", "t", "/orders/7", business);
        assertEquals("pending", PaymentCheckout.parseSnapshot(
                "{\"status\":\"pending\",\"amount\":\"5\",\"currency\":\"EUR\",\"order\":\"/orders/7\"}", launch).status);
        // A non-object reply and an order other than the launch's return path must both fail.
        // Catching Exception still lets fail's AssertionError through.
        for (String reply : Arrays.asList("[]", "{\"status\":\"pending\",\"amount\":\"5\",\"currency\":\"EUR\",\"order\":\"/orders/8\"}")) {
            try { PaymentCheckout.parseSnapshot(reply, launch); fail(reply); } catch (Exception expected) {}
        }
    }
}
