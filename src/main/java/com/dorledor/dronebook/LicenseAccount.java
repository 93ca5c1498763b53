/*
 * Runs the license lifecycle for MainActivity: the first-run registration prompt, Google sign-in
 * bound to a server-issued nonce, periodic refresh, re-activation requests and syncing of the
 * profile mobile number to the license server. Network calls go through DeviceLicenseClient on
 * short-lived background threads, and state changes and dialogs return to the UI thread through
 * done() or finishReactivation(). The busy flag lets only one sign-in or refresh run at a time,
 * and closed keeps late callbacks away from a finished activity. Sign-in takes two steps: signIn
 * fetches a challenge nonce and launches the Google intent, and the activity must pass the result
 * back into result().
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.dorledor.dronebook.licensing.DeviceLicenseClient;
import com.dorledor.dronebook.licensing.LicenseStore;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Google identity, entitlement status and re-activation UI for one-year trial registration. */
final class LicenseAccount {
    /**
     * Request code for the sign-in intent; the activity must route results carrying this code into
     * result().
     */
    static final int REQUEST = 172;
    private final MainActivity activity;
    /**
     * Null when LicenseStore could not be built; entry points check it before use.
     */
    private LicenseStore store;
    /**
     * Set by signIn and refresh before their threads start, and cleared only on the UI thread in
     * done or finishReactivation.
     */
    private boolean busy = false;
    /**
     * Makes resume schedule the delayed first registration prompt at most once per instance.
     */
    private boolean firstPrompt = false;
    private boolean closed = false;
    /**
     * Nonce of the sign-in currently in flight; empty means none is pending, so a stray result is
     * treated as cancelled.
     */
    private String nonce = "";
    private String notice = "";
    private long lastAttempt = 0L;
    /**
     * Elapsed-realtime milliseconds of the last mobile sync attempt; 0 turns the 60-second
     * throttle off.
     */
    private long lastContactAttempt = 0L;
    private boolean contactBusy = false;
    /**
     * Chooses in result() whether the Google token goes to requestReactivation or to register.
     */
    private boolean requestFlow = false;
    private String paymentNote = "";
    /**
     * Kept so showRegistration never stacks a second form and close can dismiss it.
     */
    private AlertDialog onboarding;

    LicenseAccount(MainActivity activity) {
        this.activity = activity;
        try { store = new LicenseStore(activity); }
        catch (Exception exception) { notice = "License setup could not be loaded."; }
    }

    /**
     * True only when the store loaded and no user ID is saved yet.
     */
    boolean canSetupProfile() { return store != null && store.userId().isEmpty(); }

    boolean canWrite() { return store != null && store.canWrite(); }

    /**
     * Adds notice and busy to the store's status JSON; with no store it reports
     * verification_required and canWrite false, and any JSON error yields "{}".
     */
    String status() {
        try {
            return ((store == null ? new JSONObject().put("reason", "verification_required").put("canWrite", false) : store.status())
                    .put("notice", notice).put("busy", busy)).toString();
        } catch (Exception exception) { return "{}"; }
    }

    /**
     * Clears busy before the closed check, so a callback that arrives after close still releases
     * the lock. While no user ID exists, any outcome reopens the registration form, which returns
     * a failed first sign-in to that form.
     */
    private void done(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            activity.licenseAuthBusy(false);
            if (closed) return;
            notice = message;
            activity.licenseChanged();
            syncPendingProfileMobile();
            if (!message.isEmpty()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            if (store != null && store.userId().isEmpty()) showRegistration();
        });
    }

    /**
     * Clearing the nonce makes any result delivered after close look cancelled.
     */
    void close() {
        closed = true;
        nonce = "";
        if (onboarding != null && onboarding.isShowing()) onboarding.dismiss();
    }

    void resume() {
        syncPendingProfileMobile();
        if (store == null || closed || busy) return;
        store.status().optString("reason");
        // Refreshes automatically only when over 60 seconds have passed since the last sign-in or
        // refresh; a resume 45 seconds after one does nothing.
        if (!store.userId().isEmpty() && SystemClock.elapsedRealtime() - lastAttempt > 60000L) {
            refresh(false);
        }
        if (store.userId().isEmpty() && !firstPrompt) {
            firstPrompt = true;
            // The conditions are checked again after the 3.5-second delay, since the activity may
            // finish or lock in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!closed && !activity.isFinishing() && activity.licenseUnlocked()) show();
            }, 3500L);
        }
    }

    /**
     * With no user ID this goes straight to the registration form; otherwise it shows device code,
     * status, user ID and expiry.
     */
    void show() {
        if (closed || !activity.licenseUnlocked()) return;
        JSONObject status = store == null ? new JSONObject() : store.status();
        String reason = status.optString("reason", "verification_required");
        String userId = status.optString("userId");
        // termEnd is in seconds and is multiplied by 1000 for Date; a zero or missing value leaves
        // the expiry blank.
        String validUntil = status.optLong("termEnd") > 0 ? new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                .format(new Date(status.optLong("termEnd") * 1000L)) : "";
        if (userId.isEmpty()) { showRegistration(); return; }
        String deviceCode = "Unavailable";
        // If the device code cannot be read, the dialog shows "Unavailable" instead of failing.
        try { deviceCode = new DeviceLicenseClient(activity, store.origin()).deviceCode(); } catch (Exception ignored) { }
        String identity = "Device Code: " + deviceCode + "\n\n"
                + "Status: " + reason + "\n"
                + (userId.isEmpty() ? "Sign in once to start one free year.\nपहिल्या नोंदणीपासून एक वर्ष मोफत."
                : "User ID: " + userId + "\nValid until: " + validUntil)
                + "\n\nGoogle account, license information, mobile number and a hashed Device Code go to the license server. "
                + "The code prevents repeat free trials on this device. Bookings and photos remain in your app and your backups.\n\n"
                + "After expiry, existing records, exports and reminders remain available. New entries and edits require renewal.\n\n" + notice;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("My Exposing account & license")
                .setMessage(identity)
                .setView(AdministratorContact.card(activity))
                .setNegativeButton("Close / बंद करा", null);
        // While an operation is running only Close is offered, so a second sign-in or refresh
        // cannot start from here.
        if (!busy) {
            builder.setPositiveButton(userId.isEmpty() ? "Continue with Google" : "Verify / Refresh", (d, w) -> {
                if (userId.isEmpty()) signIn(); else refresh(true);
            });
            if (!userId.isEmpty()) builder.setNeutralButton("Request re-activation / renewal", (d, w) -> requestReactivation());
        }
        builder.show();
    }

    private void showRegistration() {
        if (closed || busy || !activity.licenseUnlocked() || (onboarding != null && onboarding.isShowing())) return;
        // The sign-in callback ignores its argument, because signIn reads the saved profileMobile
        // preference itself.
        onboarding = RegistrationOnboarding.show(activity, activity.getSharedPreferences("dronebook-contact", 0)
                .getString("profileMobile", ""), notice, mobile -> signIn(), this::requestReactivation);
    }

    private void signIn() { signIn(false); }

    private void signIn(boolean reactivation) {
        if (store == null || busy || closed || !activity.licenseUnlocked()) return;
        // An empty result from RecordSafety.mobile for the saved number sends the user back to the
        // registration form instead of signing in.
        if (RecordSafety.mobile(activity.getSharedPreferences("dronebook-contact", 0).getString("profileMobile", "")).isEmpty()) { showRegistration(); return; }
        requestFlow = reactivation;
        busy = true;
        activity.licenseAuthBusy(true);
        lastAttempt = SystemClock.elapsedRealtime();
        new Thread(() -> {
            try {
                // The challenge type, "reactivate" or "register", follows the flow; a network
                // failure here is recorded as a health code and released through done.
                JSONObject challenge = new DeviceLicenseClient(activity, store.origin()).challenge(reactivation ? "reactivate" : "register");
                String value = challenge.getString("nonce");
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    nonce = value;
                    try {
                        // The server nonce is embedded in the Google ID token request so the
                        // server can tie the returned token to this challenge.
                        GetSignInIntentRequest request = GetSignInIntentRequest.builder().setServerClientId(store.clientId()).setNonce(value).build();
                        Identity.getSignInClient(activity).getSignInIntent(request)
                                .addOnSuccessListener(activity, pendingIntent -> {
                                    try { activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST, null, 0, 0, 0); }
                                    catch (Exception launch) { done("Google sign-in could not open."); }
                                })
                                .addOnFailureListener(activity, exception -> done("Google sign-in unavailable. Check internet and Google Play services."));
                    } catch (Exception exception) { done("Google sign-in could not start."); }
                });
            } catch (Exception exception) { AppHealth.record(activity, "ME-LICENSE-NETWORK"); done("Could not reach the license server. Your existing records are safe."); }
        }, "License sign-in challenge").start();
    }

    void result(int code, Intent data) {
        if (closed) return;
        // The nonce is taken and cleared first, so each challenge can be used by only one result.
        String previousNonce = nonce;
        nonce = "";
        // A non-OK result code, missing data or no pending nonce is reported as a cancellation.
        if (code != Activity.RESULT_OK || data == null || previousNonce.isEmpty()) {
            done("Sign-in cancelled. You can retry from Profile → Account & license.");
            return;
        }
        String message = "Google sign-in response was unavailable.";
        try {
            String token = Identity.getSignInClient(activity).getSignInCredentialFromIntent(data).getGoogleIdToken();
            // A null token falls into the generic catch below and ends with the default message.
            if (token == null) throw new Exception();
            new Thread(() -> {
                try {
                    if (requestFlow) finishReactivation(new DeviceLicenseClient(activity, store.origin())
                            .requestReactivation(token, previousNonce, paymentNote));
                    else {
                        JSONObject response = new DeviceLicenseClient(activity, store.origin()).register(token, previousNonce);
                        // A requestId in the register response means the server queued a phone
                        // change for approval, so the store is left unchanged.
                        if (response.has("requestId")) {
                            done("Phone change requires owner approval. Request ID: " + response.optString("requestId"));
                            return;
                        }
                        store.accept(response);
                        done("Registration complete. Your original free-year expiry is preserved for this account and device.");
                    }
                }
                catch (Exception exception) { AppHealth.record(activity, "ME-REGISTRATION"); done(registrationError(exception)); }
            }, "Register DroneBook account").start();
            // Returning here leaves the background thread to call done, so the sign-in ends with
            // one message.
            return;
        } catch (ApiException exception) {
            AppHealth.record(activity, "ME-GOOGLE-SIGNIN");
            // An ApiException status code usually points to package or signing-certificate setup,
            // so the code is shown to the user.
            message = "Google sign-in failed (code " + exception.getStatusCode() + "). Check Android package and signing certificate configuration.";
        } catch (Exception ignored) { }
        done(message);
    }

    /**
     * Collects an optional payment note and a required consent, then runs sign-in in re-activation
     * mode.
     */
    void requestReactivation() {
        if (closed || busy || store == null || !activity.licenseUnlocked()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at a density of 2.0 the padding is 40 px.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView note = new TextView(activity);
        note.setText("Request access using your original Google account. Your saved bookings stay on this phone. "
                + "Original expiry stays unchanged; payment and approval may be required.\n\n"
                + "Payment details (optional): amount, date and transaction reference. Do not enter UPI PIN, OTP or card details.");
        content.addView(note);
        EditText payment = new EditText(activity);
        payment.setHint("Ready to pay / paid amount and reference");
        // Caps the payment note at 500 characters.
        payment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        content.addView(payment);
        CheckBox consent = new CheckBox(activity);
        consent.setText("I agree to share my Google name, email, mobile, Device Code and payment note with the administrator. I am willing to pay for renewal if required.");
        content.addView(consent);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Request re-activation / renewal").setView(content)
                .setPositiveButton("Continue with Google", null).setNegativeButton("Cancel", null).create();
        // The click listener is attached after the dialog is shown, so an unticked consent box
        // leaves the dialog open instead of letting the default button handler dismiss it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!consent.isChecked()) { Toast.makeText(activity, "Confirm your request before continuing", Toast.LENGTH_SHORT).show(); return; }
            paymentNote = payment.getText().toString().trim();
            dialog.dismiss();
            signIn(true);
        }));
        dialog.show();
    }

    /**
     * Like done, it also resets requestFlow, but it never calls store.accept, so the license stays
     * unchanged until an administrator approves.
     */
    private void finishReactivation(JSONObject response) {
        activity.runOnUiThread(() -> {
            busy = false;
            requestFlow = false;
            activity.licenseAuthBusy(false);
            if (closed) return;
            notice = "Request saved: " + response.optString("requestId")
                    + ". Awaiting administrator approval. Open WhatsApp and tap Send to notify the administrator.";
            activity.licenseChanged();
            new AlertDialog.Builder(activity)
                    .setTitle("Request submitted")
                    .setView(AdministratorContact.card(activity))
                    .setMessage(notice + "\n\nA request or payment note does not activate your license. Your original expiry is unchanged.")
                    .setPositiveButton("Send details on WhatsApp", (dialog, which) -> sendRequestWhatsApp(response))
                    .setNegativeButton("Close", (dialog, which) -> { if (store.userId().isEmpty()) showRegistration(); })
                    .show();
        });
    }

    /**
     * Builds the message from the server response fields, showing "Ready to pay" when the payment
     * note is empty. Uri.encode percent-encodes the line breaks so they reach the link intact, and
     * if no app can open the link the fallback dialog shows the request ID.
     */
    private void sendRequestWhatsApp(JSONObject request) {
        String message = "My Exposing - Re-activation / renewal request\n"
                + "Name: " + request.optString("name") + "\n"
                + "Google account: " + request.optString("email") + "\n"
                + "Mobile: " + request.optString("mobile") + "\n"
                + "Request ID: " + request.optString("requestId") + "\n"
                + "Device Code: " + request.optString("deviceCode") + "\n"
                + "Payment note (not verified): " + (request.optString("paymentNote").isEmpty() ? "Ready to pay" : request.optString("paymentNote")) + "\n"
                + "Please review my request. I am willing to pay if renewal is required.";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/910000000000?text=" + Uri.encode(message))));
            Toast.makeText(activity, "Tap Send in WhatsApp to notify the administrator", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            new AlertDialog.Builder(activity).setTitle("WhatsApp could not open")
                    .setMessage("Your request is saved in Admin. Contact support on +91 00000 00000.\nRequest ID: " + request.optString("requestId"))
                    .setPositiveButton("OK", null).show();
        }
    }

    void queueProfileMobile(String enteredMobile) {
        // Removes spaces, parentheses and hyphens, and a bare 10-digit number starting with 6 to 9
        // gets +91; "98765 43210" becomes "+919876543210". The result must then be a plus sign
        // followed by 8 to 15 digits with no leading zero.
        String mobile = enteredMobile == null ? "" : enteredMobile.trim().replaceAll("[\\s()-]", "");
        if (mobile.matches("[6-9][0-9]{9}")) mobile = "+91" + mobile;
        SharedPreferences prefs = activity.getSharedPreferences("dronebook-contact", 0);
        if (!mobile.matches("\\+[1-9][0-9]{7,14}")) {
            // Invalid input clears the saved number only when the saved one is also invalid, so a
            // valid earlier number is kept.
            if (RecordSafety.mobile(prefs.getString("profileMobile", "")).isEmpty()) {
                prefs.edit().remove("profileMobile").putString("syncStatus",
                        "Mobile number required in Company Profile. Use 10 Indian digits or +country code.").apply();
            }
            return;
        }
        // The "__none__" default makes a missing preference count as a change.
        if (!mobile.equals(prefs.getString("profileMobile", "__none__"))) {
            prefs.edit().putString("profileMobile", mobile).putString("syncStatus", "Pending sync when online").apply();
        }
        // Resetting the throttle lets an explicit save sync at once, or right after a sync already
        // in flight ends.
        lastContactAttempt = 0L;
        syncPendingProfileMobile();
    }

    /**
     * Runs only for a registered user while no other license or contact call is busy. When the
     * stored number and user already match the last synced pair, only the status text is
     * refreshed.
     */
    private void syncPendingProfileMobile() {
        if (store == null || store.userId().isEmpty() || closed || contactBusy || busy || !activity.licenseUnlocked()) return;
        SharedPreferences prefs = activity.getSharedPreferences("dronebook-contact", 0);
        if (!prefs.contains("profileMobile")) return;
        String mobile = prefs.getString("profileMobile", "");
        String userId = store.userId();
        if (mobile.equals(prefs.getString("syncedProfileMobile", "__none__")) && userId.equals(prefs.getString("syncedProfileUser", ""))) {
            prefs.edit().putString("syncStatus", "Profile mobile synced to Admin").apply();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // With a sync at 10 s, a call at 40 s is skipped and one at 75 s goes ahead.
        if (lastContactAttempt > 0L && now - lastContactAttempt < 60000L) return;
        lastContactAttempt = now;
        contactBusy = true;
        new Thread(() -> {
            boolean ok;
            try {
                new DeviceLicenseClient(activity, store.origin()).contact(userId, mobile);
                // Saving the synced number and user ID together means a new user ID forces a fresh
                // sync even when the number is the same.
                prefs.edit().putString("syncedProfileMobile", mobile).putString("syncedProfileUser", userId)
                        .putString("syncStatus", mobile.isEmpty() ? "Profile mobile cleared in Admin" : "Profile mobile synced to Admin").apply();
                ok = true;
            } catch (Exception exception) {
                prefs.edit().putString("syncStatus", "Pending sync when online").apply();
                ok = false;
            }
            boolean synced = ok;
            activity.runOnUiThread(() -> {
                contactBusy = false;
                if (closed) return;
                activity.licenseChanged();
                // When the saved number changed during this request, syncing again sends the newer
                // number.
                if (synced && !mobile.equals(prefs.getString("profileMobile", ""))) syncPendingProfileMobile();
            });
        }, "Sync profile mobile").start();
    }

    String contactSyncStatus() {
        // The default text is shown until the first save or sync writes a status.
        return activity.getSharedPreferences("dronebook-contact", 0).getString("syncStatus", "Save your mobile in Company Profile to sync it to Admin.");
    }

    /**
     * A manual refresh reports success and network failure to the user; an automatic one passes an
     * empty message, so done shows no toast for either.
     */
    void refresh(boolean manual) {
        if (store == null || store.userId().isEmpty() || busy || closed) return;
        busy = true;
        lastAttempt = SystemClock.elapsedRealtime();
        new Thread(() -> {
            String message = "";
            try {
                JSONObject status = new DeviceLicenseClient(activity, store.origin()).refresh(store.userId());
                store.accept(status);
                done(manual ? "License checked with server." : "");
            } catch (DeviceLicenseClient.LicenseSuspendedException suspended) {
                // A suspension is saved locally, which blocks new entries and edits while existing
                // records stay readable.
                try { store.suspend(); } catch (Exception ignored) { }
                message = "Your license has been deactivated by the administrator. Existing records and exports remain available; new entries and edits are blocked.";
                done(message);
            } catch (DeviceLicenseClient.LicenseRevokedException revoked) {
                try { store.revoke("device_verification_required"); } catch (Exception ignored) { }
                message = "This device could not verify its license. New entries and edits are blocked. Open Account & license to verify or contact the administrator.";
                done(message);
            } catch (Exception exception) {
                // A device_already_registered error revokes the device like a verification failure
                // and shows the matching registration text.
                if ("device_already_registered".equals(exception.getMessage())) {
                    try { store.revoke("device_verification_required"); } catch (Exception ignored) { }
                    done(registrationError(exception)); return;
                }
                AppHealth.record(activity, "ME-LICENSE-NETWORK");
                // This branch never sets message, so an automatic refresh that fails stays silent.
                done(manual ? "Verification unavailable. Check internet and phone date/time, then retry." : message);
            }
        }, "Refresh DroneBook license").start();
    }

    /**
     * Maps server error codes carried as the exception message to user text; timeouts, unknown
     * hosts and TLS errors get the connectivity text, and anything else the generic text.
     */
    private static String registrationError(Exception exception) {
        String code = exception.getMessage() == null ? "" : exception.getMessage();
        if ("device_already_registered".equals(code))
            return "This device is already registered. Use your original Google account or contact the administrator. A new Gmail or number does not restart the free year.";
        if ("app_update_required".equals(code))
            return "Update the app before registering. Ask the administrator for the latest version.";
        if ("device_identity_unavailable".equals(code))
            return "Device Code could not be read. Contact the administrator; registration was not completed.";
        if ("original_account_and_device_required".equals(code))
            return "Use the Google account and device you originally registered. Contact support if your phone has changed.";
        if ("profile_mobile_required".equals(code)) return "Enter a valid mobile number on the registration screen, then continue with Google.";
        if ("challenge_expired_or_used".equals(code) || "challenge_invalid".equals(code))
            return "Sign-in expired. Please start Google sign-in again.";
        if ("license_suspended".equals(code)) return "This license is deactivated. Contact the administrator.";
        if ("retry_later".equals(code)) return "Too many attempts. Wait a minute and try again.";
        if (exception instanceof SocketTimeoutException || exception instanceof UnknownHostException
                || exception instanceof SSLException) return "Could not connect securely to the license server. Retry when online.";
        return "Registration verification failed. Contact support. Existing records are unchanged.";
    }
}
