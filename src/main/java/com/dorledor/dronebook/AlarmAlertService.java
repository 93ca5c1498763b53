/*
 * Runs a foreground booking alarm. A RING intent starts looping alarm audio and vibration under
 * transient audio focus, and posts a high-importance notification with Stop, Snooze and open
 * actions. The alarm ends on the first of these: the 60-second deadline, a call, loss of focus, a
 * player error, the notification disappearing, or a user action. Each ring gets a fresh session
 * token held in AlarmPlaybackState, and every delayed callback, listener and incoming action
 * checks that token so events from an earlier ring are ignored. finishAlarm tears everything down
 * through release, then either cancels the notification or reposts a non-ringing one carrying a
 * status notice. The static instance lets dismissNotification reach the running service.
 */
package com.dorledor.dronebook;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public final class AlarmAlertService extends Service {
    /**
     * Channel sound and vibration settings are fixed by the system once a channel with this ID
     * exists.
     */
    static final String CHANNEL = "dronebook_alarm_alerts_v1";
    /**
     * The same ID is used for the foreground post, the reposted status notification and the
     * watchdog's active check. ID+1 to ID+4 are request codes for Stop, Snooze, the snooze alarm
     * and the delete intent.
     */
    static final int ID = 941;
    static final String RING = "ring", STOP = "stop", SNOOZE = "snooze";
    /**
     * 60000 ms ring length, also added to the start time by AlarmPlaybackState.begin to form the
     * deadline.
     */
    static final long DURATION = 60000L;
    /**
     * 5 × 60000 = 300000 ms, added to wall-clock time in scheduleSnooze.
     */
    static final long SNOOZE_MS = 5 * 60000L;
    /**
     * True only while sound is meant to play; release clears it, and ignored intents call stopSelf
     * only when it is false.
     */
    static volatile boolean ringing;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object.
     */
    static volatile AlarmAlertService instance;
    final AlarmPlaybackState playback = new AlarmPlaybackState();
    /**
     * Main-looper handler that runs the timeout, the watchdog and the focus listener; release
     * removes all of its pending callbacks at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    MediaPlayer player;
    Vibrator vibrator;
    AudioManager audio;
    AudioFocusRequest focusRequest;
    /**
     * Passed to stopSelf(int) so the service is not stopped if a newer start command has arrived
     * since.
     */
    int latestStartId;
    /**
     * Set by the first finishAlarm of a ring so later callbacks do nothing; a RING intent resets
     * it.
     */
    boolean finishing;
    /**
     * Copied from the RING intent and reused to rebuild PendingIntents and notifications; session
     * is replaced on every ring.
     */
    String booking, shootDate = "", shootTime = "", title, text, session = "", notice = "";
    long started;
    @Override public void onCreate() { super.onCreate(); instance=this; 
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    }
    static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Booking alarms", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Booking alarm with Stop and Snooze. Dismiss to stop sound.");
        // The service plays its own sound and vibration, so the channel itself stays silent.
        ch.setSound(null, null); ch.enableVibration(false);
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    static boolean start(Context c, String booking, String title, String text) {
        return start(c, booking, title, text, "", "");
    }
    static boolean start(Context c, String booking, String title, String text,
            String shootDate, String shootTime) {
        try {
            channel(c);
            // If the user has blocked the channel, no service is started and the caller gets
            // false.
            NotificationChannel ch = ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL);
            if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            c.startForegroundService(new Intent(c, AlarmAlertService.class).setAction(RING)
                    .putExtra("booking", booking).putExtra("date", shootDate).putExtra("time", shootTime)
                    .putExtra("title", title).putExtra("text", text));
            return true;
        } catch (RuntimeException e) { return false; }
    }
    /**
     * Reached from the notification's delete intent. The session check stops a swipe of an older
     * notification from ending a newer ring; any pending snooze is also cancelled.
     */
    static void dismissNotification(String session) {
        AlarmAlertService s = instance;
        if (s != null && s.playback.current(session)) {
            s.cancelSnooze();
            s.finishAlarm(true, "");
        }
    }
    boolean callActive() {
        if (audio==null) return false;
        return AlarmPlaybackState.callMode(audio.getMode());
    }
    /**
     * The data URI embeds session and action because intent equality ignores extras; without it,
     * Stop and Snooze intents from different rings would collapse into one PendingIntent.
     */
    PendingIntent action(String action, int code) {
        return PendingIntent.getService(this, code,
                new Intent(this, AlarmAlertService.class).setAction(action)
                .setData(Uri.parse("dronebook://alarm-action/" + session
                        + "/" + action))
                .putExtra("session", session)
                .putExtra("booking", booking).putExtra("date", shootDate)
                .putExtra("time", shootTime).putExtra("title", title)
                .putExtra("text", text),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * The parameter shadows the static field. Passing false builds the after-ring version, which
     * has no full-screen intent and no Stop or Snooze buttons.
     */
    Notification notification(boolean ringing) {
        boolean mr = "mr".equals(BookingReminders.prefs(this).getString("language", "en"));
        PendingIntent alarm = PendingIntent.getActivity(this, ID,
                new Intent(this, AlarmActivity.class)
                .putExtra("session", session)
                .putExtra("booking", booking).putExtra("date", shootDate)
                .putExtra("time", shootTime)
                .putExtra("title", title).putExtra("text", text)
                .setData(Uri.parse("dronebook://alarm/" + session))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent dismiss = PendingIntent.getBroadcast(this, ID + 4,
                new Intent(this, AlarmDismissReceiver.class)
                .setData(Uri.parse("dronebook://dismiss/" + session))
                .putExtra("session", session), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // When the language preference is "mr", known English notice prefixes are replaced with
        // fixed localized text; any other notice passes through unchanged.
        String status = notice;
        if (mr && status.startsWith("Silent during"))
            status = "कॉल सुरू असल्यामुळे आवाज बंद · बुकिंग पाहण्यासाठी टॅप करा";
        else if (mr && status.startsWith("Alarm sound stopped"))
            status = "कॉल किंवा इतर ऑडिओमुळे अलार्मचा आवाज थांबला";
        else if (mr && status.startsWith("Sound unavailable"))
            status = "आवाज सुरू करता आला नाही · बुकिंग पाहा";
        else if (mr && status.startsWith("Alarm audio"))
            status = "अलार्मचा आवाज वाजवता आला नाही";
        else if (mr && status.startsWith("Alarm ended"))
            status = "६० सेकंदांनंतर अलार्म थांबला";
        // For example, notice "Alarm ended after 60 seconds" with text "Shoot 9:00" gives two
        // lines. An empty notice gives just the text, and a null text adds nothing.
        String message = (status.isEmpty() ? "" : status + "\n") + (text == null ? "" : text);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_booking_reminder)
                .setContentTitle(title).setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(alarm).setDeleteIntent(dismiss)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(false)
                .setAutoCancel(!ringing)
                .setOnlyAlertOnce(!ringing);
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // Any failure reading state or decoding art leaves the plain big-text notification in
        // place.
        try {
            // The state file is read while holding MainActivity.dataLock; a missing file yields
            // empty data.
            JSONObject data; synchronized (MainActivity.dataLock) {
                File state = MainActivity.state(this);
                data = state.exists() ? new JSONObject(MainActivity.AutoBackup.read(state)).getJSONObject("data") : new JSONObject();
            }
            JSONObject shown = AlarmPresentation.resolve(data, booking, shootDate, shootTime, new JSONObject(), mr);
            // Defaults to 14, the last of the 15 grid tiles.
            int theme = shown.optInt("themeIndex", 14);
            // The background asset is a 3 x 5 grid of theme tiles.
            int columns = 3, rows = 5;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
            o.inSampleSize = 2; Bitmap sheet; InputStream in = getAssets().open("alarm-event-backgrounds.png");
            try { sheet = BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
            if (sheet != null) {
                int w = sheet.getWidth() / columns, h = sheet.getHeight() / rows;
                // For example, theme 7 gives column 7 % 3 = 1 and row 7 / 3 = 2, so the tile at
                // (w, 2h).
                Bitmap art = Bitmap.createBitmap(sheet, theme % columns * w, theme / columns * h, w, h);
                b.setLargeIcon(art).setStyle(new Notification.BigPictureStyle().bigPicture(art)
                        .setBigContentTitle(title).setSummaryText(message));
                // createBitmap can return the source itself when the crop covers it all, so the
                // sheet is recycled only when it is a separate bitmap.
                if (art != sheet) sheet.recycle();
            }
        } catch (Exception ignored) {}
        // A full-screen launch is used only while ringing and not in a call; on API 34 and later
        // it also needs the full-screen-intent permission.
        if (ringing && !callActive() && (Build.VERSION.SDK_INT < 34 ||
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent())) {
            b.setFullScreenIntent(alarm, true);
        }
        // Stop and Snooze appear only while sound is playing; the open action is always added.
        if (ringing) b.addAction(new Notification.Action.Builder(null,
                mr ? "थांबवा" : "Stop", action(STOP, ID + 1)).build())
                .addAction(new Notification.Action.Builder(null,
                mr ? "५ मिनिटांनी" : "Snooze · 5 min", action(SNOOZE, ID + 2)).build());
        b.addAction(new Notification.Action.Builder(null,
                mr ? "पूर्ण तपशील" : "Open full alarm", alarm).build());
        return b.build();
    }
    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent ends whatever alarm is current.
        latestStartId = startId; if (i == null) { finishAlarm(true, ""); return START_NOT_STICKY; }
        String a = i.getAction();
        if (STOP.equals(a) || SNOOZE.equals(a)) {
            String requested = i.getStringExtra("session");
            // An action carrying another session's token is ignored. A missing or empty token is
            // treated as the current session.
            if (requested != null && !requested.isEmpty() && !playback.current(requested)) {
                // stopSelf is skipped while ringing so that a stale tap cannot stop a live alarm.
                if (!ringing) stopSelf();
                return START_NOT_STICKY;
            }
            // Snooze schedules only with a booking and a live session, but both branches then end
            // the ring; Stop also drops any pending snooze.
            if (SNOOZE.equals(a) && booking != null && playback.current(session)) scheduleSnooze();
            else if (STOP.equals(a)) cancelSnooze();
            finishAlarm(true, ""); return START_NOT_STICKY;
        }
        if (!RING.equals(a)) { if (!ringing) stopSelf(); return START_NOT_STICKY; }
        // The previous ring is torn down before its fields are overwritten, since release stops
        // playback under the old session token.
        release();
        finishing = false;
        booking = i.getStringExtra("booking"); shootDate = i.getStringExtra("date");
        shootTime = i.getStringExtra("time"); title = i.getStringExtra("title");
        // Defaulting booking to "" gives cancelSnooze and scheduleSnooze a value to encode into
        // the snooze URI.
        text = i.getStringExtra("text"); if (booking == null) booking = "";
        // Clears any snooze alarm for this booking, because it is ringing now.
        cancelSnooze();
        session = UUID.randomUUID().toString();
        started = SystemClock.elapsedRealtime();
        playback.begin(session, started);
        notice = "";
        // If a call is already active, the first notification is built without full-screen or
        // ringing actions.
        boolean initialCall = callActive(); ringing = !initialCall;
        // startForeground runs before any early exit so that the startForegroundService call from
        // start is satisfied.
        channel(this); startForeground(ID, notification(ringing));
        if (initialCall) {
            // Passing false keeps the notification up, showing the status notice.
            finishAlarm(false, "Silent during a call · Tap to view booking");
            return START_NOT_STICKY;
        }
        // Captured so that callbacks created for this ring can recognise when a later ring has
        // replaced it.
        final String token = session;
        try {
            // Focus-loss codes are negative. Because setWillPauseWhenDucked is true, ducking is
            // delivered to the listener, so any loss or duck ends the alarm.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change -> {
                        if (change < 0 && playback.current(token))
                            finishAlarm(false, "Alarm sound stopped for a call or other audio");
                    }, handler).build();
            if (audio == null || audio.requestAudioFocus(focusRequest)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finishAlarm(false, "Sound unavailable · Tap to view booking");
                return START_NOT_STICKY;
            }
            // Checked again after focus is granted, because a call may have started in between.
            if (callActive()) {
                finishAlarm(false, "Silent during a call · Tap to view booking");
                return START_NOT_STICKY;
            }
            // Looping keeps the sound going until release stops it.
            player = new MediaPlayer(); AlarmSound.configure(this, player); player.setLooping(true);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Returning true marks the error as handled, so no completion callback follows.
            player.setOnErrorListener((mp, what, extra) -> {
                if (playback.current(token)) finishAlarm(false, "Alarm audio could not play");
                return true;
            });
            player.prepare(); player.start();
        } catch (Exception e) {
            // The error is kept in preferences for the app to show, in addition to the status
            // notice.
            BookingReminders.prefs(this).edit()
                    .putString("error", "Alarm audio could not play. Check Alarm volume and sound settings.").apply();
            finishAlarm(false, "Alarm audio could not play");
            return START_NOT_STICKY;
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Waveform {0, 500, 700} repeating from index 0 means no delay, 500 ms on and 700 ms off,
        // until cancelled.
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(
                new long[]{0,500,700}, 0), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
        // Hard timeout, DURATION after the start.
        handler.postDelayed(() -> {
            if (playback.current(token)) finishAlarm(false, "Alarm ended after 60 seconds");
        }, DURATION);
        // Watchdog every 500 ms. It re-checks the deadline, call state and whether the
        // notification is still posted.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!playback.current(token)) return;
                long now = SystemClock.elapsedRealtime();
                if (playback.expired(token, now)) {
                    finishAlarm(false, "Alarm ended after 60 seconds"); return;
                }
                if (callActive()) {
                    finishAlarm(false, "Silent during a call · Tap to view booking");
                    return;
                }
                // The posted-notification check starts only 1500 ms after the ring begins. If ID
                // is no longer active, the alarm stops and the notification is treated as
                // dismissed.
                if (now - started > 1500L) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    boolean live = false;
                    for (StatusBarNotification active : nm.getActiveNotifications())
                        if (active.getId() == ID) live = true;
                    if (!live) { finishAlarm(true, ""); return; }
                }
                // The runnable reschedules itself while the session stays current; release removes
                // it.
                handler.postDelayed(this, 500);
            }
        }, 500);
        return START_NOT_STICKY;
    }
    /**
     * dismissNotification true removes the notification. False reposts it as non-ringing with
     * nextNotice, which must be assigned before notification(false) runs.
     */
    void finishAlarm(boolean dismissNotification, String nextNotice) {
        if (finishing) return;
        // release runs first so sound stops even if the notification calls below throw; stopSelf
        // runs in finally in any case.
        finishing = true; notice = nextNotice; release();
        try {
            stopForeground(dismissNotification);
            if (dismissNotification) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID);
            else ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, notification(false));
        } catch (RuntimeException ignored) { } finally { stopSelf(latestStartId); }
    }
    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching uses request
     * code, action and data, which are the same as in scheduleSnooze.
     */
    void cancelSnooze() {
        if (booking == null) return;
        PendingIntent existing = PendingIntent.getBroadcast(this, ID + 3,
                new Intent(this, BookingReminders.class)
                .setAction(BookingReminders.ACTION + ".SNOOZE")
                .setData(Uri.parse("dronebook://snooze/" + Uri.encode(booking))),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (existing != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(existing);
            // Cancelling the PendingIntent too makes later NO_CREATE lookups return null.
            existing.cancel();
        }
    }
    /**
     * Fires BookingReminders SNOOZE at wall-clock now + 300000 ms. The alarm is exact when
     * BookingReminders.exact allows it, otherwise inexact, and a later schedule for the same
     * booking replaces the earlier one.
     */
    void scheduleSnooze() {
        try {
            PendingIntent pi = PendingIntent.getBroadcast(this, ID + 3,
                    new Intent(this, BookingReminders.class).setAction(BookingReminders.ACTION + ".SNOOZE")
                    .setData(Uri.parse("dronebook://snooze/" + Uri.encode(booking)))
                    .putExtra("booking", booking)
                    .putExtra("date", shootDate).putExtra("time", shootTime)
                    .putExtra("title", title).putExtra("text", text),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            long at = System.currentTimeMillis() + SNOOZE_MS;
            if (BookingReminders.exact(this)) am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (RuntimeException e) {
            BookingReminders.prefs(this).edit().putString("error",
                    "Snooze could not be scheduled. Check precise reminder permission.").apply();
        }
    }
    /**
     * Can be called repeatedly: each resource is checked for null and cleared after teardown.
     */
    void release() {
        ringing = false;
        // After this, every token check for the old session returns false, so any callback still
        // queued does nothing.
        playback.stop(session);
        handler.removeCallbacksAndMessages(null);
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} player = null; }
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        // The field is cleared before abandoning focus so the request is abandoned only once.
        AudioFocusRequest request = focusRequest; focusRequest = null;
        if (audio != null && request != null) { try { audio.abandonAudioFocusRequest(request); } catch (Exception ignored) {} }
    }
    /**
     * Removing the app task ends the alarm and drops any pending snooze.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        cancelSnooze();
        finishAlarm(true, "");
        super.onTaskRemoved(rootIntent);
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { release(); if (instance==this) instance=null; super.onDestroy(); }
}
