/*
 * Walks the user through the reminder permissions the app lacks, one step at a time.
 * PermissionSetupPolicy turns the device state into a bitmask (1 notifications, 2 exact alarms, 4
 * full-screen) and picks the next bit. next() launches the matching runtime prompt or settings
 * screen. Control comes back through result() for the runtime prompt, or through resume() once the
 * user returns from a settings screen. The host must forward its resume, its permission results
 * and its teardown to resume(), result() and close(). The SharedPreferences flags "introduced" and
 * "wasReady" decide whether the intro dialog is offered again.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

final class PermissionSetup {

    /**
     * Request code passed to requestPermissions; result() ignores every other code.
     */
    static final int REQUEST = 741;

    private final Activity activity;
    private final BooleanSupplier ready;
    private final Runnable refresh;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * closed is set once by close() and stops every later step; active is true from start() until
     * next() finds nothing left; shown limits the intro dialog to once per instance.
     */
    private boolean closed;
    private boolean active;
    private boolean shown;
    /**
     * Bitmask of requests already launched in the current run, so each permission is asked at most
     * once per run even if the user denies it.
     */
    private int attempted;
    /**
     * 0 when nothing is pending, 1 while the runtime notification prompt is open (continued by
     * result()), 2 while a settings screen is open (continued by resume()).
     */
    private int waiting;

    private AlertDialog dialog;

    PermissionSetup(Activity activity, BooleanSupplier ready, Runnable refresh) {
        this.activity = activity;
        this.ready = ready;
        this.refresh = refresh;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("myexposing-permission-setup", Context.MODE_PRIVATE);
    }

    /**
     * Recomputed on every call, so a permission granted on a settings screen is seen on return.
     */
    private int missing() {

        return PermissionSetupPolicy.missing(
                Build.VERSION.SDK_INT,
                activity
                        .getSystemService(NotificationManager.class)
                        .areNotificationsEnabled(),
                BookingReminders.exact(activity),
                BookingReminders.fullscreen(activity));
    }

    void resume() {

        // Drops earlier posts, so repeated resumes schedule only one check.
        handler
                .removeCallbacksAndMessages(null);

        // The delay is chosen at posting time: 500 ms to continue a running setup, 3600 ms before
        // offering the intro.
        handler.postDelayed(() -> {

            // If any of these fails, the check is dropped until resume() is called again.
            if (closed || activity.isFinishing()
                    || !ready.getAsBoolean()
                    || !activity.hasWindowFocus()) return;

            if (active) {

                // Only a return from a settings screen continues here; a pending runtime prompt
                // (waiting 1) is left to result().
                if (waiting == 2) {
                    waiting = 0;
                    next();
                }

                return;
            }

            // Everything is granted, so readiness is recorded; losing a permission later brings
            // the dialog back with the "Check" title.
            if (missing() == 0) {

                prefs()
                        .edit()
                        .putBoolean("introduced", true)
                        .putBoolean("wasReady", true)
                        .apply();

                return;
            }

            // Skipped when the intro was seen but setup never reached a ready state, so a user who
            // declined is not asked on every resume; the dialog returns only after readiness was
            // recorded and a permission went missing again.
            if (shown || (
                    prefs().getBoolean("introduced", false)
                    && !prefs().getBoolean("wasReady", false))) return;

            shown = true;

            // Read before the write below clears it; it chooses the title.
            boolean previouslyReady =
                    prefs().getBoolean("wasReady", false);

            prefs()
                    .edit()
                    .putBoolean("introduced", true)
                    .putBoolean("wasReady", false)
                    .apply();

            dialog =
                    new AlertDialog.Builder(activity)

                            .setTitle(previouslyReady ? "Check reminder permissions" : "Set up My Exposing permissions")

                            .setMessage("Allow notifications, precise alarms and full-screen reminders. Already allowed permissions will be skipped. Android requires your approval on each settings screen.")

                            .setPositiveButton("Set up now", (dialog, which) -> start())

                            .setNegativeButton("Later", null)

                            .create();

            dialog.show();

        }, active ? 500 : 3600);
    }

    /**
     * Resets the per-run bookkeeping, so a new run retries permissions that were attempted in an
     * earlier run.
     */
    void start() {

        if (closed || !ready.getAsBoolean() || active) return;

        active = true;
        attempted = 0;
        waiting = 0;

        prefs()
                .edit()
                .putBoolean("introduced", true)
                .apply();

        next();
    }

    private void next() {

        if (closed) return;

        // Example: on API 34 with notifications granted but exact alarms and full-screen missing,
        // missing is 6; with attempted 0 the request is 2, and after the return, attempted 2 gives
        // request 4.
        int missing = missing();
        int request = PermissionSetupPolicy
                .next(missing, attempted);

        // No missing bit is left unattempted, so the run ends; wasReady is true only if everything
        // is now granted.
        if (request == 0) {

            active = false;
            waiting = 0;

            prefs()
                    .edit()
                    .putBoolean("wasReady", missing == 0)
                    .apply();

            refresh.run();

            Toast.makeText(
                    activity,
                    missing == 0 ?
                    "Reminder permissions are ready."
                    : "Review missing permissions in Profile > Booking Reminders.",
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        // Marked before launching, so a denial, a failed launch or an unchanged screen moves on
        // instead of repeating; this limits a run to three requests.
        attempted |= request;

        try {

            if (request == 1) {

                boolean askedBefore = prefs().getBoolean("notificationsRequested", false);

                // The runtime prompt is used on API 33+ the first time, or while Android still
                // offers it; otherwise the app's notification settings page opens.
                if (Build.VERSION.SDK_INT >= 33 && (!askedBefore || activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))) {

                    waiting = 1;

                    prefs()
                            .edit()
                            .putBoolean("notificationsRequested", true)
                            .apply();

                    BookingReminders
                            .prefs(activity)
                            .edit()
                            .putBoolean("asked", true)
                            .apply();

                    activity.requestPermissions(
                            new String[]{
                                    "android.permission.POST_NOTIFICATIONS"
                            },
                            REQUEST);

                } else {

                    waiting = 2;

                    activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    activity.getPackageName()));
                }

            } else {

                waiting = 2;

                // Both screens take the app's package URI; PermissionSetupPolicy.missing sets bit
                // 2 only on API 31+ and bit 4 only on API 34+.
                activity.startActivity(new Intent(request == 2 ? Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM : Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + activity.getPackageName())));
            }

        } catch (RuntimeException ignored) {

            // A screen that can't be opened is skipped; the attempted bit is already set, so this
            // recursion can't repeat it.
            waiting = 0;
            next();
        }
    }

    void result(int request) {

        // Continues only a run in progress; next() itself returns once closed.
        if (request == REQUEST && active) {
            waiting = 0;
            next();
        }
    }

    /**
     * Stops pending checks and dismisses the intro dialog, so neither outlives the activity.
     */
    void close() {

        closed = true;

        handler.removeCallbacksAndMessages(null);

        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
