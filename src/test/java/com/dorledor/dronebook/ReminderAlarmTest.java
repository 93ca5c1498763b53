/*
 * Runs reminders and the ringing alarm in Robolectric: a due reminder rings on launch, and the
 * alarm screen stops or snoozes it. It also covers a booking that no longer exists, the
 * reminder-time settings, and a test alarm with an imported sound. Ringing is observed through
 * AlarmAlertService.ringing and the notification posted under AlarmAlertService.ID.
 * Host.runServices delivers pending service commands, and Host.fireNextAlarm delivers the next
 * scheduled AlarmManager alarm. The alarm screen is built from the notification's content intent,
 * so it receives the same booking, date and time extras.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.dorledor.dronebook.stubs.Host;
import com.dorledor.dronebook.stubs.ShadowIdentity;
import com.dorledor.dronebook.stubs.StartApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders from saved bookings, the ringing alarm and its screen, reminder settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdentity.class)
public class ReminderAlarmTest {
  /**
   * Returns null once the ringing notification has been cancelled.
   */
  Notification alarm(AppRun run) { return shadowOf(run.app.getSystemService(NotificationManager.class)).getNotification(AlarmAlertService.ID); }

  ShadowAlarmManager alarms(AppRun run) { return shadowOf(run.app.getSystemService(AlarmManager.class)); }

  @Test
  public void dueReminderRingsAndAlarmScreenStopsAndSnoozesIt() throws Exception {
    // Two hours ahead, less ten minutes: the 120-minute reminder is due now.
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 110)).launch();
    // Launch alone, with a booking 110 minutes ahead, is enough to post the ringing notification.
    Notification ringing = alarm(run);
    assertNotNull(ringing);
    assertEquals("Booking starts in 120 minutes", ringing.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(AlarmAlertService.ringing);
    // The content intent carries the extras AlarmActivity needs, so the screen is built from it
    // directly.
    Intent full = shadowOf(ringing.contentIntent).getSavedIntent();
    ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, full).setup();
    for (String shown : new String[]{"Wedding shoot", "Asha Patil", "DR-1", "Shivaji Park", "Operator: Vikram Joshi", "Drone: DJI Mavic 3 Pro"})
      assertNotNull(shown, StartApp.find(screen.get().getWindow().getDecorView(), shown));
    // Stop acts through the service, so runServices must run before ringing and the notification
    // are checked.
    StartApp.click(StartApp.find(screen.get().getWindow().getDecorView(), "Stop"), false);
    Host.runServices();
    assertFalse(AlarmAlertService.ringing);
    assertNull(alarm(run));

    // A second ring, then Snooze: the five-minute snooze rings again through BookingReminders.
    AlarmAlertService.start(run.app, "bk-1", "Again", "text", full.getStringExtra("date"), full.getStringExtra("time"));
    Host.runServices();
    // The new session reaches the already open screen through newIntent, as it would on a device.
    screen.newIntent(shadowOf(alarm(run).contentIntent).getSavedIntent());
    // The snooze time is checked to within five seconds of this moment plus SNOOZE_MS, which
    // allows for the time the test takes.
    long before = System.currentTimeMillis();
    StartApp.click(StartApp.find(screen.get().getWindow().getDecorView(), "Snooze · 5 min"), false);
    Host.runServices();
    assertFalse(AlarmAlertService.ringing);
    ShadowAlarmManager.ScheduledAlarm snooze = alarms(run).peekNextScheduledAlarm();
    assertEquals("com.dorledor.dronebook.BOOKING_REMINDER.SNOOZE", shadowOf(snooze.operation).getSavedIntent().getAction());
    assertTrue(Math.abs(snooze.getTriggerAtMs() - before - AlarmAlertService.SNOOZE_MS) < 5_000);
    // Delivering the snooze alarm rings again with the second session's title.
    assertTrue(Host.fireNextAlarm());
    assertTrue(AlarmAlertService.ringing);
    assertEquals("Again", alarm(run).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void unknownBookingShowsUnavailable() throws Exception {
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000));
    // bk-gone is not among the saved bookings, so the screen shows a placeholder.
    Intent intent = new Intent(run.app, AlarmActivity.class).putExtra("session", "s").putExtra("booking", "bk-gone").putExtra("date", "2026-01-01").putExtra("time", "10:00");
    ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
    assertNotNull(StartApp.find(screen.get().getWindow().getDecorView(), "Booking unavailable"));
    assertNotNull(StartApp.find(screen.get().getWindow().getDecorView(), "Other shoot"));
  }

  @Test
  public void reminderTimesAreCheckedStoredAndScheduleTheNextAlarm() throws Exception {
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000)).launch();
    run.menu("Booking reminders").tap("Reminder times");
    // After these three taps no lead time is chosen, so Save is refused.
    for (String lead : new String[]{"2 hours before", "1 day before", "At start"}) run.tap(lead);
    run.tap("Save");
    assertEquals("Choose at least one reminder time", AppRun.toast());
    run.tap("Reminder times").tap("1 day before").tap("Save");
    Host.idle(500);
    // Lead times are stored as a string set, here "120" and "0".
    assertEquals(new HashSet<>(Arrays.asList("120", "0")), BookingReminders.prefs(run.app).getStringSet("leadMinutes", null));
    // The first 120-minute item is computed from the saved data; its time must match both the
    // scheduled alarm and the stored "next".
    ReminderPlan.Item first = ReminderPlan.items(MainActivity.data(run.app), new int[]{120}).get(0);
    assertEquals(first.at, alarms(run).peekNextScheduledAlarm().getTriggerAtMs());
    assertEquals(first.at, BookingReminders.prefs(run.app).getLong("next", 0));
    // The status row formats the next reminder as dd.MM.yy hh:mm a in the default locale.
    String when = new SimpleDateFormat("dd.MM.yy hh:mm a", Locale.getDefault()).format(new Date(first.at));
    assertTrue(String.valueOf(run.list().getAdapter().getItem(0)).contains("Next reminder: " + when + "\n"));
    // Turned off: no alarm stays scheduled and none is shown as next.
    run.tap("Booking reminders on");
    Host.idle(500);
    assertNull(alarms(run).peekNextScheduledAlarm());
    assertEquals(0, BookingReminders.prefs(run.app).getLong("next", -1));
    // The settings screen shows the stored "next" value of 0 directly.
    assertNotNull(run.find("next: 0"));
    assertTrue(String.valueOf(run.list().getAdapter().getItem(0)).contains("Next reminder: none"));
  }

  @Test
  public void testAlarmRingsWithTheChosenImportedSound() throws Exception {
    AppRun run = new AppRun().launch();
    // A bundled sound is copied to a cache file with a space in its name and returned as the
    // picker's result.
    File audio = new File(run.app.getCacheDir(), "my tone.wav");
    try (InputStream in = run.app.getResources().openRawResource(R.raw.alarm_soft_bell)) { Files.copy(in, audio.toPath()); }
    run.menu("Booking reminders").tap("Choose my audio");
    Intent pick = shadowOf(run.main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    shadowOf(run.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
    Host.idle(1000);
    // The import runs in the background, so the selection only reads "custom" after the idle.
    assertEquals("custom", AlarmSound.selected(run.app));
    assertTrue(AlarmSound.available(run.app));
    run.tap("Test alarm");
    // Test alarm schedules an alarm instead of ringing directly; delivering it starts the ringing
    // service.
    assertTrue(Host.fireNextAlarm());
    assertTrue(AlarmAlertService.ringing);
    assertEquals("My Exposing alarm test", alarm(run).extras.getString(Notification.EXTRA_TITLE));
  }
}
