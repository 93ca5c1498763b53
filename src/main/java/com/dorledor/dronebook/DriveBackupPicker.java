/*
 * Shows a dialog listing this app's Drive backups, with a search box and a spinner that switches
 * between active files and Drive Trash. show builds the views and starts load, which fetches every
 * backup, trashed ones included, on a background thread and passes the result to filter on the UI
 * thread. Tapping an active row downloads and verifies it, then hands the text to the Selection
 * callback; tapping a trashed row restores it first. A long press trashes or restores a row. The
 * busy flag blocks new taps while a background job runs, and alive() discards results once the
 * dialog or activity is gone.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveBackupPicker {
    /**
     * Receives the verified backup text and its Drive file name on the UI thread, after the dialog
     * has been dismissed.
     */
    interface Selection {
        void selected(String json, String name);
    }

    final Activity activity;
    final Selection selection;
    AlertDialog dialog;
    EditText search;
    Spinner source;
    ListView list;
    TextView status;
    /**
     * Holds the full result of the last load, active and trashed together. filter derives the
     * shown rows from it.
     */
    JSONArray files = new JSONArray();
    /**
     * Holds the rows in display order, so a click position indexes straight into this list. filter
     * rebuilds it together with the adapter.
     */
    ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * Changed only on the UI thread: it is set when a job starts and cleared inside the
     * runOnUiThread callbacks.
     */
    boolean busy = false;

    DriveBackupPicker(Activity activity, Selection selection) {
        this.activity = activity;
        this.selection = selection;
    }

    void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px of padding.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(activity);
        status.setText("Loading all backups…");
        root.addView(status);
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Search name / date (dd.MM.yy)");
        root.addView(search);
        source = new Spinner(activity);
        source.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Available backups", "Drive Trash"}));
        root.addView(source);
        list = new ListView(activity);
        // -1 is MATCH_PARENT for the width. The list height is fixed at 280 dp.
        root.addView(list, new LinearLayout.LayoutParams(-1,
                (int) (280 * activity.getResources().getDisplayMetrics().density)));
        TextView hint = new TextView(activity);
        hint.setText("Tap to preview and choose bookings. Hold a row to move it to Trash or recover it. No automatic cleanup.");
        root.addView(hint);
        dialog = new AlertDialog.Builder(activity).setTitle("Google Drive backups").setView(root)
                .setNegativeButton("Close", null).create();
        // alive() depends on dialog.isShowing(), so the dialog is shown before any background work
        // can report back.
        dialog.show();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { filter(); }
            public void afterTextChanged(Editable s) { }
        });
        // The spinner reports its initial selection after layout, which runs filter before any
        // data arrives. With an empty list it shows zero matches.
        source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { filter(); }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (busy) return;
            JSONObject file = visible.get(position);
            // A trashed file has to be restored before it can be downloaded, so the tap offers
            // recovery followed by a preview.
            if (file.optBoolean("trashed")) recover(file, true);
            else download(file);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press so it does not also fire a click.
            if (busy) return true;
            JSONObject file = visible.get(position);
            if (file.optBoolean("trashed")) recover(file, false);
            else new AlertDialog.Builder(activity).setTitle("Move this backup to Trash?")
                    .setMessage(file.optString("name") + "\nPhone records will not change. "
                            + "Google Drive normally removes Trash after 30 days.")
                    .setPositiveButton("Move to Trash", (d, which) -> changeTrash(file, true, false))
                    .setNegativeButton("Cancel", null).show();
            return true;
        });
        load();
    }

    boolean alive() {
        // Results are applied only while the activity is running and this dialog is still open.
        // Otherwise they are dropped.
        return !activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing();
    }

    void load() {
        busy = true;
        new Thread(() -> {
            try {
                // Trashed files are fetched as well, so switching the spinner needs no new
                // request.
                JSONArray loaded = DriveBackup.files(DriveBackup.token(activity), true);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!alive()) return;
                    files = loaded;
                    filter();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (alive()) status.setText("Could not list backups. Check internet and connected Google account.");
                });
            }
        }, "Drive backup history").start();
    }

    void filter() {
        if (list == null) return;
        visible.clear();
        ArrayList<String> labels = new ArrayList<>();
        // The query is matched against the whole label (time, name and size), all lowercased, so a
        // dd.MM.yy fragment or part of a file name both match. An empty query matches every row.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        boolean wantTrash = source.getSelectedItemPosition() == 1;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            // Spinner position 1 shows only trashed files and position 0 only active ones.
            if (file == null || file.optBoolean("trashed") != wantTrash) continue;
            JSONObject props = file.optJSONObject("appProperties");
            long savedAt = props == null ? 0 : props.optLong("savedAt", 0);
            // A positive savedAt app property is shown in local time. Otherwise Drive's raw
            // createdTime string is shown.
            String when = savedAt > 0 ? new SimpleDateFormat("dd.MM.yy hh:mm a", Locale.getDefault())
                    .format(new Date(savedAt)) : file.optString("createdTime");
            String label = when + "\n" + file.optString("name") + "\n"
                    + String.format(Locale.getDefault(), "%.2f MB", file.optDouble("size", 0) / 1024d / 1024d);
            if (label.toLowerCase(Locale.ROOT).contains(query)) {
                visible.add(file);
                labels.add(label);
            }
        }
        // A fresh adapter is set on every filter run, so the labels and visible stay in step.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        // The count covers the filtered rows of the current view and is followed by the connected
        // account email.
        status.setText(labels.size() + " matching backups · "
                + DriveBackup.prefs(activity).getString("account", ""));
    }

    void recover(JSONObject file, boolean preview) {
        new AlertDialog.Builder(activity).setTitle("Recover backup from Drive Trash?")
                .setMessage(file.optString("name"))
                .setPositiveButton("Recover", (dialog, which) -> changeTrash(file, false, preview))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * thenPreview is true when a tapped trashed row is recovered, so the restored file is
     * downloaded next. Otherwise the list is reloaded to show the new trashed state.
     */
    void changeTrash(JSONObject file, boolean trashed, boolean thenPreview) {
        busy = true;
        status.setText("Updating backup…");
        new Thread(() -> {
            try {
                DriveBackup.setTrashed(activity, file.getString("id"), trashed);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!alive()) return;
                    if (thenPreview) download(file);
                    else load();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (alive()) status.setText("Could not change backup. Retry when online.");
                });
            }
        }, "Drive backup action").start();
    }

    void download(JSONObject file) {
        busy = true;
        status.setText("Downloading and verifying selected backup…");
        new Thread(() -> {
            try {
                // DriveBackup.download throws on any failed check, so the callback below runs only
                // with verified text.
                String backup = DriveBackup.download(activity, file.getString("id"));
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!alive()) return;
                    // Dismissing first makes alive() false, so no later callback updates the
                    // closed dialog.
                    dialog.dismiss();
                    selection.selected(backup, file.optString("name"));
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (alive()) status.setText("Could not verify backup. Phone records were not changed.");
                });
            }
        }, "Drive backup preview").start();
    }
}
