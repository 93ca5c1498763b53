/*
 * Pure bitmask logic for PermissionSetup: which reminder permissions are missing at a given SDK
 * level, and which one to request next.
 */
package com.dorledor.dronebook;

final class PermissionSetupPolicy {

    static int missing(
            int sdk,
            boolean notifications,
            boolean exactAlarm,
            boolean fullScreen) {

        return
                (notifications ? 0 : 1)
                        | (sdk >= 31 && !exactAlarm ? 2 : 0)
                        | (sdk >= 34 && !fullScreen ? 4 : 0);
    }

    static int next(
            int missing,
            int attempted) {

        // Lowest bit first: missing 5 with attempted 1 returns 4; 0 means nothing is left.
        for (int request = 1; request <= 4; request <<= 1) {

            if ((missing & request) != 0 && (attempted & request) == 0) {

                return request;
            }
        }

        return 0;
    }
}
