/*
 * Runs the app under Robolectric against one PortalStub on port 443, shared by every test and
 * started once before them and closed once after them. Checkout states live in a temporary
 * properties file that tests rewrite to change the next status read. The hosts a test marks
 * unhealthy are cleared after each test. The tests cover the Custom Tab launch, the recovery
 * screen and its retry, the browser screens, the payment status screen, the one-time payment
 * return and the fallback business origins.
 */
package com.velvavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Path checkouts;
    private static PortalStub portal;

    @BeforeClass
    public static void start() throws Exception {
        checkouts = Files.createTempFile("checkouts", ".properties");
        portal = new PortalStub(443, Files.createTempDirectory("documents"), checkouts);
    }

    @AfterClass
    public static void stop() {
        portal.close();
    }

    @After
    public void healthy() {
        // Without this, a host marked down in one test would send a later test's entry to the
        // recovery screen.
        portal.unhealthy.clear();
    }

    /**
     * Keys are ticket-prefixed, so the ticket "a" or "b" given in the payment link picks a
     * checkout; each order matches the order path that test launches with, which parseSnapshot
     * requires.
     */
    private static void checkouts(String pendingStatus) throws Exception {
        Files.write(checkouts, ("a.status=" + pendingStatus + "\na.amount=25.00\na.currency=EUR\na.order=/orders/1\n"
                + "b.status=completed\nb.amount=9.90\nb.currency=USD\nb.order=/orders/2\n").getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String await(Activity activity, String text) throws Exception {
        // Gives up after 400 tries of 50 ms, about 20 seconds. Idling the main looper each time
        // runs results that worker threads post through the activity's handler.
        for (int tries = 0; tries < 400 && !Start.text(activity.getWindow().getDecorView()).contains(text); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String shown = Start.text(activity.getWindow().getDecorView());
        // The shown text is the failure message, so a failed wait prints what the screen held.
        assertTrue(shown, shown.contains(text));
        return shown;
    }

    private static Intent payment(String origin, String ticket, String order) {
        // The values are joined into the query without encoding.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.velvavia.app://payment?origin=" + origin + "&ticket=" + ticket + "&order=" + order));
    }

    @Test
    public void opensHealthyEntryAsCustomTab() throws Exception {
        // Registers Chrome at a version this test expects to pass the update check, so the flow
        // reaches the entry.
        Start.registerBrowser("com.android.chrome", "131.0.6778.39");
        Intent tab = Start.settle(launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals("https://entry.example/", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void unhealthyEntryShowsRecoveryWhoseRetryRunsTheFlowAgain() throws Exception {
        Start.registerBrowser("org.example.browser", "1.0");
        // The entry's host fails its health check, so the selection is not current for launch and
        // MainActivity opens the recovery screen.
        portal.unhealthy.add("entry.example");
        Intent recovery = Start.settle(launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals(ConnectionRecoveryActivity.class.getName(), recovery.getComponent().getClassName());
        portal.unhealthy.clear();
        ConnectionRecoveryActivity screen = launch(ConnectionRecoveryActivity.class, recovery);
        screen.findViewById(R.id.recovery_retry).performClick();
        Intent retry = shadowOf(screen).getNextStartedActivity();
        // Retry restarts MainActivity with this action; the next line shows the flow then reaches
        // the registered browser.
        assertEquals("com.velvavia.app.RETRY_ENTRY", retry.getAction());
        assertEquals("org.example.browser", Start.settle(launch(MainActivity.class, retry)).getPackage());
    }

    @Test
    public void recoveryRefusesInvalidPastedAndChosenDocuments() throws Exception {
        ConnectionRecoveryActivity screen = launch(ConnectionRecoveryActivity.class, new Intent());
        ((android.widget.EditText) screen.findViewById(R.id.recovery_document)).setText("{\"payload\":\"e30=\",\"signature\":\"e30=\"}");
        screen.findViewById(R.id.recovery_import).performClick();
        await(screen, screen.getString(R.string.recovery_invalid));
        assertNull(EntryStorage.resolver(screen).fallback().signedPayload);
        Uri file = Uri.parse("content://documents/entry.json");
        // An empty file is a second refusal path, reached through the document picker's result.
        shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[0]));
        screen.findViewById(R.id.recovery_choose_file).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ((android.widget.TextView) screen.findViewById(R.id.recovery_status)).setText("");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        await(screen, screen.getString(R.string.recovery_invalid));
    }

    @Test
    public void browserScreensWhenNoneOrChromeTooOld() throws Exception {
        // Unresolved intents now throw ActivityNotFoundException, so the install button lands in
        // store's catch and shows the unavailable text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No browser is registered yet, so customTabsBrowser returns null.
        MainActivity none = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Start.text(none.getWindow().getDecorView()).contains(none.getString(R.string.browser_unavailable_title)));
        Start.press(none.getWindow().getDecorView(), none.getString(R.string.browser_install));
        await(none, none.getString(R.string.browser_install_unavailable));
        Start.registerBrowser("com.android.chrome", "110.0.5481.65");
        MainActivity old = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Start.text(old.getWindow().getDecorView()).contains(old.getString(R.string.browser_update_title)));
        // The update screen starts nothing until a button is pressed.
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    @Test
    public void paymentScreenShowsEachCheckoutAndFollowsChanges() throws Exception {
        checkouts("pending");
        PaymentStatusActivity a = launch(PaymentStatusActivity.class, payment("https://portal.example", "a", "/orders/1"));
        String shown = await(a, a.getString(R.string.payment_pending));
        assertTrue(shown.contains(a.getString(R.string.payment_amount, "25.00", "EUR")));
        // Bank help is visible only while the checkout is pending.
        assertTrue(shown.contains(a.getString(R.string.payment_bank_help)));
        PaymentStatusActivity b = launch(PaymentStatusActivity.class, payment("https://portal.example", "b", "/orders/2"));
        assertTrue(await(b, b.getString(R.string.payment_completed)).contains("9.90 USD"));
        checkouts("processing");
        // Idling three seconds runs the read that a pending status scheduled, which now returns
        // processing. Processing keeps polling but hides the help.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(await(a, a.getString(R.string.payment_processing)).contains(a.getString(R.string.payment_bank_help)));
        // The origin is not a business origin, so Launch is refused and no read runs.
        PaymentStatusActivity evil = launch(PaymentStatusActivity.class, payment("https://evil.example", "a", "/orders/1"));
        assertTrue(Start.text(evil.getWindow().getDecorView()).contains(evil.getString(R.string.payment_invalid)));
    }

    @Test
    public void paymentReturnOpensOrderPageOnce() throws Exception {
        // A completed status stops polling, so the return button is pressed with no read queued.
        checkouts("completed");
        Start.registerBrowser("com.android.chrome", "131.0.6778.39");
        PaymentStatusActivity a = launch(PaymentStatusActivity.class, payment("https://portal.example", "a", "/orders/1"));
        await(a, a.getString(R.string.payment_completed));
        Start.press(a.getWindow().getDecorView(), a.getString(R.string.payment_return));
        Intent back = shadowOf(a).getNextStartedActivity();
        // The order path replaces the entry's path, so the page opens on the entry origin and not
        // on the portal origin.
        assertEquals("https://entry.example/orders/1", Start.settle(launch(MainActivity.class, back)).getDataString());
        // The same intent again carries a nonce that was already consumed, so only the plain entry
        // URL opens.
        assertEquals("https://entry.example/", Start.settle(launch(MainActivity.class, back)).getDataString());
    }

    @Test
    public void businessOriginsAreTheBundledOnesWithoutAVerifiedDocument() {
        RuntimeEnvironment.getApplication().getSharedPreferences("entry-config", 0).edit()
                .putString("signed-document", "{\"payload\":\"e30=\",\"signature\":\"e30=\"}").commit();
        assertArrayEquals(BuildConfig.TRUSTED_WEB_ORIGINS, EntryStorage.businessOrigins(RuntimeEnvironment.getApplication()));
    }
}
