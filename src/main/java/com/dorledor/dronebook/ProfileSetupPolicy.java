/*
 * Decides whether a remote profile snapshot can be accepted as it is. That needs no explicit
 * reset, a valid phone number in the remote profile, the four required tables present, and every
 * other top-level value deep-equal to the local copy. The recursive same() compares JSON values by
 * structure.
 */
package com.dorledor.dronebook;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileSetupPolicy {

    /**
     * Keys treated as empty arrays when absent on either side; trash is listed here but is not a
     * required table, so the remote may lack it.
     */
    private static final Set<String> TABLES = new HashSet<>(
            Arrays.asList(
                    "bookings",
                    "operators",
                    "drones",
                    "payments",
                    "trash"));

    static boolean allowed(
            JSONObject local,
            JSONObject remote,
            boolean explicitReset)
            throws JSONException {

        if (explicitReset) return false;

        if (remote == null
                || remote.optJSONObject("profile") == null)
            return false;

        // The phone must normalize through RecordSafety.mobile; a number that doesn't normalize
        // rejects the snapshot.
        if (RecordSafety
                .mobile(remote
                        .getJSONObject("profile")
                        .optString("phone", ""))
                .isEmpty())
            return false;

        for (String table : new String[]{
                "bookings",
                "operators",
                "drones",
                "payments"
        }) {

            if (remote.optJSONArray(table) == null)
                return false;
        }

        // Union of both sides' keys, so a key present on only one side is compared against null
        // and fails unless it is a table.
        Set<String> keys =
                new HashSet<>();

        Iterator<String> i =
                remote.keys();

        while (i.hasNext()) {

            keys.add(i.next());
        }

        if (local != null) {

            i = local.keys();

            while (i.hasNext()) {

                keys.add(i.next());
            }
        }

        for (String key : keys) {

            // The profile is the only part allowed to differ.
            if ("profile".equals(key)) continue;

            Object a =
                    local == null ? null : local.opt(key);

            Object b =
                    remote.opt(key);

            if (TABLES.contains(key)) {

                // Example: a local copy without "trash" and a remote with an empty trash array
                // compare equal.
                if (a == null) a = new JSONArray();
                if (b == null) b = new JSONArray();
            }

            if (!same(a, b)) return false;
        }

        return true;
    }

    private static boolean same(
            Object a,
            Object b)
            throws JSONException {

        // Also covers null on both sides and JSONObject.NULL on both sides, since NULL is a single
        // shared instance.
        if (a == b) return true;

        // Absent or JSON null on one side only is a mismatch.
        if (a == null
                || b == null
                || a == JSONObject.NULL
                || b == JSONObject.NULL)
            return false;

        if (a instanceof JSONObject
                && b instanceof JSONObject) {

            JSONObject x =
                    (JSONObject) a;

            JSONObject y =
                    (JSONObject) b;

            // Equal sizes plus every key of x found in y with an equal value means the key sets
            // match; key order doesn't matter.
            if (x.length() != y.length()) {

                return false;
            }

            Iterator<String> i =
                    x.keys();

            while (i.hasNext()) {

                String key =
                        i.next();

                if (!y.has(key)
                        || !same(
                        x.get(key),
                        y.get(key))) {

                    return false;
                }
            }

            return true;
        }

        if (a instanceof JSONArray
                && b instanceof JSONArray) {

            JSONArray x =
                    (JSONArray) a;

            JSONArray y =
                    (JSONArray) b;

            // Arrays are order-sensitive.
            if (x.length() != y.length()) {

                return false;
            }

            for (int i = 0; i < x.length(); i++) {

                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }

            return true;
        }

        // Numbers compare by double value, so 1 and 1.0 match even when one is an Integer and the
        // other a Double.
        if (a instanceof Number
                && b instanceof Number) {

            return
                    Double.compare(
                            ((Number) a).doubleValue(),
                            ((Number) b).doubleValue())
                            == 0;
        }

        // Strings, booleans and mixed types fall back to equals, so the string "1" never equals
        // the number 1.
        return a.equals(b);
    }
}
