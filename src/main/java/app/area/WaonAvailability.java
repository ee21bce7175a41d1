/*
 * Reports whether the card can be used and how much is available, from shared fields of AppState.
 * checkWaonStatus opens AppState, reads the status, then requires an active registration and no
 * blocking flag; every path, including exceptions, closes AppState in finally. getAvailableAmount
 * reads state that is already loaded and does no open or close of its own.
 */
package app.area;

import android.content.Context;

public class WaonAvailability {
    /**
     * Each of the four flags blocks when it starts with "1"; null or any other value lets it pass.
     */
    private boolean hasNoBlockingFlag() {
        if (AppState.blockFlag1 != null && AppState.blockFlag1.startsWith("1")) {
            return false;
        }
        if (AppState.blockFlag2 != null && AppState.blockFlag2.startsWith("1")) {
            return false;
        }
        if (AppState.blockFlag3 != null && AppState.blockFlag3.startsWith("1")) {
            return false;
        }
        if (AppState.blockFlag4 != null && AppState.blockFlag4.startsWith("1")) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 unless both statuses are "01" and both info objects exist. Otherwise it returns
     * the sum of the two values from currentPointBalances.
     */
    public int getAvailableAmount() {
        if (!"01".equals(AppState.cardStatus)) {
            return 0;
        }
        if (!"01".equals(AppState.accountStatus)) {
            return 0;
        }
        if (AppState.cardInfo == null) {
            return 0;
        }
        if (AppState.accountInfo == null) {
            return 0;
        }
        int[] pointBalances = InputChecker.currentPointBalances();
        // The first two entries of the balance array are added, so it must hold at least two.
        return pointBalances[0] + pointBalances[1];
    }

    public int checkWaonStatus(Context context) {
        try {
            int code = AppState.open(context);
            if (code != 0) {
                return code;
            }
            int waonCode = AppState.readWaonStatus();
            if (waonCode != 0) {
                return waonCode;
            }
            boolean isActive = InputChecker.checkRegistrationState();
            if (!isActive) {
                return 1;
            }
            boolean flagsOk = hasNoBlockingFlag();
            if (!flagsOk) {
                return 1;
            }
            // waonCode is 0 here, so success returns 0; inactive, blocked or throwing paths return
            // 1.
            return waonCode;
        } catch (Exception e) {
            return 1;
        } finally {
            AppState.close();
        }
    }
}
