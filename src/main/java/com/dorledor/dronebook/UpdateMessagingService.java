/*
 * Handles push messages only while the pushEnabled preference is on (default true). A push_test
 * message records lastPush and shows a test notification. An app_update message with a newer
 * versionCode is stored as pushVersion and triggers a prompt reminder job. Each new token
 * resubscribes to the updates topic.
 */
package com.dorledor.dronebook;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class UpdateMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage m) {
        if (!UpdateManager.prefs(this).getBoolean("pushEnabled",true)) return;
        if ("push_test".equals(m.getData().get("kind"))) {
            UpdateManager.prefs(this).edit().putLong("lastPush",System.currentTimeMillis()).apply();
            UpdateManager.notifyUpdate(this,"My Exposing test notification","Push notifications are working on this phone. No update installation is required."); return;
        }
        if (!"app_update".equals(m.getData().get("kind"))) return;
        // A missing or non-numeric versionCode drops the message before lastPush is recorded.
        long code;try{code=Long.parseLong(m.getData().get("versionCode"));}catch(Exception e){return;}
        UpdateManager.prefs(this).edit().putLong("lastPush",System.currentTimeMillis()).apply();
        if (code<=UpdateManager.version(this)) return;
        UpdateManager.prefs(this).edit().putLong("pushVersion", code).apply();
        UpdateReminderService.soon(this);
    }
    @Override public void onNewToken(String token) {
        if(UpdateManager.prefs(this).getBoolean("pushEnabled",true))
        FirebaseMessaging.getInstance().subscribeToTopic("dronebook_updates");
    }
}
