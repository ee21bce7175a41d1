/*
 * Runs requests that carry card data against a web service whose address comes from app resources;
 * each public execute method takes the class-wide lock and drives runRequestFlow through up to
 * five steps chosen by an int array of modes. The steps fill key/value parameters from card data
 * held in AppState, post them through HttpClient, parse the ampersand-separated reply into
 * responseData and judge it in processResponse, with a reserve number fetched by sendIdRequest
 * before most requests. A step reports back 2 to go on, 1 to restart the loop, or a final result
 * code, while dialogs report errors and offer retries. Static state such as errorMessage,
 * responseData, tidState and resetPending is shared across calls, and clearCaches resets most of
 * it. Separate helpers fetch plain HTTP content and parse RSS items into DataRecord lists.
 */
package app.area;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import waon.app.App;
import waon.app.R;

/**
 * Every field and method is static, so one set of request state serves the whole process;
 * getLabeledItem and getItemDefault are called unqualified and so come from the AreaFileStore
 * hierarchy.
 */
public class CardRequestService extends AreaFileStore {
    /**
     * Held for the whole of each public execute method, so only one flow runs at a time; busy only
     * reports that one is in progress.
     */
    private static Object lock = new Object();
    /**
     * Read once when the class loads; while set, card data comes from fixed sample values, IC
     * reads and the secure request are skipped, and encodeIcInfo returns zero bytes.
     */
    private static boolean debugMode = App.debugBuild;
    /**
     * Code from the latest HttpClient call made by sendRequest, fetchRawBytes or
     * openResponseStream; zero means success.
     */
    public static int lastErrorCode = 0;
    /**
     * Text shown by showErrorDialog and put in front of confirmation prompts; set by
     * processResponse and the two code-mapping methods, and reset to null at the start of each
     * runRequestFlow.
     */
    public static String errorMessage = "";
    /**
     * Reloaded from the acs_webserv_url string resource at the start of each flow; every card
     * request posts here.
     */
    private static String webservUrl = null;
    /**
     * Parsed reply of the most recent sendRequest, or null after a transport failure; the step
     * methods read surl, next_id and return_cd from it.
     */
    private static Hashtable<String,String> responseData = null;
    /**
     * Only replies of sendRequestWithParams and sendCardRequest land here, so a later lock or
     * next-id request does not change what getLastResponse returns.
     */
    private static Hashtable<String,String> savedResponse = null;

    /**
     * True from entry to exit of each execute method, cleared in finally even when the flow
     * throws.
     */
    public static boolean busy = false;
    /**
     * Decides whether sendRequest fetches a reserve number first; it starts null, which
     * sendIdRequest handles like TID_ST_UNKNOWN_NUMBER, until clearCaches sets TID_ST_UNNUMBERING.
     */
    private static TidState tidState;
    /**
     * Taken from reserve3 of a reply and sent as reserve2 with the next request.
     */
    private static String reserveNumber;

    /* Constants */
    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_ALERT = 11;
    private static final String SERVICE_ID_LOCK = "99140";
    private static final String SERVICE_ID_DIRECT = "99130";
    private static final String KEY_ID = "id";
    private static final String KEY_IDM = "idm";
    private static final String KEY_WAON = "waon_no";
    private static final String KEY_VERSION = "soft_ver";
    private static final String KEY_CARD_VERSION = "card_version";
    private static final String KEY_RESERVE1 = "reserve1";
    private static final String KEY_RESERVE2 = "reserve2";
    private static final String KEY_RESERVE3 = "reserve3";
    private static final String KEY_LOCK_ID = "lock_id";
    private static final String KEY_IC_CODE = "ic_code";
    private static final String KEY_IC_INFO = "ic_info";
    private static final String KEY_SECURE_URL = "surl";
    private static final String KEY_EXPECT_IC = "expect_ic_info";
    private static final String KEY_ISSUE_INFO = "container_issue_info";
    private static final String KEY_RETURN_CODE = "return_cd";
    private static final String KEY_RETURN_NOTE = "return_msg";
    private static final String KEY_NEXT_ID = "next_id";
    private static final String CODE_SUCCESS = "000000";

    private static final String RC_FORMAT_ERROR = "KWMZ02";
    private static final String RC_LOCKED_KEY = "KWMZ04";
    private static final String RC_RESERVE_OVER = "KWMZ01";
    private static final String RC_PARAM_OVER = "KWMZ03";

    /**
     * Outcome of the last parseRssItems call, one of the RSS_ constants below.
     */
    public static int rssStatus = 0;
    private static final int RSS_CHECKING = 0;
    private static final int RSS_NG_EXCEPTION = 1;
    private static final int RSS_NG_INVALIDITY = 2;
    /**
     * createDateFormat compares this by reference, so it matches only while it holds one of the
     * two constant instances below.
     */
    public static String rssDateFormat = "";
    private static final String RSS_DATE_1 = "1.0";
    private static final String RSS_DATE_2 = "2.0";

    /**
     * Results of the execute methods; runRequestFlow may also return 0 or ERROR_STATUS_BIT_JMB.
     */
    private static final int ERROR_CARD_NOT_FOUND = -1;
    private static final int ERROR_STATUS_BIT = -3;
    private static final int ERROR_STATUS_BIT_JMB = -5;
    private static final int ERROR_AUTHENTICATION_FAIL = -2;

    /**
     * Reserve-number life cycle: never requested, held for the next request, or spent or discarded
     * and due to be fetched again.
     */
    enum TidState {
        TID_ST_UNNUMBERING,
        TID_ST_NUMBER_ACQUIRED,
        TID_ST_UNKNOWN_NUMBER,
    }

    /**
     * Scratch state made fresh for each flow and passed to every step; ready marks that the card
     * step ran, and resultCode is what the flow returns when no step ends it early.
     */
    static class TransactionState {
        boolean ready = false;
        int resultCode = 0;
        String message = null;
        IcResult icResult = new IcResult();
        CardInfo cardInfo = new CardInfo();

        public class IcResult {
            /**
             * succeeded true marks a successful secure request; failed marks the status that sends
             * no notify.
             */
            public boolean succeeded;
            public boolean failed;
            /**
             * Error code from the last notifyDetail callback; runIdStep ends the app for 9014 and
             * 9015.
             */
            public int code;
        }

        /**
         * Filled from AppState or debug samples at the start of a flow; icInfo is read separately
         * by the steps that send it.
         */
        public class CardInfo {
            public String idm = null;
            public String waonNo = null;
            public String cardVersion = null;
            public String icCode = null;
            public String containerIssueInfo = null;
            public byte[][] icInfo = null;
        }
    }

    /**
     * Progress screen of the running flow; showConfirmDialog may create one, and runRequestFlow's
     * finally stops it.
     */
    private static AnimationScreen animation = null;
    /**
     * Position from ViewSettings, reused when showConfirmDialog builds a new screen.
     */
    private static int animationMode = 0;

    /**
     * Sent as soft_ver in every request.
     */
    private static final String APP_VERSION = "x02.26.02";
    /**
     * Set by processResponse for a set of return codes; executeWithoutId, executeWithCheck and
     * executeWithIcRead then map ERROR_STATUS_BIT to ERROR_CARD_NOT_FOUND and clear it, while
     * executeWithRead and executeNoRead leave it for the next call that checks it.
     */
    private static boolean resetPending = false;
    /**
     * True only while runAuthStep blocks on the secure request.
     */
    public static boolean confirming = false;

    /**
     * Setting TID_ST_UNNUMBERING makes the next reserve-number request use id 98110 instead of
     * 98120; busy, resetPending, confirming and the RSS fields are left as they are.
     */
    public static void clearCaches() {
        lastErrorCode = 0;
        errorMessage = "";
        webservUrl = null;
        responseData = null;
        savedResponse = null;
        animation = null;
        animationMode = 0;
        tidState = TidState.TID_ST_UNNUMBERING;
        reserveNumber = null;
    }

    /**
     * Returns the stored table itself; null after clearCaches or once a new runRequestFlow has
     * started.
     */
    public static Hashtable<String,String> getLastResponse() {
        return savedResponse;
    }

    public static int executeWithRead(String serviceId, ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                // Modes {0,8,0,8,7}: no auth step, lock step in mode 8, card step off, id step in
                // mode 8 and next-id step in mode 7; IC info is reread and attached before each
                // lock attempt.
                return runRequestFlow(serviceId, settings, new int[] { 0, 8, 0, 8, 7 }, true);
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Posts with an empty service id and no lock step; modes {0,0,2,6,4} run only the card, id and
     * next-id steps, so any retry loops back to the card request.
     */
    public static int executeWithoutId(ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                int result = runRequestFlow("", settings, new int[] { 0, 0, 2, 6, 4 }, false);
                // A reply code that cleared the password turns a status-bit failure into
                // card-not-found for the caller.
                if (resetPending) {
                    if (result == ERROR_STATUS_BIT) {
                        result = ERROR_CARD_NOT_FOUND;
                    }
                    resetPending = false;
                }
                return result;
            } finally {
                busy = false;
            }
        }
    }

    public static int executeNoRead(String serviceId, ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                // Modes {0,1,0,3,7}: the lock step stops on its first failure and id mode 3 ends
                // the app on a failed secure request; because args[3] is 3, unusable card data
                // returns ERROR_AUTHENTICATION_FAIL.
                return runRequestFlow(serviceId, settings, new int[] { 0, 1, 0, 3, 7 }, false);
            } finally {
                busy = false;
            }
        }
    }

    public static int executeWithCheck(String serviceId, ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                boolean isFlagSet = settings.isFlagSet();
                // IC info is attached only when the settings flag is set and confirmed; with modes
                // {0,1,0,0,0} only the lock step runs, ending on its first failure.
                boolean isConfirmed = isFlagSet ? settings.isConfirmed() : false;
                int result = runRequestFlow(serviceId, settings, new int[] { 0, 1, 0, 0, 0 }, isConfirmed);
                if (resetPending) {
                    if (result == ERROR_STATUS_BIT) {
                        result = ERROR_CARD_NOT_FOUND;
                    }
                    resetPending = false;
                }
                return result;
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Skips runRequestFlow: no animation, no retries, no dialogs of its own and no reset of
     * errorMessage or responseData; the single parameter request, sent without IC info, gives 0 on
     * success and ERROR_STATUS_BIT on failure or an unreadable card.
     */
    public static int executeSimpleCheck(String serviceId, ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                int state = AppState.refreshState(false);
                if (state != AppState.STATE_READABLE) {
                    return ERROR_STATUS_BIT;
                }
                // Same card fields as prepareCardInfo, without its state dialogs or registration
                // check.
                TransactionState ts = new TransactionState();
                if (!debugMode) {
                    ts.cardInfo.idm = AppState.idm;
                    ts.cardInfo.waonNo = AppState.waonNo;
                    ts.cardInfo.cardVersion = AppState.cardVersion;
                    ts.cardInfo.icCode = AppState.icCode;
                    ts.cardInfo.containerIssueInfo = AppState.containerIssueInfo;
                } else {
                    ts.cardInfo.waonNo = "3456789012345678";
                    ts.cardInfo.idm = "1234567890123456";
                    ts.cardInfo.cardVersion = "0000";
                    ts.cardInfo.icCode = App.appVersion;
                    ts.cardInfo.containerIssueInfo = "00000000000000000000000000000000";
                }
                Context context = App.getAppContext();
                // Reloaded here because this path skips prepareCardInfo.
                webservUrl = context.getString(R.string.acs_webserv_url);
                if (sendRequestWithParams(serviceId, settings.getValues(), false, 0, ts.cardInfo)) {
                    return 0;
                }
                return ERROR_STATUS_BIT;
            } finally {
                busy = false;
            }
        }
    }

    public static int executeWithIcRead(String serviceId, ViewSettings settings) {
        synchronized (lock) {
            try {
                busy = true;
                // Modes {1,6,0,6,4}: the auth step runs first, args[0] of 1 reaches
                // sendRequestWithParams as icScheme, lock or id failures in mode 6 can switch on
                // the card step, and the next-id step prompts in mode 4.
                int result = runRequestFlow(serviceId, settings, new int[] { 1, 6, 0, 6, 4 }, true);
                if (resetPending) {
                    if (result == ERROR_STATUS_BIT) {
                        result = ERROR_CARD_NOT_FOUND;
                    }
                    resetPending = false;
                }
                return result;
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Runs card data, auth (args[0]) and lock (args[1]) once, then loops over card (args[2]), id
     * (args[3]) and next id (args[4]). A zero entry skips its step. args is the caller's fresh
     * array, so a retry writing args[2] = 2 switches the card step on for this call only.
     */
    private static int runRequestFlow(String serviceId, ViewSettings settings, int[] args, boolean appendIcInfo) {
        animation = null;
        try {
            animationMode = settings.getPosition();
            if (settings.isActive()) {
                animation = new AnimationScreen();
                animation.show(animationMode);
            }
            TransactionState ts = new TransactionState();
            // The dialog was already shown on failure; the code returned depends only on args[3].
            if (!prepareCardInfo(settings, ts.cardInfo)) {
                if (args[3] == 3) {
                    return ERROR_AUTHENTICATION_FAIL;
                }
                return ERROR_CARD_NOT_FOUND;
            }

            // A 2 here means the lock and secure requests both succeeded.
            if (args[0] != 0) {
                int result = runAuthStep(serviceId, args, ts);
                if (result != 2) {
                    return result;
                }
            }
            // Runs at most once per call; the loop below never comes back here.
            if (args[1] != 0) {
                int result = runLockStep(serviceId, settings, args, appendIcInfo, ts);
                if (result != 2) {
                    return result;
                }
            }
            // Restarted when the card or id step returns 1 after a confirmed retry; both set
            // args[2] first, so the restart always includes the card request.
            for (;;) {
                if (args[2] != 0) {
                    int result = runCardStep(settings, args, ts);
                    if (result != 2) {
                        if (result == 1) {
                            continue;
                        } else {
                            return result;
                        }
                    }
                }
                if (args[3] != 0) {
                    int result = runIdStep(args, ts);
                    if (result != 2) {
                        if (result == 1) {
                            continue;
                        }
                        return result;
                    }
                }
                if (args[4] != 0) {
                    int result = runNextIdStep(args, appendIcInfo, ts);
                    if (result != 2) {
                        return result;
                    }
                }
                // Reached when every enabled step passed; a message left by the card or next-id
                // step is shown after refreshing card state.
                if (ts.message != null) {
                    AppState.refreshState(false);
                    new MessageDialog(DIALOG_ERROR, ts.message).execute();
                }
                // 0 unless the card step ran, which presets ERROR_CARD_NOT_FOUND. Example: the
                // card request succeeds with no next_id, so its return_msg is shown and -1
                // returned; only runNextIdStep in STATE_NO_AREA sets it back to 0.
                return ts.resultCode;
            }
        } finally {
            // Stops whatever screen is current at exit, including one that showConfirmDialog
            // created mid-flow.
            if (animation != null) {
                animation.stopTimer();
                animation = null;
            }
        }
    }

    /**
     * Clears the previous reply and message, then fills cardInfo and webservUrl; false always
     * comes after a dialog, when the card is unusable or registration is missing.
     */
    private static boolean prepareCardInfo(ViewSettings settings, TransactionState.CardInfo cardInfo) {
        errorMessage = null;
        responseData = null;
        savedResponse = null;
        int state = AppState.getState();
        String waonNo;
        // STATE_NO_AREA is allowed and sends a sixteen-zero number; any other state besides
        // STATE_READABLE is refused.
        if (state != AppState.STATE_READABLE) {
            if (state != AppState.STATE_NO_AREA) {
                showErrorDialogById("MSG_KMMZ32");
                return false;
            }
            waonNo = "0000000000000000";
        } else {
            // A readable card is refreshed so the number below reflects the current read.
            if (AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
                showErrorDialogById("MSG_KMMZ32");
                return false;
            }
            waonNo = AppState.waonNo;
        }
        cardInfo.waonNo = waonNo;
        if (!debugMode) {
            cardInfo.idm = AppState.idm;
            cardInfo.cardVersion = AppState.cardVersion;
            cardInfo.icCode = AppState.icCode;
            cardInfo.containerIssueInfo = AppState.containerIssueInfo;
        } else {
            cardInfo.idm = "1234567890123456";
            cardInfo.cardVersion = "0000";
            cardInfo.icCode = App.appVersion;
            cardInfo.containerIssueInfo = "00000000000000000000000000000000";
        }
        Context context = App.getAppContext();
        webservUrl = context.getString(R.string.acs_webserv_url);
        // Registration is checked only when the settings are visible.
        if (settings.isVisible() && !InputChecker.checkRegistrationState()) {
            showErrorDialogById("MSG_KMMZ2P");
            return false;
        }
        return true;
    }

    /**
     * Reads IC info, sends the lock request with the service id as lock_id, then the secure
     * request named by that reply's surl. On failure status bit 0 picks between the server's
     * message with ERROR_STATUS_BIT and a fixed message with ERROR_CARD_NOT_FOUND.
     */
    private static int runAuthStep(String serviceId, int[] args, TransactionState ts) {
        if (!debugMode) {
            ts.cardInfo.icInfo = AppState.getIcInfo();
            if (ts.cardInfo.icInfo == null) {
                showErrorDialogById("MSG_KMMZ2X");
                return ERROR_CARD_NOT_FOUND;
            }
        }
        // sendSecureRequest reads surl and expect_ic_info from this reply through responseData, so
        // the lock request must come first.
        if (!sendLockRequest(serviceId, ts.cardInfo)) {
            showErrorDialog();
            return ERROR_STATUS_BIT;
        }
        confirming = true;
        boolean result = sendSecureRequest(ts.icResult);
        confirming = false;
        if (result) {
            return 2;
        }
        // Refreshed so the status-bit check sees the card as it is after the failure.
        AppState.refreshState(false);
        boolean bit = InputChecker.checkStatusBit(0);
        if (!bit) {
            showErrorDialog();
            return ERROR_STATUS_BIT;
        }
        showErrorDialogById("MSG_KMMZ4A");
        return ERROR_CARD_NOT_FOUND;
    }

    /**
     * Repeats the lock request according to args[1]. Mode 1 shows the error and stops. Mode 6
     * offers a retry through the card step. Mode 8 asks once and always returns
     * ERROR_STATUS_BIT_JMB. Any other nonzero value retries at once with no prompt and no limit.
     * With appendIcInfo set, IC info is reread before each attempt.
     */
    private static int runLockStep(String serviceId, ViewSettings settings, int[] args, boolean appendIcInfo, TransactionState ts) {
        for (;;) {
            if (appendIcInfo && !debugMode) {
                ts.cardInfo.icInfo = AppState.getIcInfo();
                if (ts.cardInfo.icInfo == null) {
                    showErrorDialogById("MSG_KMMZ2X");
                    return ERROR_CARD_NOT_FOUND;
                }
            }
            // icScheme is args[0]; on success the settings listener is told before the debug
            // adjustment below.
            if (sendRequestWithParams(serviceId, settings.getValues(), appendIcInfo, args[0], ts.cardInfo)) {
                Callback listener = settings.getListener();
                if (listener != null) {
                    listener.onComplete();
                }
                break;
            }
            // Mode 1: a locked card or a return code starting KVM0, KVM1 or KVM2 gives
            // ERROR_CARD_NOT_FOUND, any other failure ERROR_STATUS_BIT.
            if (args[1] == 1) {
                showErrorDialog();
                if (!isLockedCard() && !isKvmError()) {
                    return ERROR_STATUS_BIT;
                }
                return ERROR_CARD_NOT_FOUND;
            } else if (args[1] != 6) {
                if (args[1] != 8) {
                    continue;
                } else {
                    if (!showConfirmDialog("MSG_KMMZ3B")) {
                        App.exitApp();
                    }
                    return ERROR_STATUS_BIT_JMB;
                }
            } else if (isLockedCard()) {
                errorMessage += getLabeledItem("MSG_KMMZ2V");
                showErrorDialog();
                return ERROR_CARD_NOT_FOUND;
            } else if (!showConfirmDialog("MSG_KMMZ2S")) {
                showErrorDialogById("MSG_KMMZ2V");
                return ERROR_CARD_NOT_FOUND;
            } else {
                // Confirmed retry switches the card step on and leaves the loop, so runRequestFlow
                // sends the card request next.
                args[2] = 2;
                break;
            }
        }
        // Debug runs set App.appVersion per service id, which becomes icCode in later flows: 01150
        // sets 3000, 18120 sets 3000 only when the fourth character was 2 and 2000 otherwise, and
        // 01120 sets 2000.
        if (debugMode) {
            if (!"01120".equals(serviceId)) {
                if ("01150".equals(serviceId)) {
                    App.appVersion = "3000";
                    return 2;
                } else if ("20110".equals(serviceId) || "20150".equals(serviceId) || "17110".equals(serviceId)) {
                    App.appVersion = "1000";
                    return 2;
                } else if (!"18120".equals(serviceId)) {
                    return 2;
                }
                String fourthChar = App.appVersion.substring(3, 4);
                if ("2".equals(fourthChar)) {
                    App.appVersion = "3000";
                    return 2;
                }
            }
            App.appVersion = "2000";
        }
        return 2;
    }

    /**
     * Rereads IC info and sends the direct request. 2 means it succeeded, 1 means the user asked
     * to retry so the loop sends it again, and -1 means the user declined or IC info was missing.
     */
    private static int runCardStep(ViewSettings settings, int[] args, TransactionState ts) {
        // Preset so the flow ends with ERROR_CARD_NOT_FOUND unless runNextIdStep resets it.
        ts.resultCode = ERROR_CARD_NOT_FOUND;
        if (!debugMode) {
            ts.cardInfo.icInfo = AppState.getIcInfo();
            if (ts.cardInfo.icInfo == null) {
                showErrorDialogById("MSG_KMMZ2X");
                return ERROR_CARD_NOT_FOUND;
            }
        }
        // runNextIdStep adjusts the result and message only when this is set.
        ts.ready = true;
        if (sendCardRequest(ts.cardInfo)) {
            Callback listener = settings.getListener();
            if (listener != null) {
                listener.onComplete();
            }
            // With no next_id the reply's return_msg becomes the message runRequestFlow shows at
            // the end.
            if (responseData.get(KEY_NEXT_ID) == null) {
                ts.message = responseData.get(KEY_RETURN_NOTE);
            }
            return 2;
        } else if (!showConfirmDialog("MSG_KMMZ2S")) {
            showErrorDialogById("MSG_KMMZ2V");
            return ERROR_CARD_NOT_FOUND;
        } else {
            // Already 2 on this path; set again so the restart keeps running this step.
            args[2] = 2;
            return 1;
        }
    }

    /**
     * Acts only when the latest reply carries surl, then sends the secure request. Mode 3 ends the
     * app on failure, mode 6 offers a card retry, mode 8 asks and returns ERROR_STATUS_BIT_JMB,
     * and any other mode carries on as if it passed; debug runs skip it.
     */
    private static int runIdStep(int[] args, TransactionState ts) {
        if (debugMode) {
            return 2;
        }
        // surl comes from whichever request ran last: the lock, card or parameter request.
        if (responseData.get(KEY_SECURE_URL) != null) {
            if (ts.cardInfo.icInfo == null) {
                // Reuses IC info an earlier step read and reads it only when none is held.
                ts.cardInfo.icInfo = AppState.getIcInfo();
            }
            if (ts.cardInfo.icInfo == null) {
                showErrorDialogById("MSG_KMMZ2X");
                if (args[3] == 3) {
                    return ERROR_AUTHENTICATION_FAIL;
                }
                return ERROR_CARD_NOT_FOUND;
            } else if (sendSecureRequest(ts.icResult)) {
                return 2;
            } else {
                if (args[3] == 3) {
                    showErrorDialog();
                    App.exitApp();
                    return 2;
                } else if (args[3] == 6) {
                    int resultCode = ts.icResult.code;
                    // These two codes end the app with a fixed message instead of offering a
                    // retry.
                    if (resultCode == 9015 || resultCode == 9014) {
                        errorMessage = "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)";
                        showErrorDialog();
                        App.exitApp();
                        return 2;
                    }
                    boolean answer = showConfirmDialog("MSG_KMMZ2S");
                    if (!answer) {
                        showErrorDialogById("MSG_KMMZ2V");
                        return ERROR_CARD_NOT_FOUND;
                    }
                    args[2] = 2;
                    return 1;
                } else if (args[3] != 8) {
                    return 2;
                } else {
                    boolean answer = showConfirmDialog("MSG_KMMZ3B");
                    if (!answer) {
                        App.exitApp();
                    }
                    return ERROR_STATUS_BIT_JMB;
                }
            }
        }
        return 2;
    }

    /**
     * When the latest reply names next_id, sends that id with card data until it succeeds. Modes 4
     * and 7 ask before each retry, any other mode retries without asking, and declining returns 0
     * or -1 depending on mode and card state.
     */
    private static int runNextIdStep(int[] args, boolean appendIcInfo, TransactionState ts) {
        if (responseData.get(KEY_NEXT_ID) != null) {
            // Read once because each attempt replaces responseData.
            String nextId = responseData.get(KEY_NEXT_ID);
            /* Retry until the request succeeds or the user cancels. */
            while (!sendIdRequestWithKey(nextId, ts.icResult, ts.cardInfo)) {
                if (args[4] == 4) {
                    boolean answer = showConfirmDialog("MSG_KMMZ2W");
                    if (!answer) {
                        // Mode 4 decline: STATE_NO_AREA returns 0, STATE_READABLE shows a message
                        // and returns -1, and any other state returns -1 silently.
                        int state = AppState.getState();
                        if (state != AppState.STATE_READABLE) {
                            if (state != AppState.STATE_NO_AREA) {
                                return ERROR_CARD_NOT_FOUND;
                            }
                            return 0;
                        }
                        showErrorDialogById("MSG_KMMZ2V");
                        return ERROR_CARD_NOT_FOUND;
                    }
                } else if (args[4] != 7) {
                    continue;
                } else if (!showConfirmDialog("MSG_KMMZ2W")) {
                    return 0;
                }
            }
            // After a card request, a successful next-id request replaces the card reply's note
            // with the fixed completion message, and STATE_NO_AREA turns the result into 0.
            if (ts.ready) {
                int state = AppState.getState();
                if (state == AppState.STATE_NO_AREA) {
                    ts.resultCode = 0;
                }
                ts.message = getLabeledItem("MSG_KMMZ41");
            }
        }
        return 2;
    }

    /**
     * Returns responseBody without checking the code; lastErrorCode holds the outcome.
     */
    public static byte[] fetchRawBytes(String url) {
        HttpClient client = new HttpClient();
        lastErrorCode = client.get(url);
        return client.responseBody;
    }

    /**
     * A null body becomes the empty string; bytes decode as MS932.
     */
    public static String fetchString(String url) {
        byte[] raw = fetchRawBytes(url);
        return (raw != null) ? decodeBytes(raw) : "";
    }

    private static RequestParam newParam(String key, String value) {
        return new RequestParam(key, value);
    }

    /**
     * Fetches a reserve number unless one is held, with id 98110 in TID_ST_UNNUMBERING and 98120
     * otherwise. processResponse stores reserve3 and sets TID_ST_NUMBER_ACQUIRED, but the reply
     * stays out of responseData; transport failure sets errorMessage and returns false.
     */
    private static boolean sendIdRequest(String url, TransactionState.CardInfo cardInfo) {
        if (TidState.TID_ST_NUMBER_ACQUIRED != tidState) {
            List<RequestParam> paramList = new ArrayList<RequestParam>();
            paramList.add(newParam(KEY_ID, TidState.TID_ST_UNNUMBERING == tidState ? "98110": "98120"));
            paramList.add(newParam(KEY_IDM, cardInfo.idm));
            paramList.add(newParam(KEY_WAON, cardInfo.waonNo));
            paramList.add(newParam(KEY_VERSION, APP_VERSION));
            paramList.add(newParam(KEY_CARD_VERSION, cardInfo.cardVersion));
            paramList.add(newParam(KEY_IC_CODE, cardInfo.icCode));
            paramList.add(newParam(KEY_ISSUE_INFO, cardInfo.containerIssueInfo));
            Logger.log("Connect.sendRequest paramList=" + paramList);
            HttpClient client = new HttpClient();
            int code = client.post(url, paramList);
            if (code != 0) {
                setErrorFromReturnCode(code);
                return false;
            }
            String response = decodeBytes(client.responseBody);
            Hashtable<String,String> table = parseQuery(response);
            Logger.log("Connect.sendRequest resultData=" + table);
            return processResponse(table);
        }
        return true;
    }

    /**
     * Discards a held number so the next sendRequest fetches another with id 98120; other states
     * are left unchanged.
     */
    public static void resetTid() {
        if (TidState.TID_ST_NUMBER_ACQUIRED == tidState) {
            tidState = TidState.TID_ST_UNKNOWN_NUMBER;
            reserveNumber = null;
        }
    }

    /**
     * Maps HttpClient failure codes to messages; any other code, 0 included, leaves errorMessage
     * as it was.
     */
    public static void setErrorFromReturnCode(int code) {
        switch (code) {
        case -2:
            errorMessage = getLabeledItem("MSG_KMMZ2U");
            break;
        case -6:
            errorMessage = getLabeledItem("MSG_KMMZ4F");
            break;
        case -7:
            errorMessage = getLabeledItem("MSG_KMMZ2Q");
            break;
        case -8:
            errorMessage = getLabeledItem("MSG_KMMZ3L");
            break;
        case -9:
            errorMessage = getLabeledItem("MSG_KMMZ3N");
            break;
        default:
            break;
        }
    }

    /**
     * 1.0 gives an ISO-style local timestamp pattern and 2.0 a day-name form with a literal GMT
     * suffix; Locale.US keeps day and month names in English.
     */
    public static SimpleDateFormat createDateFormat() {
        String pattern = null;

        if (rssDateFormat == RSS_DATE_1) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss";
        } else if (rssDateFormat == RSS_DATE_2) {
            pattern = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        }
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * Encodes as MS932, falling back to the platform default charset when MS932 is unavailable.
     */
    public static byte[] toBytes(String str) {
        try {
            return str.getBytes("MS932");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    /**
     * Inverse of toBytes with the same fallback; every reply body is decoded here before
     * parseQuery.
     */
    public static String decodeBytes(byte[] data) {
        try {
            return new String(data, "MS932");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * The body is wrapped in memory, so the caller has no connection to close; null on any
     * non-zero code.
     */
    public static InputStream openResponseStream(String url) {
        HttpClient client = new HttpClient();
        lastErrorCode = client.get(url);
        if (lastErrorCode != 0) {
            return null;
        }
        return new ByteArrayInputStream(client.responseBody);
    }

    /**
     * Joins the IC info blocks into one array for Base64 encoding; debug runs send a zero-filled
     * 640-byte array instead.
     */
    public static byte[] encodeIcInfo(byte[][] icInfo) {
        if (!debugMode) {
            return InputChecker.concatAll(icInfo);
        }
        return new byte[640];
    }

    /**
     * Returns at most limit items; a limit of zero or less never matches, so every kept item is
     * returned. On a transport failure rssStatus stays RSS_CHECKING and lastErrorCode holds the
     * code. An invalid item stops the parse and returns the items kept so far with
     * RSS_NG_INVALIDITY. An exception gives RSS_NG_EXCEPTION with the partial list.
     */
    public static List<DataRecord> parseRssItems(String url, int limit) {
        String tag = "";
        boolean isItem = false;
        boolean parseError = false;
        boolean hasTitle = false;
        boolean hasDate = false;
        boolean hasDesc = false;
        boolean hasLink = false;
        boolean hasPubDate = false;
        DataRecord record = null;
        List<DataRecord> items = null;
        InputStream stream = null;
        boolean valid = false;

        rssStatus = RSS_CHECKING;
        items = new ArrayList<DataRecord>();

        stream = openResponseStream(url);
        if (stream == null) {
            return items;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so a prefixed element such as
            // dc:date matches date.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // tag keeps the latest element name for the TEXT events that follow.
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        record = new DataRecord();
                        isItem = true;
                    }
                    // hasLink is set by the link element's presence even with empty text, unlike
                    // the other fields.
                    if (isItem && "link".equals(tag)) {
                        parseError = false;
                        hasLink = true;
                    } else {
                        parseError = false;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // parseError, set at any closing tag other than item, drops text after a
                    // closing tag, such as whitespace between elements, which would otherwise land
                    // in the field just closed.
                    if (!isItem || tag == null || parseError == true) {
                        break;
                    }
                    // cp becomes the category that the mode filter checks. date and pubDate both
                    // fill the date.
                    if ("cp".equals(tag)) {
                        record.setCategory(parser.getText());
                    } else if ("title".equals(tag)) {
                        record.setTitle(parser.getText());
                        hasTitle = !isEmptyString(parser.getText());
                    } else if ("date".equals(tag)) {
                        record.setDate(parser.getText());
                        hasDate = !isEmptyString(parser.getText());
                    } else if ("pubDate".equals(tag)) {
                        record.setDate(parser.getText());
                        hasPubDate = !isEmptyString(parser.getText());
                    } else if ("description".equals(tag)) {
                        record.setDescription(parser.getText());
                        hasDesc = !isEmptyString(parser.getText());
                    } else if ("link".equals(tag)) {
                        record.setLink(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        // Needs title, description and link plus date or pubDate; an item with
                        // title, pubDate, description and link passes the second check.
                        valid = hasTitle && hasDate && hasDesc && hasLink;
                        if (valid) {
                            valid = true;
                        } else {
                            valid = hasTitle && hasPubDate && hasDesc && hasLink;
                        }
                        if (!valid) {
                            Logger.log(" Message = RSSフォーマットチェックエラー");
                            rssStatus = RSS_NG_INVALIDITY;
                            return items;
                        }
                        rssStatus = RSS_CHECKING;
                        // Set for every valid item, filtered or kept, so after the loop it
                        // reflects the last valid one.
                        if (hasDate) {
                            rssDateFormat = RSS_DATE_1;
                        } else if (hasPubDate) {
                            rssDateFormat = RSS_DATE_2;
                        } else {
                            rssDateFormat = "";
                        }
                        // Skip records that are not meant for the current mode
                        boolean skip = false;

                        // Modes 02 and 03 each keep their own category plus common; any other mode
                        // keeps every item.
                        if ("02".equals(InputChecker.mode)) {
                            if (!("waon".equals(record.getCategory()) ||
                                  "common".equals(record.getCategory()))) {
                                skip = true;
                            }
                        } else if ("03".equals(InputChecker.mode)) {
                            if (!("jmb".equals(record.getCategory()) ||
                                  "common".equals(record.getCategory()))) {
                                skip = true;
                            }
                        }
                        if (!skip) {
                            items.add(record);
                            if (items.size() == limit) {
                                return items;
                            }
                        }
                        // Flags reset only after a valid item, since an invalid one has already
                        // returned.
                        isItem = false;
                        hasTitle = false;
                        hasDate = false;
                        hasDesc = false;
                        hasLink = false;
                        hasPubDate = false;
                    } else {
                        parseError = true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }

            // A feed with no kept items is also reported as RSS_NG_INVALIDITY.
            if (items.isEmpty()) {
                Logger.log(" Message = 結果0件");
                rssStatus = RSS_NG_INVALIDITY;
                return items;
            }
        } catch (Exception e) {
            Logger.log(" Message = " + e.getMessage());
            rssStatus = RSS_NG_EXCEPTION;
        }
        return items;
    }

    /**
     * Splits on & and then at the first =; a piece with no = or nothing after it is dropped, a
     * later duplicate key wins, and values stay URL-encoded. Example: a=1&b=x=y&c= gives {a=1,
     * b=x=y}.
     */
    public static Hashtable<String,String> parseQuery(String query) {
        Hashtable<String,String> table = new Hashtable<String,String>();
        String[] lines = query.split("\\&");

        for (String line : lines) {
            String[] pair = line.split("=");
            if (pair.length > 1) {
                String key = pair[0];
                String value = line.substring(key.length() + 1);
                table.put(key, value);
            }
        }
        return table;
    }

    /**
     * Runs the secure request at the surl from the last reply and blocks until a callback reports.
     * A failure stores the code and sets errorMessage; STATUS_NOT_STARTED marks failed so no wait
     * is made when call() reports it itself. Debug runs report success without a request.
     */
    private static boolean sendSecureRequest(final TransactionState.IcResult result) {
        // This local monitor, not the class lock, pairs the wait with the callbacks.
        Object lock = new Object();

        if (!debugMode) {
            String secureUrl = null;
            try {
                // surl arrives URL-encoded and decodes as MS932, or with the platform default when
                // MS932 is unavailable.
                secureUrl = URLDecoder.decode(responseData.get(KEY_SECURE_URL), "MS932");
            } catch (UnsupportedEncodingException e) {
                secureUrl = URLDecoder.decode(responseData.get(KEY_SECURE_URL));
            }
            byte[] expectInfo = null;
            if (responseData.get(KEY_EXPECT_IC) != null) {
                expectInfo = Base64Codec.decodeBase64(responseData.get(KEY_EXPECT_IC));
            }
            result.succeeded = false;
            result.failed = false;
            // call() runs while the monitor is held, so a callback on another thread blocks until
            // wait() releases it and its notify cannot be missed.
            synchronized (lock) {
                new WebServiceCall(new Callback2() {
                    @Override
                    public void notifyStatus(String url, int status) {
                        result.succeeded = true;
                        synchronized (lock) {
                            lock.notify();
                        }
                    }

                    @Override
                    public void notifyDetail(String url, int status, String message,
                        int errorCode) {
                        result.code = errorCode;
                        setErrorMessageFromCode(errorCode);
                        result.succeeded = false;
                        // Every status notifies, as a failed one may come after call() returned. The
                        // caller skips wait() only if failed is already set when call() returns.
                        result.failed = (status == WebServiceCall.STATUS_NOT_STARTED);
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                }).call(secureUrl, expectInfo);

                if (!result.failed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Interruption aborts the flow; runRequestFlow's finally still stops the
                        // animation.
                        throw new App.StopThreadException();
                    }
                }
            }
        } else {
            result.succeeded = true;
        }
        return result.succeeded;
    }

    /**
     * Maps secure-request error codes to messages; any code not listed gets MSG_KMMZ2Y.
     */
    private static void setErrorMessageFromCode(int code) {
        switch (code) {
        case 9001:
        case 9007:
        case 9008:
        case 9014:
        case 9015:
            errorMessage = getLabeledItem("MSG_KMMZ2X");
            break;
        case 9005:
            errorMessage = getLabeledItem("MSG_KMMZ30");
            break;
        case 9003:
        case 9004:
            errorMessage = getLabeledItem("MSG_KMMZ2Z");
            break;
        case 9016:
            errorMessage = getLabeledItem("MSG_KMMZ3C");
            break;
        default:
            errorMessage = getLabeledItem("MSG_KMMZ2Y");
            break;
        }
    }

    /**
     * True only for a reply with id and return_cd where return_cd is 000000. Listed failure codes
     * replace return_msg with fixed text, and errorMessage becomes the text plus the code: KWMZ01
     * gives the MSG_KMMZ45 text then (KWMZ01). Missing keys, or no return_msg with an unlisted
     * code, give MSG_KMMZ2T.
     */
    private static boolean processResponse(Hashtable<String,String> responseData) {
        String buf = null;
        int status = 0;

        if (responseData != null && !responseData.isEmpty() && responseData.get(KEY_ID) != null && responseData.get(KEY_RETURN_CODE) != null) {
            // Stored even on failure, so the next sendRequest uses it without a fetch.
            if (responseData.get(KEY_RESERVE3) != null) {
                tidState = TidState.TID_ST_NUMBER_ACQUIRED;
                reserveNumber = responseData.get(KEY_RESERVE3);
            }
            if (responseData.get(KEY_RETURN_CODE).equals(CODE_SUCCESS)) {
                return true;
            }
            String returnCode = responseData.get(KEY_RETURN_CODE);
            buf = responseData.get(KEY_RETURN_NOTE);
            // The first two codes end the app after a dialog; the other two only change the text.
            if (RC_FORMAT_ERROR.equals(returnCode)) {
                buf = getItemDefault("MSG_KMMZ46");
                status = 1;
            } else if (RC_LOCKED_KEY.equals(returnCode)) {
                buf = getItemDefault("MSG_KMMZ48");
                status = 1;
            } else if (RC_RESERVE_OVER.equals(returnCode)) {
                buf = getItemDefault("MSG_KMMZ45");
            } else if (RC_PARAM_OVER.equals(returnCode)) {
                buf = getItemDefault("MSG_KMMZ47");
            }
            if (buf != null) {
                errorMessage = buf + "(" +  returnCode + ")";
                if (status == 1) {
                    new MessageDialog(DIALOG_ERROR, errorMessage).execute();
                    App.exitApp();
                }
                // These codes clear the saved password and set resetPending, but only when buf is
                // set, so an unlisted code needs return_msg to reach here.
                if (returnCode.equals("KZMZD6") || returnCode.equals("KZMZD8") || returnCode.equals("KZMZD9") || returnCode.equals("KZMZDA") || returnCode.equals("KZM914")) {
                    LoginDialog.clearPassword();
                    resetPending = true;
                }
                // Discards the held number so the next request fetches a new one.
                if ("KZMZD5".equals(returnCode)) {
                    tidState = TidState.TID_ST_UNKNOWN_NUMBER;
                    reserveNumber = null;
                }
                return false;
            }
        }
        errorMessage = getLabeledItem("MSG_KMMZ2T");
        return false;
    }

    /**
     * Sends the lock service with the caller's service id as lock_id and IC info always attached;
     * the reply is not saved for getLastResponse.
     */
    private static boolean sendLockRequest(String lockId, TransactionState.CardInfo cardInfo) {
        byte[] encInfo = encodeIcInfo(cardInfo.icInfo);

        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(newParam(KEY_ID, SERVICE_ID_LOCK));
        paramList.add(newParam(KEY_IDM, cardInfo.idm));
        paramList.add(newParam(KEY_WAON, cardInfo.waonNo));
        paramList.add(newParam(KEY_VERSION, APP_VERSION));
        paramList.add(newParam(KEY_CARD_VERSION, cardInfo.cardVersion));
        paramList.add(newParam(KEY_IC_INFO, Base64Codec.encodeBase64(encInfo)));
        paramList.add(newParam(KEY_LOCK_ID, lockId));
        paramList.add(newParam(KEY_IC_CODE, cardInfo.icCode));
        paramList.add(newParam(KEY_ISSUE_INFO, cardInfo.containerIssueInfo));
        return sendRequest(webservUrl, paramList, SERVICE_ID_LOCK, cardInfo, false);
    }

    /**
     * Sends the caller's service id with the settings' values between the fixed card fields and
     * ic_code; IC info goes along only with appendIcInfo, and a null encoding fails before any
     * request. The reply is saved for getLastResponse.
     */
    private static boolean sendRequestWithParams(String serviceId, Hashtable<String, String> appParams, boolean appendIcInfo, int icScheme, TransactionState.CardInfo cardInfo) {
        /* waonNo をクリアする */
        if (AppState.getState() == AppState.STATE_READABLE && (InputChecker.checkStatusBit(2) || InputChecker.checkStatusBit(1)) && "21110".equals(serviceId)) {
            cardInfo.waonNo = "0000000000000000";
        }
        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(newParam(KEY_ID, serviceId));
        paramList.add(newParam(KEY_IDM, cardInfo.idm));
        paramList.add(newParam(KEY_WAON, cardInfo.waonNo));
        paramList.add(newParam(KEY_VERSION, APP_VERSION));
        paramList.add(newParam(KEY_CARD_VERSION, cardInfo.cardVersion));
        if (appendIcInfo) {
            byte[] encInfo = encodeIcInfo(cardInfo.icInfo);
            if (encInfo == null) {
                return false;
            }
            paramList.add(newParam(KEY_IC_INFO, Base64Codec.encodeBase64(encInfo)));
        }
        // Hashtable iteration order is unspecified, so these parameters can appear in any order.
        for (Map.Entry<String, String> entry : appParams.entrySet()) {
            paramList.add(newParam(entry.getKey(), entry.getValue()));
        }
        paramList.add(newParam(KEY_IC_CODE, cardInfo.icCode));
        paramList.add(newParam(KEY_ISSUE_INFO, cardInfo.containerIssueInfo));
        return sendRequest(webservUrl, paramList, serviceId, cardInfo, true);
    }

    /**
     * Sends the next_id service, refilling an empty or sixteen-zero number from a refreshed
     * readable card. IC info is attached for a readable card and left out for STATE_NO_AREA; other
     * states fail with MSG_KMMZ32 before any request.
     */
    private static boolean sendIdRequestWithKey(String idValue, TransactionState.IcResult result, TransactionState.CardInfo cardInfo) {
        String waonNo = cardInfo.waonNo;
        byte[] icInfo = null;
        if (waonNo == null || waonNo.length() <= 0 || "0000000000000000".equals(cardInfo.waonNo)) {
            int state = AppState.getState();
            if (state == AppState.STATE_READABLE) {
                int refreshedState = AppState.refreshState(false);
                if (refreshedState == AppState.STATE_NOT_USABLE) {
                    return false;
                }
                cardInfo.waonNo = AppState.waonNo;
            } else if (state == AppState.STATE_NOT_USABLE) {
                return false;
            }
        }
        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(newParam(KEY_ID, idValue));
        paramList.add(newParam(KEY_IDM, cardInfo.idm));
        paramList.add(newParam(KEY_WAON, cardInfo.waonNo));
        paramList.add(newParam(KEY_VERSION, APP_VERSION));
        paramList.add(newParam(KEY_CARD_VERSION, cardInfo.cardVersion));
        paramList.add(newParam(KEY_IC_CODE, cardInfo.icCode));
        paramList.add(newParam(KEY_ISSUE_INFO, cardInfo.containerIssueInfo));
        int state = AppState.getState();
        if (state == AppState.STATE_READABLE) {
            byte[][] icInfoList = AppState.getIcInfo();
            if (icInfoList == null) {
                errorMessage = getLabeledItem("MSG_KMMZ32");
                return false;
            }
            icInfo = encodeIcInfo(icInfoList);
        } else if (state != AppState.STATE_NO_AREA) {
            errorMessage = getLabeledItem("MSG_KMMZ32");
            return false;
        }
        if (icInfo != null) {
            paramList.add(newParam(KEY_IC_INFO, Base64Codec.encodeBase64(icInfo)));
        }
        return sendRequest(webservUrl, paramList, idValue, cardInfo, false);
    }

    /**
     * Sends the direct service with IC info always attached; the reply is saved for
     * getLastResponse.
     */
    private static boolean sendCardRequest(TransactionState.CardInfo cardInfo) {
        byte[] encInfo = encodeIcInfo(cardInfo.icInfo);
        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(newParam(KEY_ID, SERVICE_ID_DIRECT));
        paramList.add(newParam(KEY_IDM, cardInfo.idm));
        paramList.add(newParam(KEY_WAON, cardInfo.waonNo));
        paramList.add(newParam(KEY_VERSION, APP_VERSION));
        paramList.add(newParam(KEY_CARD_VERSION, cardInfo.cardVersion));
        paramList.add(newParam(KEY_IC_INFO, Base64Codec.encodeBase64(encInfo)));
        paramList.add(newParam(KEY_IC_CODE, cardInfo.icCode));
        paramList.add(newParam(KEY_ISSUE_INFO, cardInfo.containerIssueInfo));
        return sendRequest(webservUrl, paramList, SERVICE_ID_DIRECT, cardInfo, true);
    }

    /**
     * Reads the last reply, whichever request produced it; false when a transport error left
     * responseData null.
     */
    private static boolean isLockedCard() {
        if (responseData != null && responseData.get(KEY_RETURN_CODE) != null
            && responseData.get(KEY_RETURN_CODE).equals("KZMZ1R")) {
            return true;
        }
        return false;
    }

    private static boolean isKvmError() {
        return (responseData != null && responseData.get(KEY_RETURN_CODE) != null &&
                (responseData.get(KEY_RETURN_CODE).startsWith("KVM0") ||
                 responseData.get(KEY_RETURN_CODE).startsWith("KVM1") ||
                 responseData.get(KEY_RETURN_CODE).startsWith("KVM2")));
    }

    /**
     * Adds the client authentication value as reserve1 when one exists and, except for service
     * 32110, a reserve number as reserve2; 32110 also uses the client's default timeout. The reply
     * goes into responseData, into savedResponse when isSaved, and through processResponse.
     */
    private static boolean sendRequest(final String url, List<RequestParam> paramList, final String serviceId, TransactionState.CardInfo cardInfo, boolean isSaved) {
        String clientAuth = LoginDialog.getResult("CLIENT_AUTH_STR");

        if (!"".equals(clientAuth)) {
            paramList.add(newParam(KEY_RESERVE1, clientAuth));
        }
        // A failed fetch returns false with errorMessage already set and sends no main request.
        if (!"32110".equals(serviceId)) {
            if (!sendIdRequest(url, cardInfo)) {
                return false;
            }
            paramList.add(newParam(KEY_RESERVE2, reserveNumber));
            // Marks the number spent before posting, so the next request fetches another unless
            // this reply carries reserve3.
            tidState = TidState.TID_ST_UNKNOWN_NUMBER;
        }
        // The client authentication value is masked in the log
        List<String> logParams = new ArrayList<String>();
        for (RequestParam param : paramList) {
            logParams.add(KEY_RESERVE1.equals(param.first) ? param.first + "=****" : param.toString());
        }
        Logger.log("Connect.sendRequest paramList=" + logParams);
        HttpClient client = new HttpClient();
        if (!"32110".equals(serviceId)) {
            lastErrorCode = client.post(url, paramList);
        } else {
            lastErrorCode = client.postWithDefaultTimeout(url, paramList);
        }
        // Clearing responseData makes steps that read it afterwards see no reply.
        if (lastErrorCode != 0) {
            responseData = null;
            setErrorFromReturnCode(lastErrorCode);
            return false;
        }
        String response = decodeBytes(client.responseBody);
        Hashtable<String,String> table = parseQuery(response);
        responseData = table;
        if (isSaved) {
            savedResponse = table;
        }
        Logger.log("Connect.sendRequest resultData=" + responseData);
        return processResponse(responseData);
    }

    private static boolean isEmptyString(String str) {
        return str == null || str == "";
    }

    /**
     * Shows the labelled item for msgId, not errorMessage.
     */
    private static void showErrorDialogById(String msgId) {
        Logger.log("showErrorDialog msgId=" + msgId);
        MessageDialog dialog = new MessageDialog(DIALOG_ALERT, getLabeledItem(msgId));
        dialog.execute();
    }

    /**
     * Shows errorMessage as left by whichever request set it last.
     */
    private static void showErrorDialog() {
        Logger.log("showErrorDialog msg=" + errorMessage);
        MessageDialog dialog = new MessageDialog(DIALOG_ALERT, errorMessage);
        dialog.execute();
    }

    /**
     * The dialog text is the current errorMessage, a newline, then the labelled item, so the last
     * failure stays in view. A confirmation resumes the animation, creating one at animationMode if
     * the flow had none; runRequestFlow's finally stops it.
     */
    private static boolean showConfirmDialog(String msgId) {
        Logger.log("showConfirmDialog msgId=" + msgId);
        String msg = errorMessage + "\n" + getLabeledItem(msgId);
        MessageDialog dialog = new MessageDialog(2, msg);
        dialog.execute();
        if (dialog.answered) {
            if (animation != null) {
                animation.stopTimer();
                animation.startAnimation();
            } else {
                animation = new AnimationScreen();
                animation.show(animationMode);
            }
        }
        return dialog.answered;
    }

    /**
     * Key/value pair posted by HttpClient; toString gives the key=value form seen in the request
     * logs.
     */
    static class RequestParam extends Pair<String,String> {
        RequestParam(String first, String second) {
            super(first, second);
        }

        @Override
        public String toString() {
            return String.valueOf(first) + "=" + String.valueOf(second);
        }
    }
}
