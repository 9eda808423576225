/*
 * The README's start: runs the app under Robolectric, doing the host's part and no more. It
 * registers a browser package that offers the Custom Tabs service (-Dbrowser=package:version, or
 * none), starts the activity that the intent given in -Dintent (Intent.toUri form) resolves to,
 * MainActivity by default, and prints each screen's text and the intent the app starts. With
 * -Dclick=label it presses that button once, and an intent for one of the app's own screens is
 * followed.
 */
package com.velvavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework and package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // By default a browser is registered under this package and version; "none" registers
        // none. Only the first colon splits, so the version may contain colons.
        String browser = System.getProperty("browser", "com.android.chrome:131.0.6778.39");
        if (!browser.equals("none")) registerBrowser(browser.split(":", 2)[0], browser.split(":", 2)[1]);
        String given = System.getProperty("intent", "");
        // An empty property gives a bare ACTION_MAIN intent; otherwise the value is parsed in
        // intent: URI form.
        Intent intent = given.isEmpty() ? new Intent(Intent.ACTION_MAIN) : Intent.parseUri(given, Intent.URI_INTENT_SCHEME);
        String click = System.getProperty("click");
        // Follows at most four screens, and stops sooner once a screen starts no intent for the
        // app's own activities.
        for (int screen = 0; intent != null && screen < 4; screen++) {
            ResolveInfo target = application.getPackageManager().resolveActivity(intent, 0);
            // Loads the resolved activity only when it belongs to this app. If nothing resolves,
            // or another package's activity does, MainActivity is used.
            Class<? extends Activity> type = target != null && application.getPackageName().equals(target.activityInfo.packageName)
                    ? Class.forName(target.activityInfo.name).asSubclass(Activity.class) : MainActivity.class;
            // setup() takes the activity through create, start, resume and visible before the
            // looper is run.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent started = settle(activity);
            System.out.println("Screen " + type.getSimpleName() + ":\n" + text(activity.getWindow().getDecorView()));
            // The click is used once for the whole run, and only on a screen that has not already
            // started something.
            if (started == null && click != null) {
                press(activity.getWindow().getDecorView(), click);
                click = null;
                started = settle(activity);
                System.out.println("After clicking:\n" + text(activity.getWindow().getDecorView()));
            }
            System.out.println("Started: " + (started == null ? "nothing" : started.toUri(Intent.URI_INTENT_SCHEME)
                    + (started.getExtras() == null ? "" : " extras " + new java.util.ArrayList<>(started.getExtras().keySet()))));
            // Only an explicit intent for a component in this app is followed. A browser VIEW
            // intent, for example, is printed and ends the loop.
            intent = started != null && started.getComponent() != null
                    && application.getPackageName().equals(started.getComponent().getPackageName()) ? started : null;
        }
    }

    /**
     * Installs a package with the given version name, an activity for https VIEW with the DEFAULT
     * and BROWSABLE categories, and a service for the Custom Tabs action. A query for a browser
     * that opens https links and offers Custom Tabs then finds it.
     */
    static void registerBrowser(String packageName, String version) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        packages.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(packageName, packageName + ".CustomTabs");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** Runs the main looper until the activity starts another, or shows no loading text, for up to 40 s. */
    static Intent settle(Activity activity) throws Exception {
        String loading = activity.getString(R.string.loading), payment = activity.getString(R.string.payment_loading);
        // Polls every 50 ms. idle() runs the tasks queued on the main looper, and the sleep gives
        // work on other threads real time to finish.
        for (long end = System.currentTimeMillis() + 40_000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            String shown = text(activity.getWindow().getDecorView());
            // Neither loading text is shown, so the screen has settled without starting anything.
            if (!shown.contains(loading) && !shown.contains(payment)) return null;
        }
        // Timing out also gives null, so the caller cannot tell it from a settled screen.
        return null;
    }

    /**
     * Collects depth first, one line per TextView, including buttons. A hidden view and all its
     * children add nothing.
     */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) text.append(text(((ViewGroup) view).getChildAt(index)));
        }
        return text.toString();
    }

    static void press(View view, String label) {
        // The label must match the whole text exactly. The whole tree is searched, so every
        // matching button is clicked, not just the first.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) view.performClick();
        else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) press(((ViewGroup) view).getChildAt(index), label);
        }
    }
}
