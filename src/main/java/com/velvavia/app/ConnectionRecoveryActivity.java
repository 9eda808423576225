/*
 * Builds a recovery screen in code that offers three ways out: retry, which restarts MainActivity
 * in a cleared task with a retry action; pasting an entry document; or choosing a JSON file
 * through the system document picker. Both import paths go through importDocument. It disables the
 * two import buttons, reads and hands the text to EntryStorage on a single background thread, then
 * posts the outcome to the main thread to update the status line and re-enable the buttons.
 * onDestroy drops pending posts and stops the worker so that no late result reaches a destroyed
 * activity.
 */
package com.velvavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConnectionRecoveryActivity extends Activity {
  /**
   * Request code that onActivityResult matches to recognise the document picker's reply.
   */
  private static final int OPEN_RECOVERY_FILE = 41;
  /**
   * Runs one import at a time off the main thread; it is shut down in onDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Posts worker results back to the main thread, the only thread allowed to touch the views.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Assigned in onCreate and read later by importDocument and the click listeners.
   */
  private EditText document;
  private Button fileButton;
  private Button importButton;
  private TextView status;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ScrollView root = new ScrollView(this);
    root.setFillViewport(true);
    root.setBackgroundColor(Color.rgb(16, 22, 18));
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(24), dp(24), dp(24), dp(24));
    root.addView(body);
    // Pads the root by the system bars, and from API 30 also by the keyboard, so the content is
    // not drawn underneath them; older versions fall back to the system window insets.
    root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      int top;
      int bottom;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets insets = windowInsets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        top = insets.top;
        bottom = insets.bottom;
      } else {
        top = windowInsets.getSystemWindowInsetTop();
        bottom = windowInsets.getSystemWindowInsetBottom();
      }
      view.setPadding(0, top, 0, bottom);
      return windowInsets;
    });

    TextView brand = text("Velvavia", 18);
    brand.setTextColor(Color.rgb(163, 248, 90));
    body.addView(brand);

    TextView title = text(getString(R.string.recovery_title), 24);
    title.setPadding(0, dp(24), 0, dp(12));
    // setAccessibilityHeading exists only from API 28.
    if (Build.VERSION.SDK_INT >= 28) {
      title.setAccessibilityHeading(true);
    }
    body.addView(title);
    body.addView(text(getString(R.string.recovery_body), 16));

    Button retry = button(R.string.recovery_retry);
    retry.setId(R.id.recovery_retry);
    retry.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(163, 248, 90)));
    retry.setTextColor(Color.rgb(16, 22, 18));
    // NEW_TASK with CLEAR_TASK discards the current task and starts a fresh MainActivity, and
    // finish() closes this screen.
    retry.setOnClickListener(view -> {
      Intent intent = new Intent(this, MainActivity.class)
        .setAction("com.velvavia.app.RETRY_ENTRY")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    });
    body.addView(retry, spaced());

    TextView documentLabel = text(getString(R.string.recovery_document_label), 16);
    documentLabel.setPadding(0, dp(24), 0, dp(8));
    // Ties the label to the text field for screen readers; it relies on the id assigned to the
    // field further down.
    documentLabel.setLabelFor(R.id.recovery_document);
    body.addView(documentLabel);
    body.addView(text(getString(R.string.recovery_document_body), 14));

    document = new EditText(this);
    document.setId(R.id.recovery_document);
    document.setHint(R.string.recovery_document_hint);
    document.setTextColor(Color.WHITE);
    document.setHintTextColor(Color.rgb(183, 196, 186));
    document.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    document.setMinLines(4);
    document.setMaxLines(7);
    document.setGravity(Gravity.TOP | Gravity.START);
    // Multi-line text without suggestions, and the IME flags ask the keyboard not to learn from
    // the pasted text or switch to a fullscreen editor.
    document.setInputType(
      InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    document.setImeOptions(
      EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    // The filter counts characters, so it bounds the length of the text rather than its encoded
    // byte size.
    document.setFilters(new InputFilter[] {
      new InputFilter.LengthFilter(EntryConfig.MAX_DOCUMENT_BYTES)
    });
    body.addView(document, spaced());

    importButton = button(R.string.recovery_import);
    importButton.setId(R.id.recovery_import);
    // Passes the pasted text with a null URI, so importDocument skips reading a file.
    importButton.setOnClickListener(view -> importDocument(document.getText().toString(), null));
    body.addView(importButton, spaced());

    fileButton = button(R.string.recovery_choose_file);
    fileButton.setId(R.id.recovery_choose_file);
    fileButton.setOnClickListener(view -> {
      // If no app handles opening a JSON document, ActivityNotFoundException is caught and the
      // status line explains it.
      Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .setType("application/json")
        .addCategory(Intent.CATEGORY_OPENABLE);
      try {
        startActivityForResult(picker, OPEN_RECOVERY_FILE);
      } catch (ActivityNotFoundException ignored) {
        status.setText(R.string.recovery_picker_unavailable);
      }
    });
    body.addView(fileButton, spaced());

    // The picker listener above refers to status before it is assigned here; this works because
    // clicks can only arrive after onCreate returns. The polite live region makes screen readers
    // announce status changes.
    status = text(getString(R.string.recovery_offline_hint), 14);
    status.setId(R.id.recovery_status);
    status.setPadding(0, dp(16), 0, dp(12));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(status);
    setContentView(root);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, cancelled picks and replies that carry no URI.
    if (request != OPEN_RECOVERY_FILE || result != RESULT_OK || data == null
      || data.getData() == null) return;
    Uri uri = data.getData();
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      status.setText(R.string.recovery_invalid);
      return;
    }
    importDocument(null, uri);
  }

  /**
   * When uri is non-null, the file's contents replace pastedDocument; otherwise the pasted text is
   * imported as it is.
   */
  private void importDocument(String pastedDocument, Uri uri) {
    // Disabling both buttons prevents a second import from starting while one is running.
    importButton.setEnabled(false);
    fileButton.setEnabled(false);
    status.setText(R.string.recovery_verifying);
    worker.execute(() -> {
      String importedDocument = pastedDocument;
      boolean ok = false;
      try {
        if (uri != null) {
          // try-with-resources closes the picked file's stream even if reading fails.
          try (InputStream stream = getContentResolver().openInputStream(uri)) {
            importedDocument = RecoveryDocument.read(stream);
          }
        }
        EntryStorage.resolver(this).importDocument(importedDocument);
        ok = true;
      } catch (Exception ignored) {
      }
      // Copied into an effectively final local so that the posted lambda can capture it.
      boolean imported = ok;
      handler.post(() -> {
        // The activity may have finished while the worker ran; in that case the views are left
        // alone.
        if (isFinishing() || isDestroyed()) return;
        status.setText(imported ? R.string.recovery_imported : R.string.recovery_invalid);
        // The text field is cleared only on success, whichever path was used.
        if (imported) document.getText().clear();
        importButton.setEnabled(true);
        fileButton.setEnabled(true);
      });
    });
  }

  private TextView text(String value, float sp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(Color.rgb(226, 235, 229));
    return view;
  }

  /**
   * A minimum height of 48dp keeps the touch target large enough to tap.
   */
  private Button button(int label) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    return button;
  }

  private LinearLayout.LayoutParams spaced() {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(12);
    return layout;
  }

  /**
   * Converts dp to pixels using the screen density: 24 at density 2.75 rounds 66.0 to 66.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override protected void onDestroy() {
    // Removes any queued result post first, then interrupts a running import.
    handler.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    super.onDestroy();
  }
}
