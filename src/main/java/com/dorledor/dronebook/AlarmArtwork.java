/*
 * Chooses display artwork for a booking's drone from the app's JSON data. It finds the booking by
 * id and then the day whose date and start both match; if there are no days, the booking itself is
 * used. It then takes the day's droneId, falling back to the booking's, and looks up that drone;
 * with no booking given, the first drone is used. The result holds src, model, hint, name and
 * flight. src is taken in order from an embedded data image, a bundled cutout for four exact model
 * names, or a manifest photo, and is otherwise left empty.
 */
package com.dorledor.dronebook;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlarmArtwork {
    static JSONObject resolve(JSONObject data, String booking, String date,
            String time, JSONObject manifest) throws Exception {
        JSONArray drones = data.optJSONArray("drones");
        JSONObject drone = null;
        if (booking != null && !booking.isEmpty()) {
            JSONObject event = null;
            JSONArray bookings = data.optJSONArray("bookings");
            if (bookings != null) for (int i=0;i<bookings.length();i++) {
                if (booking.equals(bookings.getJSONObject(i).optString("id"))) {
                    event = bookings.getJSONObject(i); break;
                }
            }
            if (event != null) {
                JSONObject session = event;
                JSONArray days = event.optJSONArray("days");
                // When days exist, only a day matching both date and start counts; no match leaves
                // session null, so no drone is found.
                if (days != null && days.length() > 0) {
                    session = null;
                    for (int i=0;i<days.length();i++) {
                        JSONObject candidate = days.getJSONObject(i);
                        if (candidate.optString("date").equals(date) &&
                                candidate.optString("start").equals(time)) {
                            session = candidate; break;
                        }
                    }
                }
                // A day's droneId overrides the booking's; an empty id skips the drone lookup.
                String id = session == null ? "" :
                        session.optString("droneId", event.optString("droneId"));
                if (!id.isEmpty() && drones != null) for (int i=0;i<drones.length();i++) {
                    if (id.equals(drones.getJSONObject(i).optString("id"))) {
                        drone = drones.getJSONObject(i); break;
                    }
                }
            }
        } else if (drones != null && drones.length() > 0) {
            drone = drones.optJSONObject(0);
        }
        // Defaults returned when no drone is resolved: empty src, empty model and the "not
        // assigned" hint.
        JSONObject output = new JSONObject().put("src", "")
                .put("model", "").put("hint", "Drone not assigned").put("flight", false);
        if (drone == null) return output;
        String model = drone.optString("model"), name = drone.optString("name");
        output.put("model", model).put("name", name).put("hint", model);
        String photo = drone.optString("photo");
        // (?s) lets . span newlines inside the base64 body; only png, jpeg and webp data URIs are
        // used directly.
        if (photo.matches("(?s)^data:image/(png|jpeg|webp);base64,.*"))
            return output.put("src", photo);
        // Exact model strings map to bundled cutouts; a cutout also sets flight to true.
        String cutout = "DJI Mavic 3".equals(model) ? "mavic-3.png" :
                "DJI Mavic 3 Pro".equals(model) ? "mavic-3-pro.png" :
                "DJI Air 3S".equals(model) ? "air-3s.png" :
                "DJI Mini 5 Pro".equals(model) ? "mini-5-pro.png" : "";
        if (!cutout.isEmpty())
            return output.put("src", "alarm-drones/" + cutout).put("flight", true);
        JSONObject entry = manifest.optJSONObject(model);
        if (entry != null) {
            String file = entry.optString("file");
            // Only letters, digits, underscore, dot and dash are allowed, so a name containing '/'
            // such as "../x" is rejected before "photos/" is prefixed.
            if (file.matches("[a-zA-Z0-9_.-]+"))
                return output.put("src", "photos/" + file).put("hint", model +
                        ("series".equals(entry.optString("imageScope")) ?
                        " · Series reference photo" : ""));
        }
        // Fallback when the drone has no usable photo: empty src with a hint to add one.
        return output.put("hint", model + " · Add this model's photo in My Drones");
    }
}
