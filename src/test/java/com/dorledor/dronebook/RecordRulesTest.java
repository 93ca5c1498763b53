/*
 * Checks the pure record rules used around saving and sharing. Ids are validated in every table
 * and in trash entries, mobile numbers are normalised, estimate and invoice numbers come from
 * booking numbers, and a backup's profile may be taken only from an otherwise equal backup.
 * Failures are expected as JSONException from validateIds.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Record rules behind every save, document numbers for WhatsApp, and when a backup's profile may be taken. */
public class RecordRulesTest {
  /**
   * The extra text is spliced in before the closing brace, so it must begin with a comma; an empty
   * string keeps just the four tables.
   */
  static JSONObject data(String extra) throws Exception {
    return new JSONObject("{\"bookings\":[{\"id\":\"bk-1\",\"operatorId\":\"\"}],\"operators\":[],\"drones\":[],\"payments\":[]" + extra + "}");
  }

  @Test
  public void validateIdsChecksEveryTableAndTrashRecord() throws Exception {
    // A valid trash entry has an id, a booking with the same id, and a payments array.
    RecordSafety.validateIds(data(",\"trash\":[{\"id\":\"bk-2\",\"booking\":{\"id\":\"bk-2\"},\"payments\":[{\"id\":\"p\",\"bookingId\":\"bk-2\"}]}]"));
    // Rejected: trash as an object, an entry without payments, and an id containing a path
    // segment.
    for (String bad : new String[]{",\"trash\":{}", ",\"trash\":[{\"id\":\"bk-2\",\"booking\":{\"id\":\"bk-2\"}}]", ",\"trash\":[{\"id\":\"../x\",\"booking\":{\"id\":\"a\"},\"payments\":[]}]"}) {
      try { RecordSafety.validateIds(data(bad)); fail(bad); } catch (JSONException expected) { }
    }
    // A numeric id and a space inside a nested day's droneId are both refused.
    try { RecordSafety.validateIds(new JSONObject("{\"bookings\":[{\"id\":7}],\"operators\":[],\"drones\":[],\"payments\":[]}")); fail(); } catch (JSONException expected) { }
    try { RecordSafety.validateIds(new JSONObject("{\"bookings\":[{\"id\":\"a\",\"days\":[{\"droneId\":\"a b\"}]}],\"operators\":[],\"drones\":[],\"payments\":[]}")); fail(); } catch (JSONException expected) { }
    // Spaces, parentheses and dashes are stripped and ten digits gain +91; "+0123456789" yields
    // the empty string.
    assertEquals("+919876543210", RecordSafety.mobile(" (98765) 43-210 "));
    assertEquals("", RecordSafety.mobile("+0123456789"));
  }

  @Test
  public void documentNumbersFollowTheBookingNumber() {
    // DR-5 becomes EST-5; in the longer number only the second BK becomes INV; X-9 is returned
    // unchanged.
    assertEquals("EST-5", DocumentNumbers.forKind("DR-5", true));
    assertEquals("A-BK-2024-INV-2024-17", DocumentNumbers.forKind("A-BK-2024-BK-2024-17", false));
    assertEquals("X-9", DocumentNumbers.forKind("X-9", true));
  }

  @Test
  public void profileIsTakenOnlyFromAnOtherwiseEqualBackup() throws Exception {
    JSONObject local = data("");
    JSONObject remote = data(",\"trash\":[]").put("profile", new JSONObject().put("phone", "9876543210"));
    // An empty trash array on one side and none on the other still count as equal, but a true
    // third argument refuses.
    assertTrue(ProfileSetupPolicy.allowed(local, remote, false));
    assertFalse(ProfileSetupPolicy.allowed(local, remote, true));
    // A two-digit profile phone is refused, and so is a single changed operatorId.
    assertFalse(ProfileSetupPolicy.allowed(local, data("").put("profile", new JSONObject().put("phone", "12")), false));
    remote.getJSONArray("bookings").getJSONObject(0).put("operatorId", "op-2");
    assertFalse(ProfileSetupPolicy.allowed(local, remote, false));
    // 1 and 1.0 compare as equal, and empty tables match absent ones.
    assertTrue(ProfileSetupPolicy.allowed(new JSONObject("{\"v\":1}"), new JSONObject("{\"v\":1.0,\"bookings\":[],\"operators\":[],\"drones\":[],\"payments\":[],\"profile\":{\"phone\":\"+14155550100\"}}"), false));
  }
}
