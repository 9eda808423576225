/*
 * The native payment status screen, started by a portal page through the link
 * com.velvavia.app://payment?origin=…&ticket=…&order=…. The launch is refused unless its origin is
 * a business origin, its ticket is given and its order is a same-site path. While the screen is
 * visible, PaymentStatusClient reads the status on a worker thread, and a pending or processing
 * checkout, or a network error, is read again every three seconds. onPause stops the schedule and
 * cancels a read in flight. The return button hands the order path to MainActivity through a
 * PaymentReturnStore nonce, so the order page opens on the healthy entry's origin.
 */
package com.velvavia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaymentStatusActivity extends Activity {
  private static final long REFRESH_MILLIS = 3_000L;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final PaymentStatusClient client = new PaymentStatusClient();
  /**
   * Null when the launch was refused; then nothing is read and the return button stays disabled.
   */
  private PaymentCheckout.Launch launch;
  /**
   * Cleared once the status is final or the reply refused, so no further read is scheduled.
   */
  private boolean polling = true;
  private boolean resumed;
  private TextView amount;
  private TextView status;
  private TextView help;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout body = Screens.column(this, R.string.payment_title);
    amount = Screens.text(this, "", 18);
    body.addView(amount);
    status = Screens.text(this, getString(R.string.payment_loading), 16);
    status.setPadding(0, Screens.dp(this, 12), 0, Screens.dp(this, 12));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(status);
    help = Screens.text(this, getString(R.string.payment_bank_help), 14);
    help.setVisibility(View.GONE);
    body.addView(help);

    Uri data = getIntent().getData();
    try {
      launch = new PaymentCheckout.Launch(
        data == null ? null : data.getQueryParameter("origin"),
        data == null ? null : data.getQueryParameter("ticket"),
        data == null ? null : data.getQueryParameter("order"),
        EntryStorage.businessOrigins(this));
    } catch (IllegalArgumentException refused) {
      polling = false;
      status.setText(R.string.payment_invalid);
    }

    Button back = Screens.button(this, R.string.payment_return);
    back.setEnabled(launch != null);
    back.setOnClickListener(view -> {
      String nonce = PaymentReturnStore.create(this, launch.origin, launch.order);
      startActivity(new Intent(this, MainActivity.class)
        .putExtra(PaymentReturnStore.EXTRA_NONCE, nonce));
      finish();
    });
    body.addView(back, Screens.spaced(this));
    Button close = Screens.button(this, R.string.close);
    close.setOnClickListener(view -> finish());
    body.addView(close, Screens.spaced(this));
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (polling) read();
  }

  private void read() {
    worker.execute(() -> {
      PaymentCheckout.Snapshot snapshot = null;
      int failure = 0;
      try {
        snapshot = client.read(launch);
      } catch (IOException unreachable) {
        failure = R.string.payment_network_error;
      } catch (Exception refused) {
        failure = R.string.payment_invalid;
      }
      PaymentCheckout.Snapshot result = snapshot;
      int error = failure;
      handler.post(() -> {
        // A read that ends after onPause, cancelled or not, is dropped; onResume reads again.
        if (!resumed || isFinishing() || isDestroyed()) return;
        if (result != null) show(result);
        else {
          status.setText(error);
          polling = error == R.string.payment_network_error;
        }
        if (polling) handler.postDelayed(this::read, REFRESH_MILLIS);
      });
    });
  }

  private void show(PaymentCheckout.Snapshot snapshot) {
    amount.setText(getString(R.string.payment_amount, snapshot.amount, snapshot.currency));
    int text;
    switch (snapshot.status) {
      case "pending": text = R.string.payment_pending; break;
      case "processing": text = R.string.payment_processing; break;
      case "completed": text = R.string.payment_completed; break;
      case "not_completed": text = R.string.payment_not_completed; break;
      case "expired": text = R.string.payment_expired; break;
      case "unsupported": text = R.string.payment_unsupported; break;
      default: text = R.string.payment_unknown;
    }
    status.setText(text);
    help.setVisibility(text == R.string.payment_pending ? View.VISIBLE : View.GONE);
    polling = text == R.string.payment_pending || text == R.string.payment_processing;
  }

  @Override protected void onPause() {
    resumed = false;
    handler.removeCallbacksAndMessages(null);
    client.cancel();
    super.onPause();
  }

  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    client.cancel();
    worker.shutdownNow();
    super.onDestroy();
  }
}
