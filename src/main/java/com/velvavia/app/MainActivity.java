/*
 * The app's start. It first picks a browser that offers the Custom Tabs service, the default
 * browser first, and shows a screen in code when there is none or when that browser is a Chrome
 * too old to use. Otherwise it shows the loading text and resolves the entry on a worker thread
 * with a ParallelEntryFetcher and an EntryHealth, both closed afterwards. Back on the main thread
 * it opens the selected entry as a Custom Tab when the selection is still current for launch, or
 * the recovery screen when not, and finishes. A payment-return nonce is consumed once in onCreate,
 * and the order path it gives replaces the entry URL's path. The recovery screen's retry action
 * runs the same flow.
 */
package com.velvavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";
  /**
   * Resolves one entry off the main thread; it is shut down in onDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView status;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Consumed before any screen, so a nonce works at most once whichever screen follows.
    String orderPath = PaymentReturnStore.consume(this,
      getIntent().getStringExtra(PaymentReturnStore.EXTRA_NONCE));
    String browser = customTabsBrowser();
    if (browser == null) {
      LinearLayout body = screen(R.string.browser_unavailable_title, R.string.browser_unavailable_body);
      button(body, R.string.browser_install).setOnClickListener(view -> store("com.android.chrome"));
      button(body, R.string.browser_settings).setOnClickListener(view -> {
        try {
          startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
        }
      });
      button(body, R.string.close).setOnClickListener(view -> finish());
      return;
    }
    if (BrowserRequirements.needsChromeUpdate(browser, versionName(browser))) {
      LinearLayout body = screen(R.string.browser_update_title, R.string.browser_update_body);
      button(body, R.string.browser_update).setOnClickListener(view -> store(browser));
      button(body, R.string.close).setOnClickListener(view -> finish());
      return;
    }
    screen(R.string.loading, 0);
    EntryConfigResolver resolver = EntryStorage.resolver(this);
    worker.execute(() -> {
      EntryConfigResolver.Selection selection;
      try (ParallelEntryFetcher fetcher = new ParallelEntryFetcher(Collections.emptyList(),
        new HttpsEntryFetcher(5_000L)::fetch); EntryHealth health = new EntryHealth()) {
        selection = resolver.resolve(BuildConfig.ENTRY_CONFIG_URLS, fetcher, health);
      }
      handler.post(() -> {
        // The activity may have finished while the worker ran; then nothing more is started.
        if (isFinishing() || isDestroyed()) return;
        if (resolver.isCurrentForLaunch(selection)) {
          String url = orderPath == null ? selection.entryUrl
            : EntryConfig.origin(selection.entryUrl) + orderPath;
          // The session extra, even when null, asks the browser to open the URL as a Custom Tab.
          Bundle extras = new Bundle();
          extras.putBinder("android.support.customtabs.extra.SESSION", null);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(browser)
            .putExtras(extras));
        } else {
          startActivity(new Intent(this, ConnectionRecoveryActivity.class));
        }
        finish();
      });
    });
  }

  /**
   * The default browser comes first, then every other app that views https links; the first one
   * that also offers the Custom Tabs service is chosen, or null when none does.
   */
  private String customTabsBrowser() {
    PackageManager packages = getPackageManager();
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.SITE_URL))
      .addCategory(Intent.CATEGORY_BROWSABLE);
    LinkedHashSet<String> candidates = new LinkedHashSet<>();
    ResolveInfo preferred = packages.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
    if (preferred != null && preferred.activityInfo != null) {
      candidates.add(preferred.activityInfo.packageName);
    }
    for (ResolveInfo info : packages.queryIntentActivities(view, 0)) {
      candidates.add(info.activityInfo.packageName);
    }
    for (String candidate : candidates) {
      Intent service = new Intent(CUSTOM_TABS_SERVICE).setPackage(candidate);
      if (!packages.queryIntentServices(service, 0).isEmpty()) return candidate;
    }
    return null;
  }

  /**
   * A package whose version cannot be read gives null, which needsChromeUpdate treats as outdated
   * for Chrome.
   */
  private String versionName(String packageName) {
    try {
      return getPackageManager().getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      return null;
    }
  }

  /**
   * Opens the store page of a package; when no store answers, the status line says so.
   */
  private void store(String packageName) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException ignored) {
      status.setText(R.string.browser_install_unavailable);
    }
  }

  /**
   * Builds the screen with the brand, a title and, when body is not 0, a body text, and returns
   * the column that buttons are added to. The status line below them starts empty.
   */
  private LinearLayout screen(int title, int body) {
    LinearLayout column = Screens.column(this, title);
    if (body != 0) column.addView(Screens.text(this, getString(body), 16));
    status = Screens.text(this, "", 14);
    status.setPadding(0, Screens.dp(this, 16), 0, Screens.dp(this, 12));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    column.addView(status);
    return column;
  }

  /**
   * Adds a button above the status line.
   */
  private Button button(LinearLayout column, int label) {
    Button button = Screens.button(this, label);
    column.addView(button, column.getChildCount() - 1, Screens.spaced(this));
    return button;
  }

  @Override protected void onDestroy() {
    // Drops a queued result first, then interrupts a running resolution.
    handler.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    super.onDestroy();
  }
}
