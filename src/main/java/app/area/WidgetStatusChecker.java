/*
 * Works out a widget status code from stored work-area items and, when due, a server request.
 * getStatus and getTouchStatus each store the context in a field the helpers read, open AppState,
 * read its status and always close it in finally. Dates are kept as 14-character timestamps under
 * a success key and a fail key, and the fail key's value selects which interval applies. A request
 * is made only when that interval has passed; its two point limits decide the stored notice flag
 * and whether 1, 2 or 3 is returned, while 4 means the status could not be read.
 */
package app.area;

import android.content.Context;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import waon.app.WidgetApp;

public class WidgetStatusChecker {
    /**
     * Set at the start of each public entry; helpers use it for every work-area read and write, so
     * they must not run before that.
     */
    private Context context = null;

    private boolean isRequestBusy(String tradeType) {
        // Reports the shared busy flag of CardRequestService; the trade type argument does not
        // change the result.
        return CardRequestService.busy;
    }

    private boolean isNoticeFlagSet() {
        return "1".equals(AreaFileStore.getWorkAreaItem(this.context, "CNT_WAON_NOTICE_FLG"));
    }

    private boolean isAccessCheckDue(String dateKey) throws ParseException {
        int intervalDays;
        String lastAccessDate;
        String currentDate = InputChecker.currentTimestamp(1);
        if ("CHK_ACCSESS_SUCCESS_DATE".equals(dateKey)) {
            lastAccessDate = AreaFileStore.getWorkAreaItem(this.context, "CNT_ACCSESS_SUCCESS_DATE");
            intervalDays = WidgetApp.schedTermSecSuccess;
        } else {
            lastAccessDate = AreaFileStore.getWorkAreaItem(this.context, "CNT_ACCSESS_FAIL_DATE");
            intervalDays = WidgetApp.schedTermSecFail;
        }
        // The interval is in days; the cast to long keeps the product from overflowing int, since
        // 30 days is 2,592,000,000 ms, above the int maximum. The check is due only when the gap
        // is strictly greater.
        return WidgetApp.dateDiffMillis(currentDate, lastAccessDate) > ((long) intervalDays) * 86400 * 1000;
    }

    private boolean checkAccessDate() throws ParseException {
        String accessType;
        // A fail date still at the all-zero value selects the success date and its interval; any
        // other fail date selects the fail date and the fail interval.
        if ("00000000000000".equals(AreaFileStore.getWorkAreaItem(this.context, "CNT_ACCSESS_FAIL_DATE"))) {
            accessType = "CHK_ACCSESS_SUCCESS_DATE";
        } else {
            accessType = "CHK_ACCSESS_FAIL_DATE";
        }
        return isAccessCheckDue(accessType);
    }

    private boolean initSuccessDate() {
        String successDate = AreaFileStore.getWorkAreaItem(this.context, "CNT_ACCSESS_SUCCESS_DATE");
        // On the first pass the success date is stamped with today, and the true result makes
        // getStatus return without a request.
        if ("00000000000000".equals(successDate)) {
            String today = InputChecker.currentTimestamp(1);
            AreaFileStore.setWorkAreaItem(this.context, "CNT_ACCSESS_SUCCESS_DATE", today, 14);
            return true;
        }
        return false;
    }

    private boolean checkSuccessLimit(int successCount) {
        // Below the threshold nothing is written; at or above it the notice flag becomes "1", the
        // success date today and the fail date is reset.
        if (successCount < WidgetApp.dlEnableValueUnit) {
            return false;
        }
        saveNoticeState("1", InputChecker.currentTimestamp(1), "00000000000000");
        return true;
    }

    private boolean checkFailLimit(int failCount) {
        String today = InputChecker.currentTimestamp(1);
        // Both outcomes write today as the success date and reset the fail date; only the notice
        // value differs ("0" below the threshold, "1" at or above).
        if (failCount < WidgetApp.dlEnablePointUnit) {
            saveNoticeState("0", today, "00000000000000");
            return false;
        }
        saveNoticeState("1", today, "00000000000000");
        return true;
    }

    private Map<String, Integer> fetchPointLimits() throws Exception {
        Map<String, Integer> limits = new HashMap<>();
        ViewSettings vs = new ViewSettings();
        int ret = CardRequestService.executeSimpleCheck("32110", vs);
        if (ret != 0) {
            // A nonzero request result becomes an exception, which getStatus turns into a recorded
            // fail date.
            throw new Exception("connect error iRetcd = " + ret);
        }
        Hashtable<String, String> response = CardRequestService.getLastResponse();
        // A missing key throws NullPointerException and a non-numeric value NumberFormatException;
        // both reach the callers' catch blocks.
        limits.put("dl_enable_point_0", Integer.valueOf(response.get("dl_enable_point_0").toString()));
        limits.put("dl_enable_point_1", Integer.valueOf(response.get("dl_enable_point_1").toString()));
        return limits;
    }

    private int resolveStatus(String dateType, boolean noticeFlag, int defaultStatus) throws Exception {
        if (isRequestBusy(dateType)) {
            return 3;
        }
        Map<String, Integer> limits = fetchPointLimits();
        // The success limit is tried only for file type "02", and reaching it returns 1 before the
        // fail limit is looked at. Otherwise the fail limit gives 1 when reached and 2 when not,
        // rewriting the stored state either way.
        if ("02".equals(WidgetApp.fileType)) {
            boolean isSuccessLimit = checkSuccessLimit(limits.get("dl_enable_point_0").intValue());
            if (isSuccessLimit) {
                return 1;
            }
        }
        boolean isFailLimit = checkFailLimit(limits.get("dl_enable_point_1").intValue());
        return !isFailLimit ? 2 : 1;
    }

    private void saveNoticeState(String noticeValue, String successDate, String failDate) {
        AreaFileStore.setWorkAreaItem(this.context, "CNT_WAON_NOTICE_FLG", noticeValue, 1);
        AreaFileStore.setWorkAreaItem(this.context, "CNT_ACCSESS_SUCCESS_DATE", successDate, 14);
        AreaFileStore.setWorkAreaItem(this.context, "CNT_ACCSESS_FAIL_DATE", failDate, 14);
    }

    public int getStatus(Context ctx) {
        this.context = ctx;
        int code = 4;
        try {
            try {
                // code keeps its last value, which the catch block returns. A failure before the
                // notice flag is read returns 4.
                code = AppState.open(ctx);
                if (code != 0) {
                    return 4;
                }
                // open left code at 0; without this reset an exception thrown by readStatus would
                // return 0.
                code = 4;
                if (AppState.readStatus() != 0) {
                    return 4;
                }
                boolean isNoticePresent = isNoticeFlagSet();
                code = isNoticePresent ? 1 : 2;
                // Short-circuit order matters: when initSuccessDate stamps a first date,
                // checkAccessDate is not evaluated; when the interval has not passed, the
                // notice-based 1 or 2 is returned without a request.
                if (initSuccessDate() || !checkAccessDate()) {
                    return code;
                }
                code = resolveStatus("WidgetCenterInquiry$hasVPForCalendar", isNoticePresent, code);
                // A busy request service counts as a failed access, so the next check waits for
                // the fail interval from today.
                if (code == 3) {
                    String today = InputChecker.currentTimestamp(1);
                    AreaFileStore.setWorkAreaItem(this.context, "CNT_ACCSESS_FAIL_DATE", today, 14);
                }
                return code;
            } catch (Exception e) {
                // Any failure is recorded as the latest failed access; the status reached so far is returned
                try {
                    String today2 = InputChecker.currentTimestamp(1);
                    AreaFileStore.setWorkAreaItem(this.context, "CNT_ACCSESS_FAIL_DATE", today2, 14);
                } catch (Exception e2) {
                }
                return code;
            }
        } finally {
            AppState.close();
        }
    }

    public int getTouchStatus(Context ctx) {
        this.context = ctx;
        try {
            try {
                int code = AppState.open(ctx);
                if (code != 0) {
                    return 4;
                }
                if (AppState.readStatus() != 0) {
                    return 4;
                }
                boolean isNoticePresent = isNoticeFlagSet();
                // A set notice flag returns 4 at once, without a request.
                if (isNoticePresent) {
                    return 4;
                }
                // code is 0 here and is passed as the default status. Exceptions in this method
                // return 4 and, unlike getStatus, write no fail date.
                return resolveStatus("WidgetCenterInquiry$hasVPForTouch", false, code);
            } catch (Exception e) {
                return 4;
            }
        } finally {
            AppState.close();
        }
    }
}
