/*
 * Main screen and every editing dialog for the booking data. All records live in one JSON envelope
 * file (app, version, revision, data). load() reads it under dataLock. save() checks the license,
 * validates ids, writes a temp file, renames it over the state as the next revision, then copies
 * it to backups and redraws. The screens come in order: intro overlay, lock overlay, device
 * credential, then unlocked(), which resumes the helper objects and lists bookings. Most actions
 * return early until unlocked. Status screens keep their TextViews in fields that refresh methods
 * fill from any thread; the fields are set to null when the screen closes.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: intro, lock, then the bookings list. Every screen is built in code; every write
 * goes through save(), which keeps edits behind the license.
 */
public final class MainActivity extends Activity {
    /**
     * Held around every read of the state file in load() and uploadState(), and around save()'s
     * read, increment and rename. Two saves therefore cannot both take the same revision number.
     */
    static final Object dataLock = new Object();
    /**
     * Request codes for onActivityResult. LicenseAccount.REQUEST is tested first there, so a code
     * equal to it would be routed to the license instead.
     */
    static final int UNLOCK = 171, PICK_AUDIO = 173, PICK_FOLDER = 174, DRIVE_AUTH = 175;
    /**
     * The status spinner indexes this array. A booking whose status is not listed gets indexOf -1,
     * which spinner() clamps to "confirmed".
     */
    static final String[] STATUSES = {"confirmed", "completed", "cancelled"};
    /**
     * Each menu item's id is its index here. onOptionsItemSelected switches on those numbers, so
     * reordering this array means changing the switch too.
     */
    static final String[] MENU = {"Company profile", "Operators", "Drones", "Account & license", "Booking reminders",
            "App updates", "Report an issue / feedback", "Backups"};
    private FrameLayout root;
    private ListView list;
    private View lock;
    /**
     * unlocked becomes true once, in unlocked(), and never goes back. authBusy only adds a
     * "Signing in…" line to the status row.
     */
    private boolean unlocked, authBusy;
    private LicenseAccount license;
    private UpdateManager updates;
    private AppHealth health;
    private PermissionSetup permissions;
    /**
     * Bookings in the order they appear below the status row. List position p maps to shown.get(p
     * - 1).
     */
    private final List<JSONObject> shown = new ArrayList<>();
    /** Status lines of the App updates, Report and Backups screens while they are open. */
    private TextView updateText, healthText, backupText, reminderText;
    /**
     * Every reminder setting, and what BookingReminders stores off the main thread, shows once
     * written; the main screen is redrawn only for a new next reminder.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener remindersChanged = (prefs, key) -> { if ("next".equals(key)) refresh(); refreshReminderUi(); };

    /** Reads and writes the state file and copies each save to the backups. */
    static class AutoBackup {
        static String read(File file) throws Exception {
            try (InputStream in = new FileInputStream(file)) { return UpdateManager.read(in, Integer.MAX_VALUE); }
        }

        /**
         * The private copy, then the chosen folder, then Drive off the main thread; each failure
         * is kept in "dronebook-backups" for AppHealth.
         */
        static void copy(Context c, byte[] bytes, long revision) {
            // The "dronebook-backups" preferences hold the folder URI, the last local backup time
            // and the error text for each target. An empty error string means the last attempt
            // worked.
            SharedPreferences p = c.getSharedPreferences("dronebook-backups", 0);
            long now = System.currentTimeMillis();
            // The private copy is overwritten on every save. Success clears privateError.
            try (OutputStream out = new FileOutputStream(new File(c.getFilesDir(), "dronebook-backup.json"))) {
                out.write(bytes); p.edit().putString("privateError", "").apply();
            } catch (Exception e) { p.edit().putString("privateError", "Could not write the private backup copy.").apply(); }
            // localUri is stored when a folder is picked in onActivityResult. While it is empty,
            // the folder step is skipped.
            String tree = p.getString("localUri", "");
            if (!tree.isEmpty()) {
                try {
                    Uri folder = Uri.parse(tree);
                    // A new document is created for every save, named by DriveBackup.name from the
                    // time and revision, so the folder gathers one file per saved revision.
                    Uri file = DocumentsContract.createDocument(c.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(folder,
                            DocumentsContract.getTreeDocumentId(folder)), "application/json",
                            DriveBackup.name(now, revision));
                    // A null document is turned into an exception, so it sets localError like any
                    // other failure.
                    if (file == null) throw new IOException();
                    try (OutputStream out = c.getContentResolver().openOutputStream(file)) { out.write(bytes); }
                    // localTime moves only when the write succeeds. The Backups screen shows it as
                    // the last local backup.
                    p.edit().putLong("localTime", now).putString("localError", "").apply();
                } catch (Exception e) { p.edit().putString("localError", "Could not write to the chosen backup folder. Choose it again.").apply(); }
            }
            // The upload thread keeps the application context, not the activity, so it can outlive
            // the screen.
            Context app = c.getApplicationContext();
            new Thread(() -> DriveBackup.upload(app, bytes, revision, now), "Drive backup upload").start();
            // Reminders are recomputed after every save, so they follow added, edited or trashed
            // bookings.
            BookingReminders.sync(c);
        }
    }

    static File state(Context c) { return new File(c.getFilesDir(), "dronebook-state.json"); }

    /** The saved envelope, or an empty one when nothing is saved yet. */
    static JSONObject load(Context c) {
        synchronized (dataLock) {
            // A missing file and a file that fails to read or parse both fall through to a fresh
            // empty envelope. An unreadable file therefore looks like no data until the next save
            // replaces it.
            try { if (state(c).exists()) return new JSONObject(AutoBackup.read(state(c))); } catch (Exception ignored) { }
            try {
                JSONObject data = new JSONObject().put("profile", new JSONObject());
                for (String table : new String[]{"bookings", "operators", "drones", "payments", "trash"}) data.put(table, new JSONArray());
                // The starting revision is 0, so the first save writes revision 1.
                return new JSONObject().put("app", "DroneBook").put("version", 1).put("revision", 0).put("data", data);
            } catch (Exception impossible) { throw new IllegalStateException(impossible); }
        }
    }

    /**
     * Every call reads and parses the file again, so callers get their own object. They can edit
     * it and pass it to save().
     */
    static JSONObject data(Context c) { return load(c).optJSONObject("data"); }

    /** Writes data as the next revision; refused without a license or with an unsafe id. */
    boolean save(JSONObject data) {
        // The license check comes before anything touches the disk. A refused save leaves the file
        // and the backups unchanged.
        if (!license.canWrite()) {
            Toast.makeText(this, "License renewal required. Existing records stay available; new entries and edits need an active license.", Toast.LENGTH_LONG).show();
            return false;
        }
        byte[] bytes; long revision;
        try {
            // An id rejected by validateIds throws into the catch below. The user sees the "Could
            // not save" Toast and the state file is untouched.
            RecordSafety.validateIds(data);
            synchronized (dataLock) {
                JSONObject envelope = load(this);
                // The revision is taken from the envelope on disk, not from the caller's data. A
                // file at revision 7 is written back as 8.
                revision = envelope.optLong("revision") + 1;
                bytes = envelope.put("revision", revision).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
                File temp = new File(getFilesDir(), "dronebook-state.json.tmp");
                // The temp file is synced to storage before the rename, so the rename exposes
                // complete contents. If the rename fails, the IOException keeps the previous state
                // file in place.
                try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); out.getFD().sync(); }
                if (!temp.renameTo(state(this))) throw new IOException();
            }
        } catch (Exception e) {
            AppHealth.record(this, "ME-SAVE-FAILED");
            Toast.makeText(this, "Could not save. Your previous records are unchanged.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Backups and the redraw run only after a successful write, and outside dataLock.
        AutoBackup.copy(this, bytes, revision);
        refresh();
        return true;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        list = new ListView(this);
        root.addView(list, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Row 0 is the status row, and tapping it starts a new booking. Any other row edits the
        // booking at shown.get(position - 1).
        list.setOnItemClickListener((parent, view, position, id) -> editBooking(position == 0 ? null : shown.get(position - 1)));
        // A long press on the status row does nothing but still returns true, so the press is
        // consumed.
        list.setOnItemLongClickListener((parent, view, position, id) -> { if (position > 0) bookingActions(shown.get(position - 1)); return true; });
        license = new LicenseAccount(this);
        updates = new UpdateManager(this);
        health = new AppHealth(this);
        permissions = new PermissionSetup(this, this::licenseUnlocked, this::refreshReminderUi);
        BookingReminders.prefs(this).registerOnSharedPreferenceChangeListener(remindersChanged);
        // The lock overlay is added only after the intro finishes. It covers the list until
        // unlock() succeeds.
        UIOverlays.intro(this, root, () -> { lock = UIOverlays.lock(this, this::unlock); root.addView(lock, new FrameLayout.LayoutParams(-1, -1)); });
    }

    /** Asks for the device's screen lock where there is one; otherwise unlocks at once. */
    private void unlock() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The system credential screen is used only when the device has a secure lock. Otherwise
        // unlocked() runs straight away.
        Intent confirm = keyguard != null && keyguard.isDeviceSecure()
                ? keyguard.createConfirmDeviceCredentialIntent("Unlock My Exposing", "Your bookings and payments are protected.") : null;
        if (confirm != null) startActivityForResult(confirm, UNLOCK); else unlocked();
    }

    private void unlocked() {
        // The flag is set first so the menu, openReminder and editBooking pass their unlocked
        // checks.
        unlocked = true;
        if (lock != null) root.removeView(lock);
        invalidateOptionsMenu();
        resumeParts();
        refresh();
        // Handles the intent that started the activity, for example an alarm's Open booking, now
        // that bookings may be shown.
        openReminder(getIntent());
    }

    private void resumeParts() {
        license.resume(); updates.resume(); health.resume(); permissions.resume();
        // Reminders are synced only once a state file exists, so a fresh install does not schedule
        // from the empty default.
        if (state(this).exists()) BookingReminders.sync(this);
    }

    /**
     * The list is redrawn on every resume, even behind the lock overlay. Helper objects resume
     * here only after the first unlock; the first resume is done by unlocked().
     */
    @Override protected void onResume() { super.onResume(); if (unlocked) resumeParts(); refresh(); }

    /**
     * The health helper is paused before the activity's own onPause.
     */
    @Override protected void onPause() { health.pause(); super.onPause(); }

    @Override protected void onDestroy() { BookingReminders.prefs(this).unregisterOnSharedPreferenceChangeListener(remindersChanged); license.close(); updates.close(); health.close(); permissions.close(); super.onDestroy(); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Before unlock, the intent is only stored. unlocked() later reads it through getIntent().
        if (unlocked) openReminder(intent);
    }

    /** A reminderBooking extra or a dronebook://booking/<id> link opens that booking. */
    private void openReminder(Intent intent) {
        String id = intent.getStringExtra("reminderBooking");
        Uri link = intent.getData();
        if (id == null && link != null && "dronebook".equals(link.getScheme()) && "booking".equals(link.getHost())) id = link.getLastPathSegment();
        if (id == null) return;
        // Both sources are cleared so the same intent cannot open the booking again through a
        // later getIntent().
        intent.removeExtra("reminderBooking"); intent.setData(null);
        JSONObject booking = AlarmPresentation.row(data(this).optJSONArray("bookings"), id);
        if (booking != null) editBooking(booking);
        else Toast.makeText(this, "Booking unavailable", Toast.LENGTH_LONG).show();
    }

    @Override protected void onActivityResult(int request, int code, Intent result) {
        super.onActivityResult(request, code, result);
        // A cancelled UNLOCK leaves the lock overlay showing, and the user can try again.
        if (request == LicenseAccount.REQUEST) license.result(code, result);
        else if (request == UNLOCK && code == RESULT_OK) unlocked();
        else if (request == PICK_AUDIO && code == RESULT_OK && result != null) importAudio(result.getData());
        else if (request == PICK_FOLDER && code == RESULT_OK && result != null && result.getData() != null) {
            // The persistable grant lets the folder be written after a restart. If taking it
            // fails, the URI is still stored, and the next failed write sets localError.
            try { getContentResolver().takePersistableUriPermission(result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) { }
            getSharedPreferences("dronebook-backups", 0).edit().putString("localUri", result.getData().toString()).putString("localError", "").apply();
            refreshBackupUi();
        } else if (request == DRIVE_AUTH) {
            // This runs for every result code. Any failure to read or accept the authorization
            // shows the "not connected" Toast.
            try { acceptDrive(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result)); }
            catch (Exception e) { Toast.makeText(this, "Google Drive was not connected.", Toast.LENGTH_LONG).show(); }
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        permissions.result(request);
    }

    /**
     * Passed to PermissionSetup as a check on whether the screens are unlocked.
     */
    boolean licenseUnlocked() { return unlocked; }

    void licenseChanged() { refresh(); }

    /**
     * Stores the flag and redraws, so the status row shows or drops "Signing in…".
     */
    void licenseAuthBusy(boolean busy) { authBusy = busy; refresh(); }

    void refreshUpdateUi() {
        // runOnUiThread lets background threads call this. The null check makes it do nothing
        // while the App updates screen is closed.
        runOnUiThread(() -> { if (updateText != null) updateText.setText("Installed version: " + UpdateManager.version(this) + "\n" + lines(updates.status())
                + "pushEnabled: " + UpdateManager.prefs(this).getBoolean("pushEnabled", true) + "\npushStatus: " + UpdateManager.prefs(this).getString("pushStatus", "")
                + "\ntestPushStatus: " + UpdateManager.prefs(this).getString("testPushStatus", "")); });
    }

    void refreshHealthUi() {
        // health.status() is parsed as JSON. On a parse failure the old text stays.
        runOnUiThread(() -> { if (healthText != null) { try { healthText.setText(lines(new JSONObject(health.status()))); } catch (Exception ignored) { } } });
    }

    void refreshReminderUi() {
        runOnUiThread(() -> { if (reminderText != null) { try { reminderText.setText(lines(new JSONObject(BookingReminders.status(this)))); } catch (Exception ignored) { } } });
    }

    void refreshBackupUi() {
        runOnUiThread(() -> {
            if (backupText == null) return;
            SharedPreferences b = getSharedPreferences("dronebook-backups", 0);
            // Without a folder, only "not chosen" is shown. Otherwise the text adds the URI, the
            // last backup time (or "none" while localTime is 0) and the last error.
            String local = b.getString("localUri", "").isEmpty() ? "Local folder: not chosen" : "Local folder: " + b.getString("localUri", "")
                    + "\nLast local backup: " + (b.getLong("localTime", 0) > 0 ? new Date(b.getLong("localTime", 0)) : "none") + "\nLocal error: " + b.getString("localError", "");
            // If the Drive status cannot be read, only the local part is shown.
            try { backupText.setText(local + "\n\nGoogle Drive\n" + lines(DriveBackup.status(this))); } catch (Exception e) { backupText.setText(local); }
        });
    }

    /** One "key: value" line per entry of a status object. */
    static String lines(JSONObject status) {
        StringBuilder out = new StringBuilder();
        // Lines follow keys() order. For {"a":1,"b":"x"} the result is "a: 1\nb: x\n", with a
        // trailing newline after the last entry.
        for (Iterator<String> keys = status.keys(); keys.hasNext();) { String key = keys.next(); out.append(key).append(": ").append(status.opt(key)).append('\n'); }
        return out.toString();
    }

    /** The status row first, then one multi-line row per booking. */
    void refresh() {
        JSONObject status;
        // If the license status does not parse, the empty object makes the row show reason
        // "verification_required" and no end date.
        try { status = new JSONObject(license.status()); } catch (Exception e) { status = new JSONObject(); }
        long next = BookingReminders.prefs(this).getLong("next", 0);
        // termEnd is multiplied by 1000, so it is in seconds, while "next" above is already in
        // milliseconds.
        String first = "My Exposing · License: " + status.optString("reason", "verification_required")
                + (status.optLong("termEnd") > 0 ? " · valid until " + new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(status.optLong("termEnd") * 1000L)) : "")
                + "\nNext reminder: " + (next > 0 ? new SimpleDateFormat("dd.MM.yy hh:mm a", Locale.getDefault()).format(new Date(next)) : "none")
                + (authBusy ? "\nSigning in…" : "") + "\nTap here to add a booking";
        List<String> rows = new ArrayList<>();
        rows.add(first);
        // shown is rebuilt in step with rows, and null entries are skipped in both. That keeps the
        // position - 1 mapping of the click listeners correct.
        shown.clear();
        JSONArray bookings = data(this).optJSONArray("bookings");
        for (int i = 0; bookings != null && i < bookings.length(); i++) {
            JSONObject b = bookings.optJSONObject(i);
            if (b == null) continue;
            shown.add(b);
            rows.add(b.optString("customer") + " · " + b.optString("number") + "\n" + label(b) + "\n" + b.optString("date") + " · "
                    + b.optString("start") + " – " + b.optString("end") + "\n" + b.optString("venue") + "\n" + b.optString("status", "confirmed"));
        }
        // A new adapter is made on every refresh; there is no incremental update.
        list.setAdapter(new StyledListAdapter(this, this, android.R.layout.simple_list_item_1, rows.toArray(new String[0])));
    }

    static String label(JSONObject b) {
        // Only type "other" with non-empty customType shows the custom text. Every other booking
        // gets typeLabel of its type, with "event" when no type is set.
        return "other".equals(b.optString("type")) && !b.optString("customType").isEmpty() ? b.optString("customType") : BookingReminders.typeLabel(b.optString("type", "event"));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The index doubles as item id and order, matching the switch in onOptionsItemSelected.
        for (int i = 0; i < MENU.length; i++) menu.add(0, i, i, MENU[i]);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // While locked, menu picks are consumed and ignored.
        if (!unlocked) return true;
        switch (item.getItemId()) {
            case 0: profile(); break;
            case 1: rows("operators", "Operators", new String[]{"name"}); break;
            case 2: rows("drones", "Drones", new String[]{"name", "model"}); break;
            case 3: license.show(); break;
            case 4: reminders(); break;
            case 5: updatesScreen(); break;
            case 6: report(); break;
            case 7: backups(); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    static EditText field(Activity a, LinearLayout parent, String hint, String value) {
        EditText e = new EditText(a); e.setHint(hint); e.setText(value); e.setSingleLine(true); parent.addView(e); return e;
    }

    static LinearLayout column(Activity a) {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL);
        int pad = UIOverlays.dp(a, 16); l.setPadding(pad, pad, pad, pad); return l;
    }

    Button button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setOnClickListener(v -> action.run()); parent.addView(b); return b;
    }

    /** A dialog whose positive button runs save and closes only when it returns true. */
    AlertDialog form(String title, View content, BooleanSupplier save) {
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // The button's listener is replaced after show(). A false from save then keeps the dialog
        // open, where the builder's own handler would always dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (save.getAsBoolean()) dialog.dismiss(); }));
        dialog.show();
        return dialog;
    }

    AlertDialog screen(String title, View content, Runnable closed) {
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close", null).create();
        // Runs on every kind of dismissal. The status screens use it to set their TextView fields
        // back to null.
        dialog.setOnDismissListener(d -> closed.run());
        dialog.show();
        return dialog;
    }

    static Spinner spinner(Activity a, LinearLayout parent, String[] labels, int selected) {
        Spinner s = new Spinner(a); s.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        // A not-found index of -1 is clamped to the first entry.
        s.setSelection(Math.max(0, selected)); parent.addView(s); return s;
    }

    static boolean valid(String value, String pattern, String format) {
        // The pattern enforces the exact digit counts. The non-lenient parse then rejects values
        // that fit the pattern but cannot exist, such as "12:75" or a month 13.
        if (!value.matches(pattern)) return false;
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US); parser.setLenient(false);
        try { parser.parse(value); return true; } catch (Exception e) { return false; }
    }

    static int indexOf(JSONArray rows, String id) {
        // Returns the first row whose "id" equals id, or -1 when rows is null or nothing matches.
        for (int i = 0; rows != null && i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) return i;
        return -1;
    }

    /** Add (booking null) or edit a booking; an empty customer or a malformed date or time is refused. */
    void editBooking(JSONObject booking) {
        if (!unlocked) return;
        // Data is loaded fresh for this dialog. An existing booking is copied only when Save is
        // pressed, so cancelling changes nothing.
        JSONObject data = data(this), b = booking == null ? new JSONObject() : booking;
        LinearLayout form = column(this);
        EditText customer = field(this, form, "Customer", b.optString("customer"));
        EditText mobile = field(this, form, "Customer mobile", b.optString("mobile"));
        String[] types = new String[AlarmPresentation.TYPES.length];
        for (int i = 0; i < types.length; i++) types[i] = BookingReminders.typeLabel(AlarmPresentation.TYPES[i]);
        // New bookings default to "wedding". An unknown type gives -1, which selects the first
        // type.
        Spinner type = spinner(this, form, types, Arrays.asList(AlarmPresentation.TYPES).indexOf(b.optString("type", "wedding")));
        EditText custom = field(this, form, "Custom type (for Other)", b.optString("customType"));
        EditText date = field(this, form, "Date yyyy-MM-dd", b.optString("date"));
        EditText start = field(this, form, "Start HH:mm", b.optString("start"));
        EditText end = field(this, form, "End HH:mm", b.optString("end"));
        EditText venue = field(this, form, "Venue", b.optString("venue"));
        JSONArray operators = data.optJSONArray("operators"), drones = data.optJSONArray("drones");
        // Entry 0 is "No operator", so the list index is shifted by one. A missing or unknown
        // operatorId gives -1 + 1 = 0.
        Spinner operator = spinner(this, form, names(operators, "No operator"), indexOf(operators, b.optString("operatorId")) + 1);
        Spinner drone = spinner(this, form, names(drones, "No drone"), indexOf(drones, b.optString("droneId")) + 1);
        Spinner status = spinner(this, form, STATUSES, Arrays.asList(STATUSES).indexOf(b.optString("status", "confirmed")));
        form(booking == null ? "New booking" : "Booking " + b.optString("number"), form, () -> {
            String when = date.getText().toString().trim(), from = start.getText().toString().trim(), to = end.getText().toString().trim();
            if (customer.getText().toString().trim().isEmpty()) { Toast.makeText(this, "Enter the customer name", Toast.LENGTH_LONG).show(); return false; }
            // Date and start time are required; end time is checked only when filled in.
            if (!valid(when, "[0-9]{4}-[0-9]{2}-[0-9]{2}", "yyyy-MM-dd") || !valid(from, "[0-9]{2}:[0-9]{2}", "HH:mm") || (!to.isEmpty() && !valid(to, "[0-9]{2}:[0-9]{2}", "HH:mm"))) {
                Toast.makeText(this, "Use date yyyy-MM-dd and times HH:mm", Toast.LENGTH_LONG).show(); return false;
            }
            try {
                // A new booking gets a bk- UUID id and the next DR number. An edit starts from a
                // copy of the original, so keys this form does not show are kept.
                JSONObject next = booking == null ? new JSONObject().put("id", "bk-" + UUID.randomUUID()).put("number", nextNumber(data)) : new JSONObject(booking.toString());
                next.put("customer", customer.getText().toString().trim()).put("mobile", mobile.getText().toString().trim())
                        .put("type", AlarmPresentation.TYPES[type.getSelectedItemPosition()]).put("customType", custom.getText().toString().trim())
                        .put("date", when).put("start", from).put("end", to).put("venue", venue.getText().toString().trim())
                        .put("operatorId", operator.getSelectedItemPosition() == 0 ? "" : operators.getJSONObject(operator.getSelectedItemPosition() - 1).getString("id"))
                        .put("droneId", drone.getSelectedItemPosition() == 0 ? "" : drones.getJSONObject(drone.getSelectedItemPosition() - 1).getString("id"))
                        .put("status", STATUSES[status.getSelectedItemPosition()]);
                // Replaces the row with the same id, or appends it.
                put(data.getJSONArray("bookings"), next);
                // Returning save's result keeps the dialog open when the save is refused.
                return save(data);
            } catch (Exception e) { return false; }
        });
    }

    static String[] names(JSONArray rows, String none) {
        // One extra slot, because entry 0 is the "none" label. Null rows give just that label.
        String[] out = new String[(rows == null ? 0 : rows.length()) + 1];
        out[0] = none;
        // Each label comes from ReminderPlan.name for the row's id.
        for (int i = 1; i < out.length; i++) out[i] = ReminderPlan.name(rows, rows.optJSONObject(i - 1).optString("id"));
        return out;
    }

    /** DR-<n>, one above the highest DR number in use. */
    static String nextNumber(JSONObject data) {
        int max = 0;
        // Trash is scanned too, so a trashed booking's number is not reused. Trash entries keep
        // the booking under "booking".
        for (String table : new String[]{"bookings", "trash"}) {
            JSONArray rows = data.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                String number = row == null ? "" : row.has("booking") ? row.optJSONObject("booking").optString("number") : row.optString("number");
                // For DR-7 and DR-12 the result is DR-13, and "DR-0012" counts as 12. Numbers that
                // do not match, like "X-5", are ignored. At most nine digits always fits an int.
                if (number.matches("DR-[0-9]{1,9}")) max = Math.max(max, Integer.parseInt(number.substring(3)));
            }
        }
        return "DR-" + (max + 1);
    }

    void bookingActions(JSONObject booking) {
        if (!unlocked) return;
        new AlertDialog.Builder(this).setTitle(booking.optString("customer") + " · " + booking.optString("number"))
                .setItems(new String[]{"Send estimate on WhatsApp", "Send invoice on WhatsApp", "Move to Trash"}, (d, which) -> {
                    // Item 0 is the estimate and item 1 the invoice, both sent to the booking's
                    // mobile. Item 2 moves the booking to Trash.
                    if (which < 2) WhatsAppRouter.text(this, booking.optString("mobile"), document(booking, which == 0));
                    else trash(booking);
                }).setNegativeButton("Cancel", null).show();
    }

    String document(JSONObject b, boolean estimate) {
        JSONObject profile = data(this).optJSONObject("profile");
        // DocumentNumbers.forKind turns the booking number into the estimate or invoice number.
        // The company line is added only when the profile has a name.
        return (estimate ? "Estimate " : "Invoice ") + DocumentNumbers.forKind(b.optString("number"), estimate) + "\n"
                + b.optString("customer") + "\n" + label(b) + " · " + b.optString("date") + " " + b.optString("start") + " – " + b.optString("end")
                + "\n" + b.optString("venue") + (profile == null || profile.optString("name").isEmpty() ? "" : "\n" + profile.optString("name") + " " + profile.optString("phone"));
    }

    /** Moves a booking with its payments into trash as {id, booking, payments}. */
    void trash(JSONObject booking) {
        try {
            JSONObject data = data(this);
            String id = booking.getString("id");
            JSONArray bookings = new JSONArray(), payments = new JSONArray(), kept = new JSONArray();
            // The arrays are rebuilt by filtering rather than removed from in place. Every booking
            // with this id is dropped.
            for (int i = 0; i < data.getJSONArray("bookings").length(); i++) { JSONObject b = data.getJSONArray("bookings").getJSONObject(i); if (!id.equals(b.optString("id"))) bookings.put(b); }
            // Each payment goes to the trashed set when its bookingId matches, and to the kept set
            // otherwise.
            for (int i = 0; i < data.getJSONArray("payments").length(); i++) { JSONObject p = data.getJSONArray("payments").getJSONObject(i); (id.equals(p.optString("bookingId")) ? payments : kept).put(p); }
            if (!data.has("trash")) data.put("trash", new JSONArray());
            // The trash entry keeps the booking and its payments together, so the whole group can
            // be found again by id.
            data.getJSONArray("trash").put(new JSONObject().put("id", id).put("booking", booking).put("payments", payments));
            data.put("bookings", bookings).put("payments", kept);
            // The Toast shows only when save succeeds. A refused save leaves the booking and its
            // payments where they were on disk.
            if (save(data)) Toast.makeText(this, "Moved to Trash", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Could not move to Trash", Toast.LENGTH_LONG).show(); }
    }

    /** Operators (name) or drones (name, model): tap to edit, Add for a new one. */
    void rows(String table, String title, String[] fields) {
        JSONArray rows = data(this).optJSONArray(table);
        String[] labels = new String[rows == null ? 0 : rows.length()];
        // The two-field table (drones) also shows the model; operators show only their name.
        for (int i = 0; i < labels.length; i++) labels[i] = rows.optJSONObject(i).optString("name") + (fields.length > 1 ? " · " + rows.optJSONObject(i).optString("model") : "");
        // The labels come from the data read when the dialog opened. editRow loads fresh data
        // before saving.
        new AlertDialog.Builder(this).setTitle(title).setItems(labels, (d, which) -> editRow(table, rows.optJSONObject(which), fields))
                .setPositiveButton("Add", (d, w) -> editRow(table, null, fields)).setNegativeButton("Close", null).show();
    }

    void editRow(String table, JSONObject row, String[] fields) {
        LinearLayout form = column(this);
        EditText[] inputs = new EditText[fields.length];
        for (int i = 0; i < fields.length; i++) inputs[i] = field(this, form, fields[i].equals("name") ? "Name" : "Model", row == null ? "" : row.optString(fields[i]));
        form(row == null ? "Add" : "Edit", form, () -> {
            if (inputs[0].getText().toString().trim().isEmpty()) { Toast.makeText(this, "Enter a name", Toast.LENGTH_LONG).show(); return false; }
            try {
                // New ids use the table's first two letters: "op-" plus a UUID for operators,
                // "dr-" for drones.
                JSONObject data = data(this), next = row == null ? new JSONObject().put("id", table.substring(0, 2) + "-" + UUID.randomUUID()) : new JSONObject(row.toString());
                // Edits start from a copy of the row, so keys that are not form fields are kept.
                for (int i = 0; i < fields.length; i++) next.put(fields[i], inputs[i].getText().toString().trim());
                put(data.getJSONArray(table), next);
                return save(data);
            } catch (Exception e) { return false; }
        });
    }

    void profile() {
        JSONObject data = data(this), profile = data.optJSONObject("profile") == null ? new JSONObject() : data.optJSONObject("profile");
        LinearLayout form = column(this);
        EditText name = field(this, form, "Company name", profile.optString("name"));
        EditText phone = field(this, form, "Mobile number", profile.optString("phone"));
        TextView sync = new TextView(this); sync.setText(license.contactSyncStatus()); form.addView(sync);
        button(form, "WhatsApp for sharing", () -> WhatsAppRouter.settings(this));
        form("Company profile", form, () -> {
            // This runs before save(), so the mobile is queued with the raw text even if the save
            // is then refused.
            license.queueProfileMobile(phone.getText().toString());
            // The phone is normalised by RecordSafety.mobile. If that throws, false keeps the
            // dialog open.
            try { data.put("profile", profile.put("name", name.getText().toString().trim()).put("phone", RecordSafety.mobile(phone.getText().toString()))); }
            catch (Exception e) { return false; }
            return save(data);
        });
    }

    /** Booking reminders: on/off, times, language, sound, own audio, test alarm, permissions. */
    void reminders() {
        SharedPreferences p = BookingReminders.prefs(this);
        LinearLayout box = column(this);
        reminderText = new TextView(this); box.addView(reminderText);
        Switch on = new Switch(this); on.setText("Booking reminders on"); on.setChecked(p.getBoolean("enabled", true));
        // Each reminder setting is written at once and followed by a sync, so scheduled alarms
        // match it.
        on.setOnCheckedChangeListener((v, checked) -> { p.edit().putBoolean("enabled", checked).apply(); BookingReminders.sync(this); });
        box.addView(on);
        button(box, "Reminder times", this::leadTimes);
        button(box, "Language", () -> new AlertDialog.Builder(this).setTitle("Language").setSingleChoiceItems(new String[]{"English", "मराठी"},
                "mr".equals(p.getString("language", "en")) ? 1 : 0, (d, w) -> { p.edit().putString("language", w == 1 ? "mr" : "en").apply(); d.dismiss(); BookingReminders.sync(this); }).show());
        button(box, "Alarm sound", () -> {
            String[] sounds = {"blue_pulse", "soft_bell", "clear_chime", "strong_alert", "custom"};
            String[] labels = {"Blue pulse", "Soft bell", "Clear chime", "Strong alert", "My audio: " + p.getString("customName", "none")};
            // The current sound's index ticks its item. An unknown value gives -1, and no item is
            // ticked.
            new AlertDialog.Builder(this).setTitle("Alarm sound").setSingleChoiceItems(labels, Arrays.asList(sounds).indexOf(AlarmSound.selected(this)), (d, w) -> {
                // "custom" is stored only once an audio file has been imported. The dialog closes
                // either way.
                if (w == 4 && !AlarmSound.available(this)) Toast.makeText(this, "Choose my audio first", Toast.LENGTH_LONG).show();
                else { p.edit().putString("sound", sounds[w]).apply(); BookingReminders.sync(this); }
                d.dismiss();
            }).show();
        });
        button(box, "Choose my audio", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK_AUDIO));
        button(box, "Test alarm", () -> { BookingReminders.test(this); Toast.makeText(this, "Test alarm in 10 seconds", Toast.LENGTH_SHORT).show(); });
        button(box, "Set up permissions", permissions::start);
        refreshReminderUi();
        // Closing the screen sets reminderText to null, so later preference changes stop writing
        // to it.
        screen("Booking reminders", box, () -> reminderText = null);
    }

    /** Stored only after ReminderPlan.leadMinutes accepts the choice. */
    void leadTimes() {
        // Minutes before the start, in step with labels; 1440 is one day.
        int[] values = {0, 5, 30, 60, 120, 1440};
        String[] labels = {"At start", "5 minutes before", "30 minutes before", "1 hour before", "2 hours before", "1 day before"};
        boolean[] checked = new boolean[values.length];
        // Stored leads that are not in values stay unticked.
        for (int lead : BookingReminders.selectedLeads(this)) for (int i = 0; i < values.length; i++) if (values[i] == lead) checked[i] = true;
        new AlertDialog.Builder(this).setTitle("Reminder times").setMultiChoiceItems(labels, checked, (d, w, c) -> checked[w] = c)
                .setPositiveButton("Save", (d, w) -> {
                    JSONArray chosen = new JSONArray();
                    for (int i = 0; i < values.length; i++) if (checked[i]) chosen.put(values[i]);
                    try {
                        Set<String> leads = new HashSet<>();
                        // If leadMinutes throws, its message is shown and the stored set stays as
                        // it was.
                        for (int lead : ReminderPlan.leadMinutes(chosen)) leads.add(Integer.toString(lead));
                        // Stored as a set of strings, for example {"0", "30"}.
                        BookingReminders.prefs(this).edit().putStringSet("leadMinutes", leads).apply();
                        BookingReminders.sync(this);
                    } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                }).setNegativeButton("Cancel", null).show();
    }

    void importAudio(Uri uri) {
        Context app = getApplicationContext();
        // The file is copied off the main thread. On failure the message is also stored as
        // soundError, which the reminder status can show.
        new Thread(() -> {
            String message;
            try { message = "Alarm sound: " + AlarmSound.importFile(app, uri); }
            catch (Exception e) { message = e.getMessage() == null ? "Could not import the audio file" : e.getMessage(); BookingReminders.prefs(app).edit().putString("soundError", message).apply(); }
            String shownMessage = message;
            // The Toast and the sync run back on the UI thread. Sync runs after success and
            // failure alike.
            runOnUiThread(() -> { Toast.makeText(this, shownMessage, Toast.LENGTH_LONG).show(); BookingReminders.sync(this); });
        }, "Import alarm audio").start();
    }

    void updatesScreen() {
        LinearLayout box = column(this);
        updateText = new TextView(this); box.addView(updateText);
        button(box, "Check now", () -> updates.check(true));
        button(box, "Download", updates::downloadLatest);
        button(box, "Install", updates::installDownloaded);
        Switch push = new Switch(this); push.setText("Push notifications"); push.setChecked(UpdateManager.prefs(this).getBoolean("pushEnabled", true));
        push.setOnCheckedChangeListener((v, checked) -> {
            // Turning push off records "Off" as its status; turning it on clears the status.
            UpdateManager.prefs(this).edit().putBoolean("pushEnabled", checked).putString("pushStatus", checked ? "" : "Off").apply();
            String firebase = UpdateManager.prefs(this).getString("firebase", "");
            // Push is set up again only when stored config exists. A config that fails to parse is
            // ignored.
            if (checked && !firebase.isEmpty()) { try { DroneBookApplication.initializePush(this, new JSONObject(firebase)); } catch (Exception ignored) { } }
            refreshUpdateUi();
        });
        box.addView(push);
        refreshUpdateUi();
        screen("App updates", box, () -> updateText = null);
    }

    void report() {
        JSONObject draft;
        try { draft = new JSONObject(health.status()); } catch (Exception e) { draft = new JSONObject(); }
        LinearLayout box = column(this);
        // A saved draft restores its kind, text and diagnostics choice.
        Spinner kind = spinner(this, box, new String[]{"issue", "feedback"}, "feedback".equals(draft.optString("draftKind")) ? 1 : 0);
        EditText message = new EditText(this); message.setHint("Describe your problem or feedback"); message.setMinLines(3);
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); message.setText(draft.optString("draftMessage")); box.addView(message);
        CheckBox details = new CheckBox(this); details.setText("Include diagnostics"); details.setChecked(draft.optBoolean("draftDetails")); box.addView(details);
        healthText = new TextView(this); box.addView(healthText);
        button(box, "Send", () -> health.feedback((String) kind.getSelectedItem(), message.getText().toString(), details.isChecked()));
        button(box, "Retry", health::retry);
        button(box, "Discard", health::discard);
        button(box, "Review error codes", health::show);
        refreshHealthUi();
        screen("Report an issue / feedback", box, () -> {
            healthText = null;
            // On close, a non-blank message is kept as a draft for next time.
            if (!message.getText().toString().trim().isEmpty()) health.saveDraft((String) kind.getSelectedItem(), message.getText().toString(), details.isChecked());
        });
    }

    /** Local folder, Google Drive connection, auto-upload and backup history. */
    void backups() {
        LinearLayout box = column(this);
        backupText = new TextView(this); box.addView(backupText);
        button(box, "Choose folder", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK_FOLDER));
        // Authorization runs on a background thread. If the user must consent, the consent screen
        // opens on the UI thread and its result returns through DRIVE_AUTH. Otherwise the result
        // is accepted directly.
        button(box, "Connect Google Drive", () -> new Thread(() -> {
            try {
                AuthorizationResult result = DriveBackup.authorize(this);
                if (result.hasResolution()) runOnUiThread(() -> {
                    try { startIntentSenderForResult(result.getPendingIntent().getIntentSender(), DRIVE_AUTH, null, 0, 0, 0); }
                    catch (Exception e) { Toast.makeText(this, "Google Drive consent could not open.", Toast.LENGTH_LONG).show(); }
                });
                else acceptDrive(result);
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Google Drive could not connect. Check internet and retry.", Toast.LENGTH_LONG).show()); }
        }, "Connect Google Drive").start());
        Switch upload = new Switch(this); upload.setText("Auto-upload to Google Drive"); upload.setChecked(DriveBackup.prefs(this).getBoolean("uploadEnabled", false));
        upload.setOnCheckedChangeListener((v, checked) -> {
            DriveBackup.prefs(this).edit().putBoolean("uploadEnabled", checked).apply();
            // Turning auto-upload on uploads the current state at once; turning it off only
            // refreshes the text.
            if (checked) uploadState(); else refreshBackupUi();
        });
        box.addView(upload);
        button(box, "Backup history", () -> new DriveBackupPicker(this, this::restore).show());
        refreshBackupUi();
        screen("Backups", box, () -> backupText = null);
    }

    void acceptDrive(AuthorizationResult result) {
        new Thread(() -> {
            // Once accepted, the current state is uploaded. The status text refreshes whether or
            // not this worked.
            try { DriveBackup.accept(this, result); uploadState(); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Google Drive was not connected.", Toast.LENGTH_LONG).show()); }
            refreshBackupUi();
        }, "Accept Google Drive").start();
    }

    /** Hands the saved state file to DriveBackup.upload off the main thread. */
    void uploadState() {
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                String json;
                // Only the file read is under dataLock. The upload itself runs outside the lock.
                synchronized (dataLock) { json = AutoBackup.read(state(app)); }
                // The revision comes from the envelope read from the file. Any failure here is
                // ignored and only the status text is refreshed.
                DriveBackup.upload(app, json.getBytes(StandardCharsets.UTF_8), new JSONObject(json).getLong("revision"), System.currentTimeMillis());
            } catch (Exception ignored) { }
            refreshBackupUi();
        }, "Drive backup upload").start();
    }

    /**
     * Lists the backup's bookings; the chosen ones, with their payments, operators and drones,
     * are merged into the current data and saved like any edit.
     */
    void restore(String json, String name) {
        try {
            // A backup without a "data" object fails here and shows the "Could not read" Toast.
            JSONObject backup = new JSONObject(json).getJSONObject("data");
            JSONArray bookings = backup.optJSONArray("bookings") == null ? new JSONArray() : backup.getJSONArray("bookings");
            String[] labels = new String[bookings.length()];
            boolean[] chosen = new boolean[labels.length];
            for (int i = 0; i < labels.length; i++) labels[i] = bookings.getJSONObject(i).optString("customer") + " · " + bookings.getJSONObject(i).optString("number") + " · " + bookings.getJSONObject(i).optString("date");
            new AlertDialog.Builder(this).setTitle(name).setMultiChoiceItems(labels, chosen, (d, w, c) -> chosen[w] = c)
                    .setPositiveButton("Restore chosen", (d, w) -> {
                        try {
                            // The untouched copy is kept so ProfileSetupPolicy can compare the
                            // phone's original profile with the backup.
                            JSONObject data = data(this), local = new JSONObject(data.toString());
                            for (int i = 0; i < labels.length; i++) if (chosen[i]) merge(data, backup, bookings.getJSONObject(i));
                            // The backup's profile replaces the phone's only when both the license
                            // and the policy allow it.
                            if (license.canSetupProfile() && ProfileSetupPolicy.allowed(local, backup, false)) data.put("profile", backup.getJSONObject("profile"));
                            // All chosen bookings go in one save, so either all of them are
                            // written or none are.
                            if (save(data)) Toast.makeText(this, "Restored chosen bookings", Toast.LENGTH_LONG).show();
                        } catch (Exception e) { Toast.makeText(this, "Could not restore. Phone records were not changed.", Toast.LENGTH_LONG).show(); }
                    }).setNegativeButton("Cancel", null).show();
        } catch (Exception e) { Toast.makeText(this, "Could not read this backup. Phone records were not changed.", Toast.LENGTH_LONG).show(); }
    }

    static void put(JSONArray rows, JSONObject row) throws Exception {
        int at = indexOf(rows, row.getString("id"));
        // Same id: replaced in place, keeping its position. New id: appended at the end.
        if (at < 0) rows.put(row); else rows.put(at, row);
    }

    static void merge(JSONObject data, JSONObject backup, JSONObject booking) throws Exception {
        // The backup's booking overwrites any local booking with the same id.
        put(data.getJSONArray("bookings"), booking);
        JSONArray payments = backup.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++)
            if (booking.getString("id").equals(payments.getJSONObject(i).optString("bookingId"))) put(data.getJSONArray("payments"), payments.getJSONObject(i));
        Set<String> operators = new HashSet<>(), drones = new HashSet<>();
        // Operator and drone ids are collected from the booking and from each entry in its "days"
        // array.
        operators.add(booking.optString("operatorId")); drones.add(booking.optString("droneId"));
        JSONArray days = booking.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++) { operators.add(days.getJSONObject(i).optString("operatorId")); drones.add(days.getJSONObject(i).optString("droneId")); }
        for (String table : new String[]{"operators", "drones"}) {
            JSONArray rows = backup.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++)
                if ((table.equals("operators") ? operators : drones).contains(rows.getJSONObject(i).optString("id")) && indexOf(data.getJSONArray(table), rows.getJSONObject(i).optString("id")) < 0)
                    data.getJSONArray(table).put(rows.getJSONObject(i));
        }
    }
}
