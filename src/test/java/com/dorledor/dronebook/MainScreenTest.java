/*
 * Exercises the main activity in Robolectric, starting from state that AppRun saves before launch.
 * It covers the status row followed by one row per booking, and a booking deep link. It shows that
 * form checks run before the licence check, which refuses every write. Registration is tried
 * against a licence server that can't be reached, and estimates and invoices are sent to the
 * chosen WhatsApp app. The state file's bytes are compared before and after each refused write to
 * prove that nothing was written.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.dorledor.dronebook.stubs.Host;
import com.dorledor.dronebook.stubs.ShadowIdentity;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Start, registration against the refusing licence server, records, WhatsApp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdentity.class)
public class MainScreenTest {
  @Test
  public void startShowsStatusThenOneRowPerBooking() throws Exception {
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000), AppRun.booking("bk-2", "DR-2", "Rahul", 4000));
    // The activity is built by hand instead of through launch(), so the locked state can be
    // checked before the unlock row is tapped.
    run.controller = Robolectric.buildActivity(MainActivity.class).setup();
    run.main = run.controller.get();
    assertFalse(run.main.licenseUnlocked());
    Host.idle(3300);
    run.tap("Unlock My Exposing");
    assertTrue(run.main.licenseUnlocked());
    ListView list = run.list();
    // Three rows: the licence status row first, then one row for each of the two saved bookings.
    assertEquals(3, list.getAdapter().getCount());
    assertTrue(String.valueOf(list.getAdapter().getItem(0)).startsWith("My Exposing · License: registration_required"));
    assertTrue(String.valueOf(list.getAdapter().getItem(1)).startsWith("Asha Patil · DR-1\nWedding\n"));
    assertTrue(String.valueOf(list.getAdapter().getItem(2)).contains("Shivaji Park\nconfirmed"));
    run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dronebook://booking/bk-2")));
    assertNotNull(run.find("Booking DR-2"));
  }

  @Test
  public void writesAreRefusedWithoutLicenseAndFormChecksComeFirst() throws Exception {
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000)).launch();
    byte[] before = Files.readAllBytes(run.state().toPath());
    // Each save fails at the first failing check: an empty customer, then an hour of 25, and only
    // a valid form reaches the licence refusal.
    run.tap("Asha Patil").type("Customer", "").tap("Save");
    assertEquals("Enter the customer name", AppRun.toast());
    run.type("Customer", "Asha P").type("Start HH:mm", "25:00").tap("Save");
    assertEquals("Use date yyyy-MM-dd and times HH:mm", AppRun.toast());
    run.type("Start HH:mm", "09:30").tap("Save");
    assertTrue(AppRun.toast().startsWith("License renewal required."));
    // After the refusal the booking screen stays open, so the typed edits are not lost.
    assertNotNull(run.find("Booking DR-1"));
    // Calling trash directly skips the UI and is still refused by the same licence check.
    run.main.trash(new JSONObject().put("id", "bk-1"));
    assertTrue(AppRun.toast().startsWith("License renewal required."));
    assertTrue(Arrays.equals(before, Files.readAllBytes(run.state().toPath())));
  }

  @Test
  public void registrationNeedsMobileThenReportsTheRefusingServer() throws Exception {
    AppRun run = new AppRun().launch();
    assertNotNull(run.find("Welcome to My Exposing"));
    run.tap("Continue with Google");
    // An empty mobile number is flagged on the field itself, and no request is sent.
    assertEquals("Enter a valid mobile number", String.valueOf(((EditText) run.find("10 Indian digits or +country code")).getError()));
    // Spaces are dropped and a ten-digit number gains +91, so "98765 43210" is stored as
    // +919876543210.
    run.type("10 Indian digits or +country code", "98765 43210").tap("Continue with Google");
    Host.idle(1000);
    assertEquals("Could not reach the license server. Your existing records are safe.", AppRun.toast());
    // The unreachable server leaves exactly one ME-LICENSE-NETWORK issue pending.
    assertEquals(1, run.pending("ME-LICENSE-NETWORK"));
    assertEquals("+919876543210", run.app.getSharedPreferences("dronebook-contact", 0).getString("profileMobile", ""));
    assertNotNull(run.find("Administrator: Alex Morgan"));
    // save returns false instead of writing while no licence is held.
    assertFalse(run.main.save(MainActivity.data(run.app)));
    // After four seconds of idle time the app offers to send the recorded issue report.
    Host.idle(4000);
    assertNotNull(run.find("Send issue report?"));
  }

  @Test
  public void estimateAndInvoiceGoToTheChosenWhatsApp() throws Exception {
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-7", "Asha Patil", 3000)).launch();
    // No WhatsApp package is chosen yet, so the send is refused with a hint.
    run.hold("Asha Patil").tap("Send estimate on WhatsApp");
    assertTrue(AppRun.toast().contains("select WhatsApp Regular or Business first"));
    // Installing the business package in the shadow package manager lets it be chosen as the
    // sharing app.
    PackageInfo business = new PackageInfo();
    business.packageName = "com.whatsapp.w4b";
    Shadows.shadowOf(run.app.getPackageManager()).installPackage(business);
    run.menu("Company profile").tap("WhatsApp for sharing").tap("WhatsApp Business").tap("Cancel");
    // This consumes the activity started while choosing, so the next nextStarted() returns the
    // invoice intent.
    run.nextStarted();
    run.hold("Asha Patil").tap("Send invoice on WhatsApp");
    Intent sent = run.nextStarted();
    assertEquals("com.whatsapp.w4b", sent.getPackage());
    // The URI path holds the number without its plus sign, and booking DR-7 gives invoice number
    // INV-7.
    assertEquals("919876543210", sent.getData().getPath().substring(1));
    assertTrue(sent.getData().getQueryParameter("text").startsWith("Invoice INV-7\nAsha Patil\nWedding · "));
  }
}
