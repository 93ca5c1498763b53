/*
 * Input checks for records. mobile() normalizes a phone number to international form or returns
 * "". validateIds() walks a data snapshot and throws JSONException at the first identifier that is
 * missing, isn't a string, or uses characters outside the allowed set.
 */
package com.dorledor.dronebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordSafety {

    private RecordSafety() {}

    public static String mobile(String value) {
        // Null becomes ""; spaces, parentheses and hyphens are removed, and any other character
        // stays and fails the final check.
        String result = value == null ? "" : value.trim().replaceAll("[\\s()-]", "");
        // A bare 10-digit number starting with 6 to 9 is taken as Indian: "(98765) 43210" becomes
        // "+919876543210".
        if (result.matches("[6-9][0-9]{9}")) result = "+91" + result;
        // Accepts + followed by 8 to 15 digits, the first not 0; anything else yields "".
        return result.matches("\\+[1-9][0-9]{7,14}") ? result : "";
    }

    static boolean safe(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * An absent or JSON-null value passes unless required; a non-string value always throws.
     */
    static void id(JSONObject object, String key, boolean required)
            throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            if (required) throw new JSONException("Missing identifier");
            return;
        }
        Object raw = object.get(key);
        // An empty optional identifier is accepted.
        if (!(raw instanceof String)
                || ((!String.valueOf(raw).isEmpty() || required)
                && !safe((String) raw))) {
            throw new JSONException("Unsafe identifier");
        }
    }

    static void row(JSONObject row) throws JSONException {
        id(row, "id", true);
        for (String key : new String[]{"bookingId", "operatorId", "droneId"}) {
            id(row, key, false);
        }
        // days is optional, but each entry present must be an object, or getJSONObject throws.
        JSONArray days = row.optJSONArray("days");
        if (days == null) return;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            id(day, "operatorId", false);
            id(day, "droneId", false);
        }
    }

    public static void validateIds(JSONObject data) throws JSONException {
        for (String name : new String[]{"bookings", "operators", "drones", "payments"}) {
            // The four tables are required; getJSONArray throws if one is absent or isn't an
            // array.
            JSONArray rows = data.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) row(rows.getJSONObject(i));
        }
        JSONArray trash = data.optJSONArray("trash");
        // trash may be absent, but a present value that isn't an array is rejected rather than
        // ignored.
        if (data.has("trash") && trash == null) {
            throw new JSONException("Invalid trash");
        }
        if (trash == null) return;
        // Each trash record needs its own id, a booking object and a payments array, all checked
        // like live rows.
        for (int i = 0; i < trash.length(); i++) {
            JSONObject record = trash.getJSONObject(i);
            id(record, "id", true);
            row(record.getJSONObject("booking"));
            JSONArray payments = record.getJSONArray("payments");
            for (int o = 0; o < payments.length(); o++) {
                row(payments.getJSONObject(o));
            }
        }
    }
}
