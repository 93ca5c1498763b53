/*
 * Checks AlarmPresentation.resolve and AlarmArtwork.resolve against fixed data with one operator,
 * three drones and one booking that spans two days. The first test resolves each day and checks
 * its labels and theme index, and which photo is used. The second covers an unknown day, an
 * unknown booking and an empty booking id. The third shows a drone without its own photo falling
 * back to a manifest entry, and the hint that appears when the manifest file name contains ../.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** What the alarm screen shows: the matching day, labels, operator and drone art, and the unavailable case. */
public class AlarmPresentationTest {
  /**
   * Each day can override the booking's defaults. The first day switches to drone d2, which has
   * its own photo. The second day sets type survey and has no end time, so it keeps the booking's
   * drone d1.
   */
  static final String DATA = "{\"operators\":[{\"id\":\"op\",\"name\":\"Neha\",\"photo\":\"data:image/png;base64,iVBO\"}],"
      + "\"drones\":[{\"id\":\"d1\",\"model\":\"DJI Air 3S\"},{\"id\":\"d2\",\"model\":\"Custom X\",\"photo\":\"data:image/webp;base64,UklG\"},{\"id\":\"d3\",\"model\":\"Autel\"}],"
      + "\"bookings\":[{\"id\":\"b\",\"customer\":\"Asha\",\"number\":\"DR-4\",\"type\":\"other\",\"customType\":\"Temple fest\",\"operatorId\":\"op\",\"droneId\":\"d1\",\"days\":["
      + "{\"date\":\"2030-05-11\",\"start\":\"14:05\",\"end\":\"15:00\",\"droneId\":\"d2\"},{\"date\":\"2030-05-12\",\"start\":\"08:00\",\"type\":\"survey\"}]}]}";

  @Test
  public void resolvesTheMatchingDayWithItsArtwork() throws Exception {
    JSONObject shown = AlarmPresentation.resolve(new JSONObject(DATA), "b", "2030-05-11", "14:05", new JSONObject(), false);
    assertEquals(14, shown.getInt("themeIndex"));
    assertEquals("Temple fest", shown.getString("typeLabel"));
    assertEquals("11.05.2030", shown.getString("dateLabel"));
    // The 24-hour values 14:05 and 15:00 come back in 12-hour form, joined by an en dash.
    assertEquals("2:05 PM – 3:00 PM", shown.getString("timeLabel"));
    assertEquals("Neha", shown.getString("operatorName"));
    assertEquals("data:image/png;base64,iVBO", shown.getString("operatorPhoto"));
    assertEquals("data:image/webp;base64,UklG", shown.getString("dronePhoto"));
    // The second day names no drone, so the booking's d1 is used, and because d1 has no photo the
    // bundled alarm-drones asset is shown.
    JSONObject survey = AlarmPresentation.resolve(new JSONObject(DATA), "b", "2030-05-12", "08:00", new JSONObject(), true);
    assertEquals(13, survey.getInt("themeIndex"));
    assertEquals("सर्व्हे शूट", survey.getString("typeLabel"));
    assertEquals("DJI Air 3S", survey.getString("droneName"));
    assertEquals("alarm-drones/air-3s.png", survey.getString("dronePhoto"));
  }

  @Test
  public void unmatchedDayOrBookingIsUnavailable() throws Exception {
    JSONObject noDay = AlarmPresentation.resolve(new JSONObject(DATA), "b", "2030-05-13", "08:00", new JSONObject(), false);
    assertTrue(noDay.getBoolean("unavailable"));
    assertEquals("Booking unavailable", noDay.getString("customer"));
    assertTrue(AlarmPresentation.resolve(new JSONObject(DATA), "gone", "", "", new JSONObject(), false).getBoolean("unavailable"));
    // An empty booking id is not treated as missing: it gives a sample view without the
    // unavailable flag that still carries a drone name.
    JSONObject sample = AlarmPresentation.resolve(new JSONObject(DATA), "", "", "", new JSONObject(), false);
    assertFalse(sample.has("unavailable"));
    assertEquals("DJI Air 3S", sample.getString("droneName"));
  }

  @Test
  public void artworkFallsBackToManifestThenAHint() throws Exception {
    JSONObject data = new JSONObject("{\"drones\":[{\"id\":\"d3\",\"model\":\"Autel\"}],\"bookings\":[{\"id\":\"b\",\"droneId\":\"d3\"}]}");
    JSONObject manifest = new JSONObject("{\"Autel\":{\"file\":\"autel.jpg\",\"imageScope\":\"series\"}}");
    // The booking's drone has no photo, so the manifest entry for its model supplies a path under
    // photos/.
    assertEquals("photos/autel.jpg", AlarmArtwork.resolve(data, "b", "", "", manifest).getString("src"));
    assertEquals("Autel · Series reference photo", AlarmArtwork.resolve(data, "b", "", "", manifest).getString("hint"));
    // With ../ in the file name the manifest file is not used, and the hint changes to ask for the
    // model's own photo.
    manifest.getJSONObject("Autel").put("file", "../autel.jpg");
    assertEquals("Autel · Add this model's photo in My Drones", AlarmArtwork.resolve(data, "b", "", "", manifest).getString("hint"));
  }
}
