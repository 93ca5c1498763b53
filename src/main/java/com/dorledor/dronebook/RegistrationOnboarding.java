/*
 * Builds and shows the first-run registration screen as a full-screen dialog made of views created
 * in code. The user enters a mobile number and picks either Google registration or a renewal
 * request. Each button normalizes the number through RecordSafety.mobile, saves it to the
 * "dronebook-contact" preferences and dismisses the dialog; only then does it hand control to the
 * caller's callback. Exit finishes the activity, and the dialog can't be cancelled by back or an
 * outside touch. The dialog is returned so the caller can dismiss it.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class RegistrationOnboarding {
  /**
   * Receives the normalized number, e.g. "+919876543210", after it has been saved.
   */
  interface Continue { void start(String mobile); }

  static AlertDialog show(Activity activity, String mobile, String error,
      Continue onContinue, Runnable onRenewal) {
    // 24 dp in pixels: at density 2.0 pad is 48, and the icon is 144 pixels square.
    final int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.rgb(245, 249, 255));

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.drawable.app_icon);
    root.addView(icon, new LinearLayout.LayoutParams(pad * 3, pad * 3));

    TextView title = new TextView(activity);
    title.setText("Welcome to My Exposing");
    title.setTextSize(25);
    title.setTextColor(Color.rgb(20, 36, 66));
    title.setPadding(0, pad, 0, pad / 2);
    root.addView(title);

    TextView body = new TextView(activity);
    body.setText("Register with your Google account and mobile number. "
        + "One free year per device; changing Gmail or number does not restart it. "
        + "You can complete your company profile later.");
    body.setTextSize(16);
    root.addView(body);

    TextView mobileLabel = new TextView(activity);
    mobileLabel.setText("Mobile number (required)");
    mobileLabel.setPadding(0, pad, 0, 0);
    root.addView(mobileLabel);
    EditText mobileInput = new EditText(activity);
    mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
    mobileInput.setHint("10 Indian digits or +country code");
    mobileInput.setSingleLine(true);
    // 25 characters leave room for spaces, brackets and a country code before normalizing.
    mobileInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(25) });
    // Pre-filled with the caller's value, so an earlier entry survives a redisplay with an error.
    mobileInput.setText(mobile);
    root.addView(mobileInput, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView consent = new TextView(activity);
    consent.setText("Continuing shares your Google name, email, mobile number "
        + "and a hashed Device Code (not the raw Android ID) with the administrator for "
        + "registration and license support. Google verifies your account; this mobile "
        + "number is not SMS OTP verified.");
    consent.setPadding(0, pad / 2, 0, pad / 2);
    root.addView(consent);

    // Shown in red, and only for a non-empty error.
    if (error != null && !error.isEmpty()) {
      TextView status = new TextView(activity);
      status.setText(error);
      status.setTextColor(Color.rgb(153, 27, 27));
      root.addView(status);
    }

    Button google = new Button(activity);
    google.setText("Continue with Google");
    root.addView(google, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    Button renewal = new Button(activity);
    renewal.setText("Request re-registration / renewal");
    root.addView(renewal, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(AdministratorContact.card(activity));

    ScrollView scroller = new ScrollView(activity);
    scroller.addView(root);
    // Created before the button listeners so that they can dismiss it; cancelling is disabled, so
    // only Exit or a button closes it.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setView(scroller)
        .setNegativeButton("Exit", (clicked, which) -> activity.finish())
        .setCancelable(false)
        .create();
    google.setOnClickListener(clicked -> {
      // Checked on each click; an empty result means the input couldn't be normalized.
      String value = RecordSafety.mobile(mobileInput.getText().toString());
      if (value.isEmpty()) {
        mobileInput.setError("Enter a valid mobile number");
        mobileInput.requestFocus();
        return;
      }
      // commit() writes synchronously and returns false on failure, so the dialog stays open with
      // an error rather than continuing without a saved number.
      if (!activity.getSharedPreferences("dronebook-contact", Context.MODE_PRIVATE)
          .edit()
          .putString("profileMobile", value)
          .putString("syncStatus", "Pending registration")
          .commit()) {
        mobileInput.setError("Could not save the number. Please retry.");
        return;
      }
      // Dismissed before the callback, so the callback can show its own UI.
      dialog.dismiss();
      onContinue.start(value);
    });
    renewal.setOnClickListener(clicked -> {
      String value = RecordSafety.mobile(mobileInput.getText().toString());
      if (value.isEmpty()) {
        mobileInput.setError("Enter your registered mobile number");
        mobileInput.requestFocus();
        return;
      }
      // Unlike the Google path, this leaves the sync status unchanged.
      if (!activity.getSharedPreferences("dronebook-contact", Context.MODE_PRIVATE)
          .edit()
          .putString("profileMobile", value)
          .commit()) {
        mobileInput.setError("Could not save number");
        return;
      }
      dialog.dismiss();
      onRenewal.run();
    });
    dialog.show();
    // Make the dialog fill the screen.
    if (dialog.getWindow() != null) {
      // Applied after show(), to the window the dialog has created.
      dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);
    }
    return dialog;
  }
}
