/*
 * Due only for a pending version newer than the installed one, and only when it differs from the
 * last reminded version, no reminder time is stored, or DAY (86,400,000 ms) has passed.
 */
package com.dorledor.dronebook;

final class UpdateReminderPolicy {
    static final long DAY = 24L * 60L * 60L * 1000L;
    static boolean due(long installed, long pending, long lastPending, long lastAt, long now) {
        return pending > installed && (pending != lastPending || lastAt <= 0L || now - lastAt >= DAY);
    }
}
