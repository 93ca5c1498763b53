/*
 * Tracks which ring session is live. begin stores a token and a deadline of DURATION after the
 * start, and current, stop and expired each act only for that exact token. All methods synchronize
 * on the instance.
 */
package com.dorledor.dronebook;

import android.media.AudioManager;

final class AlarmPlaybackState {
    /**
     * Any audio mode above MODE_NORMAL counts, including ringtone, in-call and in-communication
     * modes.
     */
    static boolean callMode(int mode) { return mode > AudioManager.MODE_NORMAL; }

    private String token = "";
    private boolean active;
    private long deadline;

    synchronized void begin(String token, long elapsedMs) {
        this.token = token; active = true; deadline = elapsedMs + AlarmAlertService.DURATION;
    }

    synchronized boolean current(String otherToken) {
        return active && otherToken != null && otherToken.equals(token);
    }

    synchronized boolean stop(String otherToken) {
        if (!current(otherToken)) return false;
        active = false; return true;
    }

    synchronized boolean expired(String otherToken, long elapsedMs) {
        return current(otherToken) && elapsedMs >= deadline;
    }
}
