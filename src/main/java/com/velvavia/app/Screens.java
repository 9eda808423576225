/*
 * The screen parts that MainActivity and PaymentStatusActivity build in code, in the colours and
 * sizes of ConnectionRecoveryActivity: a dark scrolling column padded by the system bars, with the
 * brand and a heading, plus its text, button and spacing helpers.
 */
package com.velvavia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Screens {
  private Screens() {}

  /**
   * Sets the activity's content to a new column under the brand and the given heading, and
   * returns the column for the screen's own views.
   */
  static LinearLayout column(Activity activity, int title) {
    ScrollView root = new ScrollView(activity);
    root.setFillViewport(true);
    root.setBackgroundColor(Color.rgb(16, 22, 18));
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
    root.addView(column);
    // Pads the root by the system bars so the content is not drawn underneath them.
    root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(0, insets.top, 0, insets.bottom);
      } else {
        view.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0,
          windowInsets.getSystemWindowInsetBottom());
      }
      return windowInsets;
    });
    TextView brand = text(activity, "Velvavia", 18);
    brand.setTextColor(Color.rgb(163, 248, 90));
    column.addView(brand);
    TextView heading = text(activity, activity.getString(title), 24);
    heading.setPadding(0, dp(activity, 24), 0, dp(activity, 12));
    if (Build.VERSION.SDK_INT >= 28) {
      heading.setAccessibilityHeading(true);
    }
    column.addView(heading);
    activity.setContentView(root);
    return column;
  }

  static TextView text(Context context, String value, float sp) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(Color.rgb(226, 235, 229));
    return view;
  }

  /**
   * A minimum height of 48dp keeps the touch target large enough to tap.
   */
  static Button button(Context context, int label) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(context, 48));
    return button;
  }

  static LinearLayout.LayoutParams spaced(Context context) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(context, 12);
    return layout;
  }

  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
