/*
 * Schedules and shows booking reminders: the alarm broadcast runs process, which reads the saved
 * app state, builds reminder items for the selected lead times, posts the due ones and arms one
 * alarm for the next earliest time. The "dronebook-reminders" preferences carry state between
 * runs: posted keys in "sent", keys due at the armed alarm in "queued", and "next" and "error" for
 * status. LOCK serializes whole runs. Each reminder is first offered to AlarmAlertService, with a
 * notification on CHANNEL as the fallback. Test and snooze broadcasts come to the same receiver
 * and are told apart by action suffix.
 */
package com.dorledor.dronebook;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookingReminders extends BroadcastReceiver {
  static final String ACTION = "com.dorledor.dronebook.BOOKING_REMINDER";
  static final String CHANNEL = "dronebook_booking_reminders_v1";
  /**
   * Held for a whole process run, so a sync thread and an alarm thread cannot interleave the
   * read-modify-write of the "sent" and "queued" sets.
   */
  static final Object LOCK = new Object();

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("dronebook-reminders", Context.MODE_PRIVATE);
  }
  static NotificationManager nm(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
  static void channel(Context context) {
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Booking reminders", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Reminders at the times selected in My Exposing settings");
    channel.enableVibration(true);
    channel.setVibrationPattern(new long[] {0, 250, 180, 250});
    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm(context).createNotificationChannel(channel);
  }
  /**
   * Both channels are created first so that getNotificationChannel finds the alarm channel; the
   * result is false if app notifications are off or that channel's importance is NONE.
   */
  static boolean notifications(Context context) {
    channel(context); AlarmAlertService.channel(context);
    return nm(context).areNotificationsEnabled() &&
        nm(context).getNotificationChannel(AlarmAlertService.CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
  }
  static boolean fullscreen(Context context) {
    // Below API 34, full-screen intents need no runtime grant, so this reports true there.
    return Build.VERSION.SDK_INT < 34 || nm(context).canUseFullScreenIntent();
  }
  static boolean highPriority(Context context) {
    AlarmAlertService.channel(context);
    NotificationChannel channel = nm(context).getNotificationChannel(AlarmAlertService.CHANNEL);
    return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
  }
  static boolean exact(Context context) {
    // Below API 31, exact alarms need no permission, so this reports true there.
    return Build.VERSION.SDK_INT < 31 || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
  }
  /**
   * The fixed request code and action give the same PendingIntent on every call, so
   * cancel(alarm(c)) removes whatever was set before and at most one reminder alarm is pending.
   */
  static PendingIntent alarm(Context context) {
    return PendingIntent.getBroadcast(context, 832,
        new Intent(context, BookingReminders.class).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void sync(Context context) {
    Context app = context.getApplicationContext();
    // Uses the application context and a background thread, so the file read and scheduling happen
    // off the caller's thread and the alarm can be rearmed from anywhere.
    new Thread(() -> process(app, true), "Booking reminders").start();
  }

  /**
   * With post false, a run still prunes "sent" and rearms the alarm but shows nothing.
   */
  static void process(Context c, boolean post) {
    synchronized (LOCK) {
      try {
        channel(c);
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The pending alarm is cancelled before any early return, so a disabled or
        // notification-blocked state leaves no reminder alarm scheduled, and "next" reads 0.
        manager.cancel(alarm(c));
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("enabled", true) || !notifications(c)) { p.edit().putLong("next", 0).commit(); return; }
        File file = MainActivity.state(c);
        // With no saved state the run stops after the cancel, so no alarm is armed, while "next"
        // keeps its earlier value.
        if (!file.exists()) return;
        List<ReminderPlan.Item> items;
        synchronized (MainActivity.dataLock) {
          // Holds MainActivity.dataLock while reading, so the read is serialized with other code
          // that takes the same lock.
          items = ReminderPlan.items(new JSONObject(MainActivity.AutoBackup.read(file)).getJSONObject("data"), selectedLeads(c));
        }
        // Copied into new sets because the set returned by getStringSet must not be modified in
        // place.
        Set<String> sent = new HashSet<>(p.getStringSet("sent", Collections.emptySet()));
        Set<String> queued = new HashSet<>(p.getStringSet("queued", Collections.emptySet()));
        long now = System.currentTimeMillis();
        Set<String> active = new HashSet<>();
        for (ReminderPlan.Item item : items) {
          if (!ReminderPlan.active(item, now)) continue;
          active.add(item.key);
          // A key in "sent" is never posted again; whether the key was queued for this alarm is
          // passed to ReminderPlan.due.
          if (post && ReminderPlan.due(item, now, queued.contains(item.key)) && !sent.contains(item.key)) {
            post(c, item, now);
            sent.add(item.key);
          }
        }
        // Keeps only keys of still-active items, so "sent" stays within the current item list.
        sent.retainAll(active);
        // Find the earliest upcoming reminder; every item at that same time is queued for it.
        long next = Long.MAX_VALUE; Set<String> nextQueued = new HashSet<>();
        for (ReminderPlan.Item item : items) {
          // Example: at 09:00, with unsent active items at 10:00, 10:00 and 11:00, next becomes
          // 10:00 and both 10:00 keys are queued.
          if (item.at <= now || !ReminderPlan.active(item, now) || sent.contains(item.key)) continue;
          // A strictly earlier time drops the keys queued for the later one.
          if (item.at < next) { next = item.at; nextQueued.clear(); }
          if (item.at == next) nextQueued.add(item.key);
        }
        // commit writes synchronously before the alarm is armed; "next" 0 means nothing is
        // scheduled, and a successful run clears the last error.
        p.edit().putStringSet("sent", sent).putStringSet("queued", nextQueued)
            .putLong("next", next == Long.MAX_VALUE ? 0 : next)
            .putString("error", "").commit();
        if (next != Long.MAX_VALUE) {
          try {
            // If exact scheduling throws SecurityException, the inexact call below is used, and
            // the system may deliver it late.
            if (exact(c)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c));
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c));
          } catch (SecurityException e) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c));
          }
        }
      } catch (Exception e) {
        // Any failure, such as unreadable JSON, is stored for status; if it happens before
        // scheduling, no alarm is left because it was cancelled at the start.
        prefs(c).edit().putString("error", "Could not schedule reminders. Reopen the app and retry.").apply();
      }
    }
  }

  static int[] selectedLeads(Context c) {
    try {
      // Without a saved choice, or on any parse failure, the leads are one day, two hours and the
      // start time, in minutes.
      if (!prefs(c).contains("leadMinutes")) return new int[]{1440, 120, 0};
      JSONArray array = new JSONArray();
      for (String lead : prefs(c).getStringSet("leadMinutes", Collections.emptySet())) array.put(Integer.parseInt(lead));
      return ReminderPlan.leadMinutes(array);
    } catch (Exception e) { return new int[]{1440, 120, 0}; }
  }
  static JSONArray leadStatus(Context c) {
    JSONArray array = new JSONArray();
    for (int lead : selectedLeads(c)) array.put(lead);
    return array;
  }
  /**
   * Parallel arrays map type keys to labels, so "real_estate" gives "Real estate"; unknown keys
   * are shown as they are and null shows as "Event".
   */
  static String typeLabel(String type) {
    String[] keys = {"wedding","prewedding","engagement","car_delivery","birthday","housewarming","real_estate","naming","shop_opening","resort","industrial","location","event","survey","other"};
    String[] labels = {"Wedding","Pre-wedding","Engagement","Car delivery","Birthday","Housewarming","Real estate","Naming ceremony","Shop opening","Hotel / resort","Industrial","Location shoot","Event","Survey","Other"};
    for (int i = 0; i < keys.length; i++) if (keys[i].equals(type)) return labels[i];
    return type == null ? "Event" : type;
  }

  static void post(Context context, ReminderPlan.Item item, long now) {
    String date = new SimpleDateFormat("dd.MM.yy · hh:mm a", Locale.getDefault()).format(new Date(item.start));
    boolean marathi = "mr".equals(prefs(context).getString("language", "en"));
    // Lead 0 is tested first, so start reminders always say "starts now". A reminder shown more
    // than 15 minutes after its time gets the generic title: a 120-minute reminder shown 20
    // minutes late reads "Upcoming booking".
    String title = item.lead == 0 ? (marathi ? "बुकिंग सुरू होण्याची वेळ झाली" : "Booking starts now")
        : now - item.at > 15 * 60_000L ? (marathi ? "आगामी बुकिंग" : "Upcoming booking")
        : item.lead == 1_440 ? (marathi ? "उद्याचे बुकिंग" : "Tomorrow's booking")
        : (marathi ? "बुकिंग " + item.lead + " मिनिटांनी सुरू होईल" : "Booking starts in " + item.lead + " minutes");
    String range = "";
    try {
      // Date and end time are parsed strictly; a missing or bad end time leaves the range empty.
      SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); input.setLenient(false);
      if (item.end != null && !item.end.isEmpty()) range = " – " + new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(input.parse(item.date + " " + item.end));
    } catch (Exception ignored) {}
    String body = item.customer + (item.number == null || item.number.isEmpty() ? "" : " · " + item.number) + "\n" + typeLabel(item.type) + "\n" + date + range
        + "\n" + item.venue
        + (item.operator.isEmpty() ? "" : "\n" + (marathi ? "ऑपरेटर: " : "Operator: ") + item.operator)
        + (item.drone.isEmpty() ? "" : "\n" + (marathi ? "ड्रोन: " : "Drone: ") + item.drone);
    // When the alarm service reports it started, it shows the reminder and no notification is
    // posted here.
    if (AlarmAlertService.start(context, item.id, title, body, item.date, item.time)) return;
    // Request code 0 is shared, but the booking URI in the data makes each booking's intent
    // distinct, so FLAG_UPDATE_CURRENT does not overwrite another booking's.
    PendingIntent open = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class).setData(Uri.parse("dronebook://booking/" + Uri.encode(item.id))).putExtra("reminderBooking", item.id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_booking_reminder).setContentTitle(title)
        .setContentText(item.customer + " · " + date)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_EVENT)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .addAction(new Notification.Action.Builder(null, marathi ? "बुकिंग पाहा" : "View booking", open).build())
        .build();
    // Tagging by item key gives each reminder its own notification; posting the same key again
    // replaces it.
    nm(context).notify(item.key, 831, notification);
  }

  /**
   * Arms a ".TEST" broadcast ten seconds ahead, which onReceive sends to postTest; request code
   * 833 keeps it apart from the reminder alarm.
   */
  static void test(Context context) {
    if (!notifications(context)) return;
    PendingIntent intent = PendingIntent.getBroadcast(context, 833,
        new Intent(context, BookingReminders.class).setAction(ACTION + ".TEST"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = System.currentTimeMillis() + 10_000L;
        try {
          if (exact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
          else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        } catch (SecurityException e) { manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent); }
  }

  static void postTest(Context context) {
    channel(context);
    if (!notifications(context)) return;
    String title = "My Exposing alarm test";
    String body = "SAMPLE · Demo customer\nWedding\nSample event date · 10:00 AM – 11:00 AM\nDemo venue\nOperator: Demo operator\nDrone: automatically from My Drones";
    // The empty id marks the sample alert, which snoozeValid accepts without a booking lookup.
    if (AlarmAlertService.start(context, "", title, body)) return;
    boolean marathi = "mr".equals(prefs(context).getString("language", "en"));
        PendingIntent open = PendingIntent.getActivity(context, 834, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm(context).notify("reminder-test", 834, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_booking_reminder)
            .setContentTitle(marathi ? "ड्रोनबुक रिमाइंडर चाचणी" : "My Exposing reminder test")
            .setContentText(marathi ? "ही चाचणी सूचना आहे. आवाज व व्हायब्रेशन तपासा." : "Test notification. Check sound and vibration.")
            .setContentIntent(open).setAutoCancel(true).build());
  }
  /**
   * A snooze is dropped when reminders are off or blocked, or when the booking no longer exists
   * with the same date and time, for example after it was moved.
   */
  static boolean snoozeValid(Context context, String id, String date, String time) {
    if (!prefs(context).getBoolean("enabled", true) || !notifications(context)) return false;
    if (id == null || id.isEmpty()) return true;
    try {
      synchronized (MainActivity.dataLock) {
        for (ReminderPlan.Item item : ReminderPlan.items(new JSONObject(MainActivity.AutoBackup.read(MainActivity.state(context))).getJSONObject("data")))
          if (id.equals(item.id) && item.date.equals(date) && item.time.equals(time)) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }
  /**
   * Gathers settings, permission checks and the last run's "next" and "error" for the UI; any
   * failure yields "{}".
   */
  static String status(Context c) {
    try {
      return new JSONObject().put("leadMinutes", leadStatus(c)).put("customAvailable", AlarmSound.available(c))
          .put("customName", prefs(c).getString("customName", ""))
          .put("soundError", prefs(c).getString("soundError", ""))
          .put("fullscreen", fullscreen(c)).put("highPriority", highPriority(c))
          .put("sound", AlarmSound.selected(c))
          .put("enabled", prefs(c).getBoolean("enabled", true))
          .put("allowed", notifications(c)).put("exact", exact(c))
          .put("next", prefs(c).getLong("next", 0)).put("error", prefs(c).getString("error", "")).toString();
    } catch (Exception e) { return "{}"; }
  }

  /**
   * goAsync keeps the broadcast alive while the work runs on its own thread, and finish in finally
   * releases it even if that work throws.
   */
  @Override public void onReceive(Context context, Intent intent) {
    PendingResult pending = goAsync();
    new Thread(() -> {
      try {
        if ((ACTION + ".TEST").equals(intent.getAction())) postTest(context);
        else if ((ACTION + ".SNOOZE").equals(intent.getAction())) {
          if (snoozeValid(context, intent.getStringExtra("booking"), intent.getStringExtra("date"), intent.getStringExtra("time")))
            AlarmAlertService.start(context, intent.getStringExtra("booking"), intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getStringExtra("date"), intent.getStringExtra("time"));
        }
        else process(context, true);
      } finally { pending.finish(); }
    }, "Booking reminder alarm").start();
  }
}
