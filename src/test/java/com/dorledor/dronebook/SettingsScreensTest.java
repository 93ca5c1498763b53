/*
 * Runs settings flows in Robolectric: the permission walk-through, update checks with and without
 * a token, update push messages, and issue reports with feedback. The update token is supplied
 * through the dronebook.update.token system property and cleared after each test. Each flow is
 * driven by tapping text in the launched app, and the results are read from toasts, preferences,
 * pending jobs and notifications.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import com.dorledor.dronebook.stubs.Host;
import com.dorledor.dronebook.stubs.ShadowIdentity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The permission walk-through, app updates and push, issue reports and feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdentity.class)
public class SettingsScreensTest {
  /**
   * Clears the token so a refused token can't affect the next test's update check.
   */
  @After
  public void noUpdate() { System.clearProperty("dronebook.update.token"); }

  @Test
  public void permissionWalkThroughAsksEachMissingPermissionInTurn() throws Exception {
    AppRun run = new AppRun().launch();
    // With notifications turned off, POST_NOTIFICATIONS is the first permission asked for.
    shadowOf(run.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    run.menu("Booking reminders").tap("Set up permissions");
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(run.main).getLastRequestedPermission().requestedPermissions[0]);
    // Robolectric records the platform permission request as a started activity with this action.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", run.nextStarted().getAction());
    // A denied result (-1) still moves the walk-through on, to the exact-alarm settings screen.
    run.main.onRequestPermissionsResult(PermissionSetup.REQUEST, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, run.nextStarted().getAction());
    // Each settings screen comes next only after the user returns to the app; after the last one,
    // a toast points to where missing permissions can be reviewed.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, run.returnToApp().nextStarted().getAction());
    run.returnToApp();
    assertEquals("Review missing permissions in Profile > Booking Reminders.", AppRun.toast());
  }

  @Test
  public void checkNowReportsNoUpdateOrAnUnverifiedToken() throws Exception {
    AppRun run = new AppRun().launch();
    // With no token property set, the check finds no update, records lastCheck and leaves
    // checkError empty.
    run.menu("App updates").tap("Check now");
    Host.idle(1000);
    assertEquals("No newer published update is available. See Installed and Latest version in App Updates.", AppRun.toast());
    assertTrue(run.find("checkError: ") != null && UpdateManager.prefs(run.app).getLong("lastCheck", 0) > 0);
    // A token in the right shape but not signed by the pinned key is refused.
    System.setProperty("dronebook.update.token", "eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCVVBEQVRFIiwia2lkIjoiZHJvbmVib29rLTIwMjYifQ.e30.AAAA");
    run.tap("Check now");
    Host.idle(1000);
    assertTrue(AppRun.toast().startsWith("Could not check published updates."));
    assertNotNull(run.find("checkError: Could not check published updates. Check internet and retry. Any completed download is shown below."));
    // The daily job, scheduled at start, checks the same way and asks to be retried.
    assertNotNull(run.app.getSystemService(JobScheduler.class).getPendingJob(924));
    // Called directly, the job's check throws the verification failure instead of hiding it behind
    // a toast.
    try { UpdateReminderService.checkNow(run.app); fail(); } catch (Exception refused) { assertEquals("Bad signature", refused.getMessage()); }
  }

  @Test
  public void pushOfANewerVersionQueuesTheUpdateJobUnlessTurnedOff() throws Exception {
    AppRun run = new AppRun().launch();
    // The first tap turns push off, so the first message below is ignored and pushVersion stays 0.
    run.menu("App updates").tap("Push notifications");
    UpdateMessagingService service = Robolectric.buildService(UpdateMessagingService.class).create().get();
    service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("kind", "app_update").addData("versionCode", "9").build());
    JobScheduler jobs = run.app.getSystemService(JobScheduler.class);
    assertEquals(0, UpdateManager.prefs(run.app).getLong("pushVersion", 0));
    // Turned back on, a newer versionCode of 9 is stored and job 925 is queued.
    run.tap("Push notifications");
    service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("kind", "app_update").addData("versionCode", "9").build());
    assertEquals(9, UpdateManager.prefs(run.app).getLong("pushVersion", 0));
    assertNotNull(jobs.getPendingJob(925));
    // getAll() is wrapped in a JSONObject only to read pushEnabled as a boolean.
    assertTrue(new JSONObject(run.main.getSharedPreferences("dronebook-updates", 0).getAll()).optBoolean("pushEnabled"));
  }

  @Test
  public void feedbackNeedsTextAndRegistrationAndKeepsTheDraft() throws Exception {
    AppRun run = new AppRun().launch();
    // Sending an empty message is refused with the length limit.
    run.menu("Report an issue / feedback").tap("Send");
    assertEquals("Describe your problem or feedback (up to 2000 characters).", AppRun.toast());
    // Without registration sending is refused, but the typed message is kept as draftMessage in
    // the health status.
    run.type("Describe your problem or feedback", "Alarm did not ring").tap("Send").tap("Send");
    assertEquals("Register first. Your draft stays on this phone.", AppRun.toast());
    assertEquals("Alarm did not ring", new JSONObject(new AppHealth(run.main).status()).getString("draftMessage"));
    // Two records of a known code count twice under one entry, and an unknown code is not
    // recorded, so one entry is pending.
    AppHealth.record(run.app, "ME-SAVE-FAILED");
    AppHealth.record(run.app, "ME-SAVE-FAILED");
    AppHealth.record(run.app, "NOT-A-CODE");
    assertEquals(2, run.pending("ME-SAVE-FAILED"));
    assertEquals(1, AppHealth.pending(run.app).length());
    // Pending issues post notification 926.
    assertNotNull(shadowOf(run.app.getSystemService(NotificationManager.class)).getNotification(926));
    // Choosing "Don't send" clears all pending codes.
    run.tap("Review error codes").tap("Don't send");
    assertEquals(0, AppHealth.pending(run.app).length());
  }
}
