/*
 * Builds a support card for dialogs: a padded, tinted TextView with the administrator's contact
 * lines. Tapping it opens the phone dialer with the support number already filled in.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** The administrator's support card; a new view each call, as each dialog adds its own. */
final class AdministratorContact {
    static View card(Activity a) {
        TextView card = new TextView(a);
        int pad = UIOverlays.dp(a, 16);
        card.setPadding(pad, pad / 2, pad, pad / 2);
        card.setText("Administrator: Alex Morgan\nSupport: +91 00000 00000 (tap to call)");
        card.setTextColor(0xff1a3c70);
        card.setBackgroundColor(0xffe6effb);
        card.setOnClickListener(v -> {
            // If starting the dial activity throws, for example because nothing can handle
            // ACTION_DIAL, a long Toast shows the number instead.
            try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+910000000000"))); }
            catch (Exception e) { Toast.makeText(a, "Call +91 00000 00000", Toast.LENGTH_LONG).show(); }
        });
        return card;
    }
}
