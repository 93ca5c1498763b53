package com.dorledor.dronebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stops audio only when the posted notification is actually swiped away. */
public final class AlarmDismissReceiver extends BroadcastReceiver {
    /**
     * The session extra lets the service ignore swipes of an older alarm's notification.
     */
    @Override public void onReceive(Context context, Intent intent) {
        AlarmAlertService.dismissNotification(intent.getStringExtra("session"));
    }
}
