/*
 * Shows a full-screen alarm for one booking, over the lock screen and with the screen turned on.
 * Each intent, whether it starts the activity or arrives later, goes to show(). show() rebuilds
 * the whole screen from the intent extras and from display fields that AlarmPresentation resolves
 * out of the saved data. Stop and Snooze send the current session back to AlarmAlertService and
 * close the screen. Open booking passes the booking id to MainActivity. The session field is the
 * only state shared between show() and action().
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONObject;

/** Full alarm screen over the lock screen: the booking on its type's tile, with Stop and Snooze. */
public final class AlarmActivity extends Activity {
    /**
     * Replaced by each show() from the intent's "session" extra, or "" when the extra is absent.
     * It is sent with every Stop or Snooze action.
     */
    String session = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        show(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() current. show() then replaces the whole content
        // view, so only the newest alarm stays on screen.
        setIntent(intent);
        show(intent);
    }

    /** An asset path or a png, jpeg or webp data URI; null when it cannot be read. */
    Bitmap image(String src) {
        try {
            // The MIME part is not checked; everything after the first comma is decoded as Base64.
            // With no comma, indexOf gives -1, so the whole string is decoded. A decoding failure
            // lands in the catch and returns null.
            if (src.startsWith("data:")) { byte[] b = Base64.decode(src.substring(src.indexOf(',') + 1), Base64.DEFAULT); return BitmapFactory.decodeByteArray(b, 0, b.length); }
            // optString gives "" for a missing photo key. That returns null here without opening
            // any asset.
            if (src.isEmpty()) return null;
            try (InputStream in = getAssets().open(src)) { return BitmapFactory.decodeStream(in); }
        } catch (Exception e) { return null; }
    }

    /**
     * White text with a dark shadow layer, so each line stays readable over the background tile.
     */
    TextView line(LinearLayout box, String text, int sp, boolean bold) {
        TextView t = UIOverlays.text(this, text, sp, 0xffffffff);
        t.setShadowLayer(6, 0, 2, 0xff000000);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        box.addView(t);
        return t;
    }

    void show(Intent intent) {
        // The extra is read twice: a missing session becomes "" rather than null, so action()
        // always has a string to send.
        session = intent.getStringExtra("session") == null ? "" : intent.getStringExtra("session");
        String booking = intent.getStringExtra("booking");
        // The language setting comes from the reminder preferences. "mr" switches the fixed labels
        // and buttons to Marathi; any other value keeps English.
        boolean mr = "mr".equals(BookingReminders.prefs(this).getString("language", "en"));
        JSONObject shown;
        // If resolving fails, shown is empty. Every optString below then yields "", and optInt
        // falls back to theme 14.
        try { shown = AlarmPresentation.resolve(MainActivity.data(this), booking, intent.getStringExtra("date"), intent.getStringExtra("time"), new JSONObject(), mr); }
        catch (Exception e) { shown = new JSONObject(); }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff142441);
        ImageView tile = new ImageView(this);
        tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same 3 x 5 cut as the alarm notification's picture.
        try (InputStream in = getAssets().open("alarm-event-backgrounds.png")) {
            Bitmap sheet = BitmapFactory.decodeStream(in);
            // The sheet is cut into 3 columns and 5 rows. For theme 7 the column is 7 % 3 = 1 and
            // the row is 7 / 3 = 2. The default 14 gives column 2, row 4, the bottom-right tile.
            // If createBitmap throws for a cut that does not fit the sheet, the catch leaves the
            // tile without an image.
            int theme = shown.optInt("themeIndex", 14), w = sheet.getWidth() / 3, h = sheet.getHeight() / 5;
            tile.setImageBitmap(Bitmap.createBitmap(sheet, theme % 3 * w, theme / 3 * h, w, h));
        } catch (Exception ignored) { }
        // -1 is MATCH_PARENT in both directions, so the tile fills the screen behind the text.
        root.addView(tile, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout box = MainActivity.column(this);
        line(box, intent.getStringExtra("title") == null ? "" : intent.getStringExtra("title"), 16, false);
        line(box, shown.optString("typeLabel"), 28, true);
        line(box, shown.optString("customer"), 22, true);
        line(box, shown.optString("number"), 16, false);
        line(box, shown.optString("dateLabel") + "  " + shown.optString("timeLabel"), 20, false);
        line(box, shown.optString("venue"), 18, false);
        Bitmap operator = image(shown.optString("operatorPhoto"));
        // The operator photo is full width and 64 dp tall, and is added only when it decoded. The
        // drone photo below uses 96 dp.
        if (operator != null) { ImageView v = new ImageView(this); v.setImageBitmap(operator); box.addView(v, new LinearLayout.LayoutParams(-1, UIOverlays.dp(this, 64))); }
        line(box, (mr ? "ऑपरेटर: " : "Operator: ") + shown.optString("operatorName"), 18, false);
        Bitmap drone = image(shown.optString("dronePhoto"));
        if (drone != null) { ImageView v = new ImageView(this); v.setImageBitmap(drone); box.addView(v, new LinearLayout.LayoutParams(-1, UIOverlays.dp(this, 96))); }
        line(box, (mr ? "ड्रोन: " : "Drone: ") + shown.optString("droneName"), 18, false);
        line(box, shown.optString("droneHint"), 14, false);
        Button stop = new Button(this); stop.setText(mr ? "थांबवा" : "Stop");
        // The service is told first, then the screen closes. Snooze does the same with its own
        // action.
        stop.setOnClickListener(v -> { action(AlarmAlertService.STOP); finish(); });
        Button snooze = new Button(this); snooze.setText(mr ? "५ मिनिटांनी" : "Snooze · 5 min");
        snooze.setOnClickListener(v -> { action(AlarmAlertService.SNOOZE); finish(); });
        Button open = new Button(this); open.setText(mr ? "बुकिंग पाहा" : "Open booking");
        open.setOnClickListener(v -> {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity through onNewIntent.
            // There, the reminderBooking extra opens the booking once the app is unlocked.
            startActivity(new Intent(this, MainActivity.class).putExtra("reminderBooking", booking).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        box.addView(stop); box.addView(snooze); box.addView(open);
        // -2 is WRAP_CONTENT, so the column is only as tall as its lines and sits centred over the
        // tile.
        root.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(root);
    }

    void action(String action) {
        // Sends the session stored by the last show(), so the action applies to the alarm
        // currently shown.
        startService(new Intent(this, AlarmAlertService.class).setAction(action).putExtra("session", session));
    }
}
