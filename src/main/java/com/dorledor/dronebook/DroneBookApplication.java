/*
 * Starts update reminders at app launch and, when a saved Firebase configuration exists, sets up
 * push messaging from it. initializePush either reuses the default FirebaseApp, but only if its
 * project ID matches the saved one, or builds one from the JSON's appId, apiKey, projectId and
 * senderId. It then subscribes to a shared updates topic and, when a user is registered, to a
 * per-user test topic derived from the license user ID. Each subscription result is written to the
 * UpdateManager preferences, and the main activity is asked to redraw its update UI.
 */
package com.dorledor.dronebook;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dorledor.dronebook.licensing.LicenseStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class DroneBookApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UpdateReminderService.schedule(this);
        UpdateReminderService.clearInstalled(this);
        try {
            // The "firebase" preference holds a JSON string; an empty value leaves push
            // unconfigured, and malformed JSON or any setup error is swallowed so launch still
            // finishes.
            String json = UpdateManager.prefs(this).getString("firebase", "");
            if (!json.isEmpty()) initializePush(this, new JSONObject(json));
        } catch (Exception ignored) {
        }
    }

    /**
     * Repaints only when the context is the MainActivity itself; when called with the Application
     * context from onCreate, the callbacks just save the status.
     */
    static void refreshUi(Context c) {
        if (c instanceof MainActivity) ((MainActivity) c).refreshUpdateUi();
    }

    /**
     * Hashes the user ID with SHA-256, hex-encodes it to 64 characters and keeps the first 32
     * after the prefix. An empty result, for no user or any failure, makes initializePush skip the
     * test subscription.
     */
    static String testTopic(Context c) {
        try {
            String uid = new LicenseStore(c).userId();
            if (uid.isEmpty()) return "";
            byte[] d = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder();
            // Masking with 255 turns the signed byte into 0 to 255, so byte -1 prints as "ff"
            // rather than a negative value.
            for (byte b : d) h.append(String.format(Locale.US, "%02x", b & 255));
            return "dronebook_test_" + h.substring(0, 32);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Synchronized so two concurrent callers cannot both reach initializeApp for the default app.
     */
    static synchronized void initializePush(Context c, JSONObject data) {
        try {
            if (!UpdateManager.prefs(c).getBoolean("pushEnabled", true)) return;
            try {
                FirebaseApp app = FirebaseApp.getInstance();
                // A default app from another project is left alone and nothing is subscribed.
                if (!app.getOptions().getProjectId().equals(data.getString("projectId"))) return;
            } catch (IllegalStateException missing) {
                // getInstance throws IllegalStateException when no default app exists, which is
                // the signal to build one; a missing JSON key throws instead and ends in "Setup
                // required".
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(data.getString("appId"))
                        .setApiKey(data.getString("apiKey"))
                        .setProjectId(data.getString("projectId"))
                        .setGcmSenderId(data.getString("senderId"))
                        .build();
                FirebaseApp.initializeApp(c, options);
            }
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            String test = testTopic(c);
            if (!test.isEmpty()) messaging.subscribeToTopic(test).addOnCompleteListener(task -> {
                UpdateManager.prefs(c).edit().putString("testPushStatus", task.isSuccessful() ? "Ready" : "Retry when online").apply();
                refreshUi(c);
            });
            messaging.subscribeToTopic("dronebook_updates").addOnCompleteListener(task -> {
                UpdateManager.prefs(c).edit().putString("pushStatus", task.isSuccessful() ? "Subscribed" : "Retry when online").apply();
                refreshUi(c);
            });
        } catch (Exception e) {
            UpdateManager.prefs(c).edit().putString("pushStatus", "Setup required").apply();
        }
    }
}
