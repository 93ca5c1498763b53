/*
 * Drives MainActivity under Robolectric for UI tests through a fluent helper whose methods return
 * this, so that steps can be chained. The constructor starts the Host stubs. save writes a state
 * file at the path MainActivity.state gives, and launch creates the activity and steps through the
 * opening screens. After that, tap, hold, type and menu act on views found by their text or hint,
 * and each one lets the host idle afterwards. toast, pending and nextStarted read back what the
 * app did.
 */
package com.dorledor.dronebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorledor.dronebook.stubs.Host;
import com.dorledor.dronebook.stubs.StartApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as StartApp does: stand-ins up, intro and lock passed, the first permission prompt put off, then acts behind the registration form. */
class AppRun {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;
  /**
   * Only launch sets this field, so any helper that searches the screen fails with a
   * NullPointerException if it runs before launch.
   */
  MainActivity main;

  AppRun() throws Exception { Host.start(); }

  File state() { return MainActivity.state(app); }

  /** A booking of type wedding with operator op-1 and drone dr-1, starting minutesAhead from now. */
  static JSONObject booking(String id, String number, String customer, int minutesAhead) throws Exception {
    // minutesAhead is multiplied as a long, so 90 gives 5,400,000 ms. The date and time are
    // formatted in the default time zone, so the booking starts at local clock time.
    Date start = new Date(System.currentTimeMillis() + minutesAhead * 60_000L);
    return new JSONObject().put("id", id).put("number", number).put("customer", customer).put("mobile", "9876543210")
        .put("type", "wedding").put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start))
        .put("start", new SimpleDateFormat("HH:mm", Locale.US).format(start)).put("end", "23:59").put("venue", "Shivaji Park")
        .put("operatorId", "op-1").put("droneId", "dr-1").put("status", "confirmed");
  }

  AppRun save(JSONObject... bookings) throws Exception {
    JSONObject data = new JSONObject().put("profile", new JSONObject().put("name", "Sky High").put("phone", "+919876543210"))
        .put("bookings", new JSONArray(Arrays.asList(bookings)))
        .put("operators", new JSONArray().put(new JSONObject().put("id", "op-1").put("name", "Vikram Joshi")))
        .put("drones", new JSONArray().put(new JSONObject().put("id", "dr-1").put("name", "").put("model", "DJI Mavic 3 Pro")))
        .put("payments", new JSONArray().put(new JSONObject().put("id", "pay-1").put("bookingId", bookings.length > 0 ? bookings[0].getString("id") : "").put("amount", 5000)))
        .put("trash", new JSONArray());
    // Replaces the whole state file, wrapping data in an envelope that carries app, version and
    // revision fields.
    Files.write(state().toPath(), new JSONObject().put("app", "DroneBook").put("version", 1).put("revision", 3).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
    return this;
  }

  AppRun launch() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    main = controller.get();
    // These idle periods let timed steps run: 3300 ms pass before the unlock label is looked up,
    // then the services run and 3700 ms more pass before Later is tapped.
    Host.idle(3300);
    tap("Unlock My Exposing");
    Host.runServices();
    Host.idle(3700);
    return tap("Later");
  }

  /** Back from a screen the app started: paused, resumed and focused again. */
  AppRun returnToApp() throws Exception { controller.pause().resume().windowFocusChanged(true); Host.idle(800); return this; }

  ListView list() { return (ListView) StartApp.find(main.getWindow().getDecorView(), ListView.class, true); }

  View find(String text) { return StartApp.find(main, text); }

  AppRun tap(String text) throws Exception {
    View view = find(text);
    // Fails at once with the text that was not found, rather than with a NullPointerException
    // inside click.
    if (view == null) throw new AssertionError("not on screen: " + text);
    StartApp.click(view, false);
    Host.idle(300);
    return this;
  }

  AppRun hold(String text) throws Exception { StartApp.click(find(text), true); Host.idle(300); return this; }

  /**
   * Throws a ClassCastException if the view that matches the hint is not an EditText.
   */
  AppRun type(String hint, String value) { ((EditText) find(hint)).setText(value); return this; }

  AppRun menu(String title) throws Exception {
    StartApp.menu(main, title);
    Host.idle(300);
    return this;
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  int pending(String code) {
    JSONArray queue = AppHealth.pending(app);
    // Returns the count of the first queued entry with this code, or 0 when no entry matches.
    for (int i = 0; i < queue.length(); i++) if (code.equals(queue.optJSONObject(i).optString("code"))) return queue.optJSONObject(i).optInt("count");
    return 0;
  }

  /**
   * Removes the entry from the shadow's queue of started activities, and returns null once the
   * queue is empty.
   */
  Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }
}
