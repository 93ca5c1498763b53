/*
 * Checks a configured server for a signed update manifest, downloads the APK through the system
 * download manager, verifies it and hands it to the platform installer. The constructor loads the
 * server origin and public keys from a bundled asset and registers a receiver for download
 * completion. State lives in one private preference file: the latest verified token ("manifest"),
 * the token, version and id tied to the enqueued download ("downloadManifest", "downloadCode",
 * "downloadId"), and the error and timestamp values the UI reads through status(). The usual path
 * is resume() to check() on a worker thread, then the show() dialog, download(), and the
 * completion broadcast or installDownloaded() leading to install(). close() unregisters the
 * receiver and sets a flag that stops any later dialogs.
 */
package com.dorledor.dronebook;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorledor.dronebook.licensing.LicenseVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Notification channel id created by channel() and used by every notification that
     * notifyUpdate() posts.
     */
    static final String CHANNEL = "dronebook_updates_v1";

    private final MainActivity activity;
    /**
     * Stays null when the asset cannot be read or parsed; check() and resume() then return early,
     * and verified() fails, which every caller treats as "no manifest".
     */
    private JSONObject config;
    private BroadcastReceiver downloadReceiver;
    /**
     * Uses elapsedRealtime so wall-clock changes cannot shift the five-minute re-prompt window
     * checked in resume().
     */
    private long lastPromptElapsed = 0;
    /**
     * Set on the UI thread in check() and cleared only in its runOnUiThread callback, so a second
     * check cannot start while a worker is running.
     */
    private volatile boolean checking = false;
    /**
     * Guards install() against two verification threads at once; status() also reports it to the
     * UI.
     */
    private volatile boolean verifying = false;
    /**
     * Read from the receiver and from worker callbacks after close(), so pending results skip
     * their dialogs.
     */
    private volatile boolean closed = false;
    /**
     * Limits the automatic update dialog to once; resume() re-arms it five minutes after the last
     * prompt.
     */
    private boolean promptedThisSession = false;
    /**
     * Prevents dialogs from stacking; each dialog's dismiss listener clears it.
     */
    private boolean dialogShowing = false;

    UpdateManager(MainActivity activity) {
        this.activity = activity;
        try {
            // The asset is capped at 20000 bytes by read(); a larger file throws and leaves config
            // null.
            InputStream stream = this.activity.getAssets().open("license-config.json");
            try { config = new JSONObject(read(stream, 20000)); }
            finally { stream.close(); }
        } catch (Exception ignored) {}
        try {
            // Remember the saved manifest when it belongs to the recorded download.
            if (!prefs(this.activity).contains("downloadManifest")) {
                String saved = prefs(this.activity).getString("manifest", "");
                JSONObject manifest = verified(saved);
                // Only copies the token when its version equals the recorded download version. For
                // example, manifest 42 with downloadCode 42 is copied, while no download at all
                // leaves downloadCode at 0, which does not match. Any failure is skipped silently.
                if (manifest.optLong("versionCode") == prefs(this.activity)
                        .getLong("downloadCode", 0)) {
                    prefs(this.activity).edit()
                            .putString("downloadManifest", saved).apply();
                }
            }
        } catch (Exception ignored) {
        }
        // Reacts only to completion of the download id that download() stored, so other downloads
        // are ignored.
        downloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != prefs(UpdateManager.this.activity).getLong("downloadId", 0)) return;
                UpdateManager.this.activity.refreshUpdateUi();
                // A dialog is offered only while the activity has focus, the license is unlocked
                // and the manager is not closed; otherwise only the UI is refreshed.
                if (UpdateManager.this.activity.hasWindowFocus()
                        && UpdateManager.this.activity.licenseUnlocked() && !closed) {
                    try {
                        JSONObject manifest = downloadedManifest();
                        if (manifest != null && "ready".equals(
                                downloadState(manifest).optString("state"))) showReady(manifest);
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        try {
            IntentFilter completionFilter =
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The flag-taking overload exists from API 33; the completion broadcast comes from the
            // system download service, so the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= 33) {
                this.activity.registerReceiver(downloadReceiver, completionFilter,
                        Context.RECEIVER_EXPORTED);
            } else {
                this.activity.registerReceiver(downloadReceiver, completionFilter);
            }
        } catch (Exception ignored) {
            // Null tells close() that there is nothing to unregister, so it also skips its
            // manifest step.
            downloadReceiver = null;
        }
    }

    /**
     * One preference file shared by the static helpers, so any class holding a Context reads the
     * same keys.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dronebook-updates", Context.MODE_PRIVATE);
    }
    /**
     * Buffers the whole stream and throws as soon as the total would pass max bytes. For example,
     * with max 20000, chunks of 8192 and 8192 fit, and a third chunk of 4000 makes 20384 and
     * throws. Decoding happens once at the end, so a multi-byte UTF-8 character split across reads
     * is still decoded correctly.
     */
    public static String read(InputStream input, int max) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1;) {
            if (output.size() + read > max) throw new IOException();
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }
    private JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                config.getString("serverOrigin") + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // With redirects off, a 3xx reply fails the 200 check below and throws instead of being
        // followed to another location.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            InputStream stream = connection.getInputStream();
            // Responses are capped at 24000 bytes by read().
            try { return new JSONObject(read(stream, 24000)); }
            finally { stream.close(); }
        } finally { connection.disconnect(); }
    }
    /**
     * Verifies a token against the bundled public keys and server origin. Callers treat any
     * exception here as an absent or invalid manifest, including the empty-string defaults read
     * from preferences.
     */
    private JSONObject verified(String token) throws Exception {
        return LicenseVerifier.verifyUpdate(token, config.getJSONObject("publicKeys"),
                config.getString("serverOrigin"));
    }

    /**
     * Sets closed first so the receiver and any running worker callback stop showing dialogs.
     */
    void close() {
        closed = true;
        if (downloadReceiver != null) {
            try { activity.unregisterReceiver(downloadReceiver); }
            catch (Exception ignored) {}
            try {
                // Pins the current token to the recorded download, so downloadedManifest() still
                // finds it after a later check() removes "manifest".
                if (!prefs(activity).contains("downloadManifest")) {
                    String saved = prefs(activity).getString("manifest", "");
                    JSONObject manifest = verified(saved);
                    if (manifest.optLong("versionCode") == prefs(activity).getLong("downloadCode", 0))
                        prefs(activity).edit().putString("downloadManifest", saved).apply();
                }
            } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }

    void resume() {
        // 5 * 60 * 1000 = 300000 ms; once that much time has passed since the last prompt, the
        // automatic dialog may appear again.
        if (SystemClock.elapsedRealtime() - lastPromptElapsed > 5 * 60 * 1000) promptedThisSession = false;
        channel(activity); UpdateReminderService.schedule(activity);
        UpdateReminderService.clearInstalled(activity);
        activity.refreshUpdateUi();
        if (config == null || closed || checking) return;
        // A tap on the notification from notifyUpdate() arrives with this action and leads to a
        // manual check.
        if ("com.example.dronebook.OPEN_UPDATE".equals(activity.getIntent().getAction())
                && activity.licenseUnlocked()) {
            // The action is rewritten so that resuming with the same intent later does not start
            // another manual check.
            activity.getIntent().setAction(Intent.ACTION_MAIN);
            check(true); return;
        }
        if (!promptedThisSession && activity.licenseUnlocked()) {
            try {
                JSONObject saved = verified(prefs(activity).getString("manifest", ""));
                // Offers a stored, still-verifiable manifest without a network call when it is
                // newer than the installed version.
                if (saved.getLong("versionCode") > version(activity)) show();
            } catch (Exception ignored) {}
        }
        // lastCheck is written only after a successful update request, so a failed check is
        // retried on every resume until one succeeds; otherwise the interval is one hour (3600000
        // ms).
        if (System.currentTimeMillis() - prefs(activity).getLong("lastCheck", 0) > 60 * 60 * 1000) check(false);
    }

    void check(boolean manual) { check(manual, true); }

    /**
     * manual bypasses the once-per-session prompt limit and turns "nothing new" into a toast;
     * allowPrompt false only refreshes the stored state.
     */
    void check(boolean manual, boolean allowPrompt) {
        if (config == null || checking || closed) return;
        checking = true; activity.refreshUpdateUi();
        new Thread(() -> {
            JSONObject found = null; String status = "";
            try {
                JSONObject response = get("/api/mobile/update");
                // Without an "update" object, all stored update info is cleared and the pending
                // notification is cancelled; 923 is the same id that notifyUpdate() posts with.
                if (response.optJSONObject("update") == null) {
                    prefs(activity).edit().remove("manifest").remove("pendingVersion")
                            .remove("latestName").remove("latestCode").apply();
                    NotificationManager manager = (NotificationManager) activity
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(923);
                } else {
                    String token = response.getJSONObject("update").getString("token");
                    JSONObject manifest = verified(token);
                    // Latest name and code are recorded even when they are not newer, so the UI
                    // can show the latest published version beside the installed one.
                    prefs(activity).edit()
                            .putString("latestName", manifest.optString("versionName"))
                            .putLong("latestCode", manifest.optLong("versionCode")).apply();
                    // Example: installed 41 and manifest 42 stores the token and raises a
                    // reminder; manifest 41 clears it instead.
                    if (manifest.getLong("versionCode") > version(activity)) {
                        found = manifest;
                        prefs(activity).edit().putString("manifest", token).apply();
                        UpdateReminderService.notifyPending(activity, found);
                    } else {
                        prefs(activity).edit().remove("manifest")
                                .remove("pendingVersion").apply();
                        NotificationManager manager = (NotificationManager) activity
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(923);
                    }
                }
                // Reached only when the request and the verification both succeeded, so an invalid
                // token also ends in the checkError branch.
                prefs(activity).edit()
                        .putLong("lastCheck", System.currentTimeMillis())
                        .putString("checkError", "").remove("pushVersion").apply();
            } catch (Exception ignored) {
                status = "Could not check published updates. Check internet and retry."
                        + " Any completed download is shown below.";
                prefs(activity).edit().putString("checkError", status).apply();
            }
            try {
                // The push configuration request runs whatever the update request's outcome was,
                // and its failures are ignored.
                JSONObject push = get("/api/mobile/push-config").optJSONObject("firebase");
                if (push != null) {
                    prefs(activity).edit().putString("firebase", push.toString()).apply();
                    DroneBookApplication.initializePush(activity, push);
                }
            } catch (Exception ignored) {}
            final JSONObject available = found; final String message = status;
            activity.runOnUiThread(() -> {
                // checking is cleared before the closed test, so a closed manager still allows a
                // later check.
                checking = false; activity.refreshUpdateUi();
                if (closed || activity.isFinishing()) return;
                // Automatic checks prompt once per session, and manual ones prompt every time;
                // show() then sets promptedThisSession.
                if (allowPrompt && available != null && (manual || !promptedThisSession)
                        && activity.licenseUnlocked()) {
                    show();
                }
                else if (allowPrompt && manual) {
                    // A manual check that found nothing new still offers a finished download, or
                    // else a toast carrying the error or a "no update" message.
                    JSONObject pending = downloadedManifest();
                    if (pending != null && "ready".equals(
                            downloadState(pending).optString("state"))) showReady(pending);
                    else Toast.makeText(activity, message.isEmpty()
                            ? "No newer published update is available. See Installed and Latest version in App Updates."
                            : message, Toast.LENGTH_LONG).show();
                }
            });
        }, "My Exposing update check").start();
    }

    /**
     * Prefers the token pinned to the download and falls back to the latest one. The result counts
     * only when its version equals downloadCode and is above the installed version. For example,
     * after version 42 is installed, a download of 42 returns null. Any failure returns null.
     */
    private JSONObject downloadedManifest() {
        try {
            String token = prefs(activity).getString("downloadManifest", "");
            if (token.isEmpty()) token = prefs(activity).getString("manifest", "");
            JSONObject manifest = verified(token);
            return manifest.optLong("versionCode") == prefs(activity)
                    .getLong("downloadCode", 0)
                    && manifest.optLong("versionCode") > version(activity)
                    ? manifest : null;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Returns the stored manifest only when it is newer than the installed version, and null on
     * any verification failure.
     */
    private JSONObject latestManifest() {
        try {
            JSONObject manifest = verified(prefs(activity).getString("manifest", ""));
            return manifest.optLong("versionCode") > version(activity) ? manifest : null;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Combines the download service row (status, reason, bytes so far) with the file on disk. The
     * "state" string comes from UpdateDownloadPolicy.state. If the query fails, zeros are used.
     */
    private JSONObject downloadState(JSONObject manifest) {
        JSONObject state = new JSONObject();
        try {
        File target = downloadFile(manifest); long expected = manifest.optLong("size");
        long downloadId = prefs(activity).getLong("downloadId", 0); int status = 0;
        int reason = 0;
        long received = 0;
        try {
            DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // These raw column names are the values of DownloadManager's COLUMN_STATUS,
                    // COLUMN_REASON and COLUMN_BYTES_DOWNLOADED_SO_FAR.
                    status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                    received = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                }
            } finally { if (cursor != null) cursor.close(); }
        } catch (Exception ignored) { }
        // If anything here throws, the object stays empty; its optString("state") is then "",
        // which every caller treats as not ready.
        state.put("state", UpdateDownloadPolicy.state(version(activity),
                manifest.optLong("versionCode"), expected, target.exists(),
                target.length(), status))
                .put("received", Math.max(0, received)).put("total", expected)
                .put("reason", reason)
                .put("versionName", manifest.optString("versionName"))
                .put("versionCode", manifest.optLong("versionCode"));
        } catch (Exception ignored) {}
        return state;
    }

    /**
     * Snapshot the UI reads; any exception returns whatever was filled in so far.
     */
    JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            JSONObject available = latestManifest();
            JSONObject downloaded = downloadedManifest();
            status.put("installAllowed", activity.getPackageManager().canRequestPackageInstalls())
                    .put("installError", prefs(activity).getString("installError", ""))
                    .put("downloadError", prefs(activity).getString("downloadError", ""))
                    .put("pushPending", prefs(activity).getLong("pushVersion", 0)
                            > version(activity))
                    .put("checking", checking)
                    .put("verifying", verifying)
                    .put("lastCheck", prefs(activity).getLong("lastCheck", 0))
                    .put("checkError", prefs(activity).getString("checkError", ""))
                    .put("latestVersion", prefs(activity).getString("latestName", ""))
                    .put("latestCode", prefs(activity).getLong("latestCode", 0));
            // "available" and "download" appear only when their manifests are non-null, so absence
            // means nothing newer and no matching download.
            if (available != null) {
                status.put("available", true)
                        .put("availableName", available.optString("versionName"))
                        .put("availableCode", available.optLong("versionCode"));
            }
            if (downloaded != null) status.put("download", downloadState(downloaded));
        } catch (Exception ignored) {}
        return status;
    }

    /**
     * Falls back to the manifest pinned to an earlier download, for example after check() removed
     * "manifest", and runs a manual check when neither exists.
     */
    void downloadLatest() {
        JSONObject manifest = latestManifest();
        if (manifest == null) manifest = downloadedManifest();
        if (manifest != null) download(manifest);
        else check(true);
    }

    void installDownloaded() {
        JSONObject manifest = downloadedManifest();
        if (manifest == null) {
            Toast.makeText(activity, "No pending downloaded update. Check for updates first.",
                    Toast.LENGTH_LONG).show();
        } else if ("ready".equals(downloadState(manifest).optString("state"))) {
            // Returns without refreshing, because install() refreshes the UI itself.
            install(manifest);
            return;
        } else {
            Toast.makeText(activity, "Download is not complete. See its status in App Updates.",
                    Toast.LENGTH_LONG).show();
        }
        activity.refreshUpdateUi();
    }

    private void showReady(JSONObject manifest) {
        // Same guards as show(); the dismiss listener releases dialogShowing.
        if (closed || dialogShowing || !activity.licenseUnlocked()) return;
        dialogShowing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Update downloaded · " + manifest.optString("versionName"))
                .setMessage("Ready to verify and install. Your saved data stays in the app. Do not uninstall.")
                .setPositiveButton("Verify & install", (ignored, which) -> install(manifest))
                .setNegativeButton("Later", null).create();
        dialog.setOnDismissListener(ignored -> dialogShowing = false); dialog.show();
    }

    void show() {
        if (!activity.licenseUnlocked() || closed || dialogShowing) return;
        // Without a newer latest manifest, a finished download is offered, or else a manual check
        // runs, and that check calls show() again only when it stores a newer manifest.
        JSONObject manifest = latestManifest();
        if (manifest == null) {
            JSONObject downloaded = downloadedManifest();
            if (downloaded != null && "ready".equals(
                    downloadState(downloaded).optString("state"))) showReady(downloaded);
            else check(true);
            return;
        }
        JSONObject downloaded = downloadedManifest();
        // Ready only when the finished download is the same version that is offered, so a
        // completed 42 is not installed while 43 is offered.
        boolean ready = downloaded != null
                && downloaded.optLong("versionCode") == manifest.optLong("versionCode")
                && "ready".equals(downloadState(downloaded).optString("state"));
        promptedThisSession = true;
        lastPromptElapsed = SystemClock.elapsedRealtime();
        dialogShowing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("My Exposing update · " + manifest.optString("versionName"))
                .setMessage(manifest.optString("notes")
                        + "\n\nYour saved data stays in the app. Do not uninstall.")
                .setPositiveButton(ready ? "Verify & install" : "Download update",
                        (ignored, which) -> { if (ready) install(manifest); else download(manifest); })
                .setNeutralButton("Download again", (ignored, which) -> download(manifest))
                .setNegativeButton("Later", null)
                .create();
        dialog.setOnDismissListener(ignored -> dialogShowing = false);
        dialog.show();
    }

    /**
     * The same relative path is given to the download request, so install() reads exactly what the
     * download service wrote. For example, version 42 maps to updates/DroneBook-42.apk in the
     * app's external downloads directory.
     */
    private File downloadFile(JSONObject manifest) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "updates/DroneBook-" + manifest.optLong("versionCode") + ".apk");
    }

    /**
     * Chooses the token to pin to the download: the latest one if its version matches, else the
     * token saved with the previous download. It is re-verified and must match the checked
     * manifest's versionCode and releaseId, or the download is refused.
     */
    private void download(JSONObject checked) {
        try {
            String latest = prefs(activity).getString("manifest", "");
            String saved;
            try {
                saved = verified(latest).optLong("versionCode") == checked.optLong("versionCode")
                        ? latest : "";
            } catch (Exception ignored) {
                saved = "";
            }
            if (saved.isEmpty()) saved = prefs(activity).getString("downloadManifest", "");
            JSONObject manifest = verified(saved);
            if (manifest.optLong("versionCode") != checked.optLong("versionCode")
                    || !manifest.optString("releaseId").equals(checked.optString("releaseId")))
                throw new IOException("Update metadata mismatch");
            prefs(activity).edit().remove("downloadError").remove("installError").apply();
            File target = downloadFile(checked);
            target.getParentFile().mkdirs();
            long previousId = prefs(activity).getLong("downloadId", 0);
            DownloadManager downloads = (DownloadManager)
                    activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The previous queued download is removed before the new one is enqueued.
            if (previousId > 0) downloads.remove(previousId);
            // An existing file at the target path is deleted first; a failed delete aborts with
            // the generic download error.
            if (target.exists() && !target.delete()) throw new IOException();
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(checked.getString("url")))
                    .setTitle("My Exposing " + checked.getString("versionName"))
                    .setDescription("Download update; your app data is kept")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                            "updates/DroneBook-" + checked.getLong("versionCode") + ".apk");
            long id = downloads.enqueue(request);
            // Id, version and token are stored together, so the receiver and downloadedManifest()
            // refer to the same download.
            prefs(activity).edit().putLong("downloadId", id)
                    .putLong("downloadCode", checked.getLong("versionCode"))
                    .putString("downloadManifest", saved).apply();
            activity.refreshUpdateUi();
            Toast.makeText(activity, "Downloading. Tap the bell to see progress and install after completion.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            prefs(activity).edit()
                    .putString("downloadError",
                            "Could not start download. Check storage and connection, then retry.")
                    .apply();
            activity.refreshUpdateUi();
            Toast.makeText(activity, "Could not start download. Check storage and connection.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void install(JSONObject manifest) {
        // A second call while verification is running is ignored; the flag is cleared on the UI
        // thread in both the success and failure callbacks.
        if (verifying) return;
        verifying = true; prefs(activity).edit().remove("installError").apply();
        activity.refreshUpdateUi();
        Toast.makeText(activity, "Checking APK integrity and original signature…",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File file = downloadFile(manifest);
                // A size check before hashing quickly rejects a partial file.
                if (file.length() != manifest.getLong("size"))
                    throw new Exception("Download incomplete. Download again.");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                InputStream stream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[32768];
                    for (int read; (read = stream.read(buffer)) != -1;) sha.update(buffer, 0, read);
                } finally { stream.close(); }
                StringBuilder digest = new StringBuilder();
                for (byte value : sha.digest())
                    digest.append(String.format(Locale.US, "%02x", value & 255));
                if (!digest.toString().equals(manifest.getString("sha256")))
                    throw new Exception("APK check failed. Download again.");
                // API 28 and above read signing certificates; older versions use the legacy
                // signatures array.
                int signatureFlag = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archive = activity.getPackageManager()
                        .getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), signatureFlag);
                // The archive must carry this app's package name, exactly the manifest's version,
                // and a version strictly above the installed one.
                if (archive == null || !activity.getPackageName().equals(archive.packageName)
                        || code(archive) != manifest.getLong("versionCode")
                        || code(archive) <= code(installed))
                    throw new Exception("APK package or version does not match.");
                Signature[] uploaded = signers(archive);
                Signature[] current = signers(installed);
                // Exactly one signer is required on each side, so APKs with several signers are
                // rejected even if one matches.
                if (uploaded == null || current == null || uploaded.length != 1
                        || current.length != 1 || !uploaded[0].equals(current[0]))
                    throw new Exception("APK is not signed by the original My Exposing key.");
                activity.runOnUiThread(() -> { verifying = false; activity.refreshUpdateUi();
                    if (closed || !activity.licenseUnlocked()) return;
                try {
                    // Without install permission, the user is sent to the per-app settings page
                    // and must tap install again afterwards.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        new AlertDialog.Builder(activity)
                                .setMessage("Allow My Exposing to install this update, then return and tap Verify & install again.")
                                .setPositiveButton("Settings", (ignored, which) ->
                                        activity.startActivity(new Intent(Settings
                                                .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName()))))
                                .setNegativeButton("Cancel", null).show();
                        return;
                    }
                    // The authority is the package name plus ".updates", and read permission is
                    // granted to the installer through the intent flag.
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".updates", file);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception ignored) {
                    prefs(activity).edit().putString("installError",
                            "Could not open Android update installer. Check install permission and retry.").apply();
                    activity.refreshUpdateUi();
                    Toast.makeText(activity, "Could not open Android update installer.",
                            Toast.LENGTH_LONG).show();
                } });
            } catch (Exception error) {
                activity.runOnUiThread(() -> { verifying = false;
                    // A null exception message is replaced by a generic one, so installError is
                    // never stored as null.
                    prefs(activity).edit().putString("installError",
                            error.getMessage() == null ? "Could not verify downloaded update."
                                    : error.getMessage()).apply();
                    activity.refreshUpdateUi();
                    if (!closed) Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); });
            }
        }, "Verify My Exposing APK").start();
    }

    /**
     * Returns 0 on failure, so any manifest with a positive version then counts as newer.
     */
    static long version(Context context) {
        try { return code(context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0)); }
        catch (Exception ignored) { return 0; }
    }
    @SuppressWarnings("deprecation")
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }
    @SuppressWarnings("deprecation")
    static Signature[] signers(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? (info.signingInfo == null ? null
                : info.signingInfo.getApkContentsSigners()) : info.signatures;
    }
    /**
     * Called on every resume and before each notification; creating an existing channel id again
     * does not add a second channel.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "My Exposing app updates", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("New APK releases published by the owner");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens MainActivity with the action that resume() turns into a
     * manual check.
     */
    static void notifyUpdate(Context context, String title, String message) {
        channel(context);
        Intent open = new Intent(context, MainActivity.class)
                .setAction("com.example.dronebook.OPEN_UPDATE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code and notification id are both 923; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent, and the same id is cancelled in check().
        PendingIntent pending = PendingIntent.getActivity(context, 923, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A SecurityException from posting is ignored so that callers carry on.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(923,
                    new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_app_update).setContentTitle(title)
                    .setContentText(message).setContentIntent(pending).setAutoCancel(true).build());
        } catch (SecurityException ignored) {}
    }
}
