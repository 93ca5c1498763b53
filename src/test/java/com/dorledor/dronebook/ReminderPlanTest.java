/*
 * Pure checks of ReminderPlan. leadMinutes validates the chosen lead times, items builds reminders
 * from bookings and their days, and due and active decide the time window in which an item rings.
 * The Item objects are built by hand, with millisecond times, so each window edge can be hit
 * exactly.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that reminders rest on: allowed lead times, which bookings and days remind, when one is due. */
public class ReminderPlanTest {
  @Test
  public void leadMinutesAcceptsOnlyTheOfferedTimesOnceEach() throws Exception {
    // The repeated 60 is dropped and the result runs from the largest lead to the smallest.
    assertArrayEquals(new int[]{1440, 60, 0}, ReminderPlan.leadMinutes(new JSONArray("[0,1440,60,60]")));
    // Refused: an empty list, 15, a fraction, a string, and a seven-entry list that repeats 0.
    for (String bad : new String[]{"[]", "[15]", "[5.5]", "[\"5\"]", "[0,5,30,60,120,1440,0]"}) {
      try { ReminderPlan.leadMinutes(new JSONArray(bad)); fail(bad); } catch (IllegalArgumentException expected) { }
    }
  }

  @Test
  public void itemsSkipClosedBookingsAndUseMatchingDayFields() throws Exception {
    JSONObject data = new JSONObject("{\"operators\":[{\"id\":\"op\",\"name\":\"\",\"model\":\"Lead pilot\"}],\"drones\":[{\"id\":\"dr\",\"name\":\"Kestrel\"}],\"bookings\":["
        + "{\"id\":\"a\",\"customer\":\"A\",\"date\":\"2030-05-10\",\"start\":\"10:00\",\"status\":\"cancelled\"},"
        + "{\"id\":\"b\",\"customer\":\"B\",\"date\":\"2030-05-10\",\"start\":\"10:00\",\"status\":\"completed\"},"
        + "{\"id\":\"c\",\"customer\":\"C\",\"type\":\"other\",\"customType\":\"Temple\",\"operatorId\":\"op\",\"days\":["
        + "{\"date\":\"2030-05-11\",\"start\":\"09:00\",\"droneId\":\"dr\",\"venue\":\"Hill\"},{\"date\":\"2030-05-12\",\"start\":\"09:00\",\"completed\":true},"
        + "{\"date\":\"2030-02-30\",\"start\":\"09:00\"},{\"date\":\"2030-05-13\",\"start\":\"9:00\"}]},"
        + "{\"customer\":\"no id\",\"date\":\"2030-05-10\",\"start\":\"10:00\"}]}");
    // Only booking c's first day gives items: the cancelled, completed and id-less bookings are
    // skipped, as are a completed day, an impossible date and a start without two-digit hours.
    List<ReminderPlan.Item> items = ReminderPlan.items(data, new int[]{1440, 30});
    assertEquals(2, items.size());
    ReminderPlan.Item dayBefore = items.get(0);
    // Keys are id|date|start| plus a suffix: a lead of 1440 gives "24" and a lead of 30 gives
    // "m30".
    assertEquals("c|2030-05-11|09:00|24", dayBefore.key);
    assertEquals("c|2030-05-11|09:00|m30", items.get(1).key);
    // "other" shows customType; the operator's empty name falls back to its model; venue and drone
    // come from the day.
    assertEquals("Temple", dayBefore.type);
    assertEquals("Hill", dayBefore.venue);
    assertEquals("Lead pilot", dayBefore.operator);
    assertEquals("Kestrel", dayBefore.drone);
    // A 1440-minute lead puts the item 24 hours before the start.
    assertEquals(dayBefore.start - 24 * 3600_000L, dayBefore.at);
  }

  @Test
  public void dueWindowsDependOnLeadAndLateness() {
    ReminderPlan.Item item = new ReminderPlan.Item();
    item.start = 10 * 3600_000L;
    item.lead = 120;
    // The item starts at 10:00 in milliseconds and is due at 08:00, two hours earlier.
    item.at = item.start - 120 * 60_000L;
    // The due window runs from at through at plus 15 minutes, inclusive; one millisecond outside
    // either edge is not due.
    assertFalse(ReminderPlan.due(item, item.at - 1, false));
    assertTrue(ReminderPlan.due(item, item.at + 15 * 60_000L, false));
    assertFalse(ReminderPlan.due(item, item.at + 15 * 60_000L + 1, false));
    // With the third argument true, the window extends to at least an hour after at but ends
    // before the start itself.
    assertTrue(ReminderPlan.due(item, item.at + 60 * 60_000L, true));
    assertFalse(ReminderPlan.due(item, item.start, true));
    item.lead = 0;
    item.at = item.start;
    // A lead of 0 is still due 14 minutes after the start and is no longer active at 15.
    assertTrue(ReminderPlan.due(item, item.start + 14 * 60_000L, false));
    assertFalse(ReminderPlan.active(item, item.start + 15 * 60_000L));
  }
}
