/*
 * Maps installed and target version codes, the download manager status and the downloaded file's
 * presence and size to one status string, checked in a fixed order.
 */
package com.dorledor.dronebook;

import android.app.DownloadManager;

final class UpdateDownloadPolicy {
    static String state(long installedVersion, long targetVersion, long expectedBytes,
                        boolean fileExists, long fileBytes, int downloadStatus) {
        if (targetVersion <= installedVersion) return "installed";
        if (downloadStatus == DownloadManager.STATUS_FAILED) return "failed";
        if (downloadStatus == DownloadManager.STATUS_RUNNING ||
                downloadStatus == DownloadManager.STATUS_PENDING) return "downloading";
        if (downloadStatus == DownloadManager.STATUS_PAUSED) return "paused";
        // Needs a positive expected size matched exactly; an expected size of 0 never reads as
        // ready.
        if (fileExists && expectedBytes > 0L && fileBytes == expectedBytes) return "ready";
        // An absent file with a successful status gives incomplete.
        if (!fileExists && downloadStatus != DownloadManager.STATUS_SUCCESSFUL) return "missing";
        return "incomplete";
    }
}
