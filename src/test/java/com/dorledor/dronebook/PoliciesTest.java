/*
 * Plain JUnit checks of static policies and small state objects, with no Android runtime: update
 * download states and reminders, the permission order, alarm sessions and token refusals. Each
 * case passes literal numbers, so the expected result can be traced by hand. Token tests pair each
 * bad token with the exact exception message expected.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DownloadManager;

import com.dorledor.dronebook.licensing.LicenseVerifier;

import org.json.JSONObject;
import org.junit.Test;

/** Update download states and reminders, the permission order, alarm sessions and token checks. */
public class PoliciesTest {
  @Test
  public void downloadStateFollowsItsOrder() {
    // Equal first two arguments give "installed" even with a failed status; with 5 and 6 the
    // DownloadManager status decides, and a success with 100 bytes against 2048 gives
    // "incomplete".
    assertEquals("installed", UpdateDownloadPolicy.state(5, 5, 2048, true, 2048, DownloadManager.STATUS_FAILED));
    assertEquals("failed", UpdateDownloadPolicy.state(5, 6, 2048, true, 2048, DownloadManager.STATUS_FAILED));
    assertEquals("downloading", UpdateDownloadPolicy.state(5, 6, 2048, true, 2048, DownloadManager.STATUS_PENDING));
    assertEquals("ready", UpdateDownloadPolicy.state(5, 6, 2048, true, 2048, DownloadManager.STATUS_SUCCESSFUL));
    assertEquals("incomplete", UpdateDownloadPolicy.state(5, 6, 2048, true, 100, DownloadManager.STATUS_SUCCESSFUL));
    // A false fourth argument gives "missing" whatever the byte count and status.
    assertEquals("missing", UpdateDownloadPolicy.state(5, 6, 2048, false, 0, 0));
    // With a third argument of 6, the reminder is due exactly one DAY after 1000 and not one
    // millisecond sooner; with 7 instead of 6, it is due at once.
    assertTrue(UpdateReminderPolicy.due(5, 6, 6, 1000, 1000 + UpdateReminderPolicy.DAY));
    assertFalse(UpdateReminderPolicy.due(5, 6, 6, 1000, 999 + UpdateReminderPolicy.DAY));
    assertTrue(UpdateReminderPolicy.due(5, 7, 6, 1000, 1001));
  }

  @Test
  public void permissionsAreAskedLowestFirstAndOnce() {
    // The same flags give 6 at API level 34 and 0 at level 30.
    assertEquals(6, PermissionSetupPolicy.missing(34, true, false, false));
    assertEquals(0, PermissionSetupPolicy.missing(30, true, false, false));
    // With 6 missing and 2 already handled, 4 is next; when the handled value equals the missing
    // one, 0 means nothing is left.
    assertEquals(4, PermissionSetupPolicy.next(6, 2));
    assertEquals(0, PermissionSetupPolicy.next(6, 6));
  }

  @Test
  public void alarmSessionsEndOnceAndExpireAfterAMinute() {
    AlarmPlaybackState state = new AlarmPlaybackState();
    // A session begun at 10_000 expires exactly one minute later, at 70_000, and not at 69_999.
    state.begin("a", 10_000);
    assertFalse(state.expired("a", 69_999));
    assertTrue(state.expired("a", 70_000));
    // Stopping an unknown session id fails; stopping the current one succeeds once and clears it.
    assertFalse(state.stop("b"));
    assertTrue(state.stop("a"));
    assertFalse(state.current("a"));
  }

  @Test
  public void tokensOfTheWrongKindOrKeyAreRefused() throws Exception {
    // An EC P-256 public key in JWK form, stored under kid "k".
    JSONObject keys = new JSONObject("{\"k\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"kkH4qVrkvimzW1vxl4k1CQ6CYdUovwtMuc1FRN3D-ro\",\"y\":\"JkkoC3zNclVpYTo6seLH34JUUNEt7XfOIsyz9XaIPPY\"}}");
    // Each bad token is paired with the exception message that verify is expected to throw for it.
    String[][] cases = {
        {"eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCTElDRU5TRSIsImtpZCI6ImsifQ.e30.", "Bad encoding"},
        {"eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCVVBEQVRFIiwia2lkIjoiayJ9.e30.AA", "Bad algorithm"},
        {"eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCTElDRU5TRSIsImtpZCI6ImsifQ.e30.AA", "Bad pinned key"}};
    for (String[] c : cases) {
      // Adding the private "d" member to the key makes it unacceptable as the pinned key.
      if (c[1].equals("Bad pinned key")) keys.getJSONObject("k").put("d", "private");
      try { LicenseVerifier.verify(c[0], keys, "user-1", "a".repeat(64)); fail(c[1]); }
      catch (Exception refused) { assertEquals(c[1], refused.getMessage()); }
    }
    // The same token and key with an uppercase 64-character fourth argument fail as "Bad license",
    // so that check runs before the key check.
    try { LicenseVerifier.verify(cases[2][0], keys, "user-1", "A".repeat(64)); fail(); }
    catch (Exception refused) { assertEquals("Bad license", refused.getMessage()); }
    // verifyUpdate refuses the third case's token with its own message.
    try { LicenseVerifier.verifyUpdate("eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCTElDRU5TRSIsImtpZCI6ImsifQ.e30.AA", keys, "x"); fail(); }
    catch (Exception refused) { assertEquals("Bad update algorithm", refused.getMessage()); }
  }
}
