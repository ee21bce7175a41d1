/*
 * Runs a step-by-step sign-up flow and a device-change flow on the DisplayScreen framework. Each
 * step is a new ServiceScreen built from a screen code: the constructor calls the matching layout
 * builder, and onSelect sends button ids to the handler for the same code. Static fields carry
 * data between these short-lived instances, above all personalInfo, securityCode, jmbNumber,
 * sessionEnded and serviceEnabled. The start menu sets InputChecker.statusCode, which then picks
 * images, config keys and request codes in every later step. Server calls go through
 * CardRequestService, and most handlers treat 0 as success, -1 as application exit and -2 as
 * cancelling the session.
 */
package app.charge;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.MessageDialog;
import app.area.ViewSettings;
import waon.app.App;
import waon.app.R;
import waon.app.TopScreen;

public class ServiceScreen extends DisplayScreen {
    /**
     * Set to the device-change screen code when that screen is built; it is public and static, so
     * it outlives the instance.
     */
    public static String previousScreen = "";
    /**
     * Set only by the two-argument constructor and null otherwise, so only the KMG401 builder and
     * confirmModelChange may read it.
     */
    private Map<String, String> params;
    /**
     * Set true once the device change completes (KMG402) and reset to false on every -2 cancel;
     * onStartupAction checks it to refresh state and close instead of re-reading the status bits.
     */
    private static boolean sessionEnded = false;
    /**
     * Copied from the w_security_cd response value after a successful registration request; being
     * static, it keeps the last value across screens.
     */
    private static String securityCode;
    /**
     * Holds jmb_no from the last successful 01160 response and is shown on the completion screen
     * for status "03".
     */
    private static String jmbNumber;
    /**
     * Eleven slots shared by the form, confirm and registration steps: 0 knj_sname, 1 knj_name, 2
     * kana_sname, 3 kana_name, 4 birthday, 5 tel_no, 6 mail_add_mobile, 7 mail_permit code, 8
     * password, 9 its confirmation and 10 jmb_no. Status "02" creates it in buildPersonalInfoForm,
     * and status "03" creates it in verifyJmbCredentials.
     */
    private static String[] personalInfo;
    /**
	 JMB\u756a\u53f7\u306e\u30d7\u30ec\u30d5\u30a3\u30c3\u30af\u30b9(7\u6841\u304c\u5165\u529b\u3055\u308c\u3066\u304d\u305f\u6642\u306b\u7121\u6761\u4ef6\u306b\u30d7\u30ec\u30d5\u30a3\u30c3\u30af\u30b9)
	*/
    private static String jmbPrefix = "00";
    /**
     * Index 0 holds status bit 1 and, when true, hides menu entry 3; index 1 holds status bit 2
     * and, when true, hides entries 1 and 2. Both drop to false if reading the bits throws.
     */
    private static boolean[] serviceEnabled = new boolean[2];

    /**
     * Each screen code runs at most one branch: "START" is mapped to KMGZ00 first, and KMG402 and
     * JMBNO_REGIST do work instead of laying out widgets.
     */
    public ServiceScreen(String pScreenName) {
        super(pScreenName);
        params = null;
        if(pScreenName=="START") screenName="KMGZ00"; else screenName = pScreenName;
        if(screenName == "KMG000") buildServiceRulesScreen();
        if(screenName == "KMG001") buildPersonalInfoForm();
        // Reads the shared personalInfo, so submitPersonalInfo (or submitGuardianInfo) must have
        // filled it before this screen is created.
        if(screenName == "KMG002") buildConfirmScreen(personalInfo);
        if(screenName == "KMG003") buildCompletionScreen(securityCode);
        if(screenName == "KMG004") buildJmbPasswordScreen(securityCode);
        if(screenName == "KMG008") buildGuardianScreen();
        if(screenName == "KMG400") buildModelChangeScreen();
        if(screenName == "KMG402") {
            // Set before the dialog so that, when control comes back to the start menu,
            // onStartupAction refreshes state and closes rather than offering the menu again.
            sessionEnded = true;
            new MessageDialog(100, screenName).execute();
            App.checkUpdates(false, true);
            InputChecker.sendPointInquiry( true);
        }
        if(screenName == "KMGZ00") initStartup();
        if(screenName == "JMBNO_REGIST") checkJmbRegistration();
    }

    /**
     * Used only for KMG401; pParams must hold the five device-change fields plus waon_bl,
     * waon_point_bl and ap_type, because the builder shows the last three and confirmModelChange
     * resends the first five.
     */
    public ServiceScreen(String pScreenName, Map<String, String> pParams) {
        super(pScreenName);
        params = pParams;
        if(pScreenName == "KMG401") buildWaonBalanceScreen();
    }

    /**
     * Ids are the widget ids given to addMenuButton, addCenterButton and addTextButton in each
     * builder; codes with no handler here, such as KMG402, ignore selections.
     */
    @Override
    public void onSelect(int id) {
        if(screenName == "KMG000") onAgreementAction(id);
        if(screenName == "KMG001") submitPersonalInfo(id);
        if(screenName == "KMG002") registerUser(id);
        if(screenName == "KMG003") onCompletionAction(id);
        if(screenName == "KMG004") verifyJmbCredentials(id);
        if(screenName == "KMG008") submitGuardianInfo(id);
        if(screenName == "KMG400") submitModelChange(id);
        if(screenName == "KMG401") confirmModelChange(id);
        if(screenName == "KMGZ00") onStartupAction(id);
    }

    /**
     * Leaving the form wipes every personalInfo slot, including the passwords and any values
     * copied from the credential check. On the completion screen, Back wakes a waiting thread
     * instead of closing.
     */
    @Override
    public void onBackPressed() {
        if(screenName == "KMG001") {
            for(int i = 0; i < personalInfo.length; i++) personalInfo[i] = "";
            finish();
        } else if(screenName == "KMG003") releaseWait(); else super.onBackPressed();
    }

    /**
     * Resets focus to id 0, the menu button on the completion screen, then notifies one thread
     * waiting on this object. The synchronized block is required because notify throws
     * IllegalMonitorStateException unless the caller holds the monitor.
     */
    private void releaseWait() {
        focusId = 0;
        synchronized (this) {
            notify();
        }
    }

    /**
     * y is a running vertical offset: each add call returns the height it used, and fixed gaps of
     * 25 or 50 are added between groups.
     */
    private void buildServiceRulesScreen() {
        int y = 0;
        if(InputChecker.statusCode == "02") y += addImage("KDFS00", 0, y); else
        if(InputChecker.statusCode == "03") y += addImage("KDFSZ1", 0, y);
        y += 25;
        String key;
        String idKey;
        if(InputChecker.statusCode == "02") {
            key = "WEB_ACS_SERVICE_RULE_NUM";
            idKey = "WEB_ACS_SERVICE_RULE_ITEM";
        } else
        if(InputChecker.statusCode == "03") {
            key = "WEB_JAL_SERVICE_RULE_NUM";
            idKey = "WEB_JAL_SERVICE_RULE_ITEM";
        } else {
            key = null;
            idKey = null;
        }
        // The config item gives how many rule links to show; with a value of 2, the loop adds
        // buttons 3 and 4 labelled by idKey + "1" and idKey + "2".
        int num = Integer.parseInt(AreaFileStore.getItemDefault( key));
        // Ids start at 3 so rule links never clash with 0 (menu), 1 (agree) and 2 (decline).
        for(int i = 0; i < num; i++) y += addTextButton(i + 3, AreaFileStore.getItemDefault( idKey + (i + 1)), 0, y);

        y += 50;
        y += addCenterButton(1, "KDFC06", "KDFC07", "", getContentWidthDp() / 2, y);
        addCenterButton(2, "KDFC09", "KDFC0A", "", getContentWidthDp() / 2, y + 5);
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * Ids 0 and 2 close, id 1 moves on, and any other id is a rule link whose URL key suffix is id
     * - 2. For example, id 4 opens key + "2", which matches the item label idKey + "2".
     */
    private void onAgreementAction(int id) {
        if(id == 0 || id == 2) finish();
        else if(id == 1) {
            DisplayScreen nextScreen = null;
            // Status "02" goes straight to the personal-info form; status "03" first asks for
            // credentials, and their check opens the form with prefilled values.
            if(InputChecker.statusCode == "02") nextScreen = new ServiceScreen("KMG001");
            else if(InputChecker.statusCode == "03") nextScreen = new ServiceScreen("KMG004");
            else nextScreen = null;

            if(nextScreen != null) nextScreen.execute();
        } else {
            String key;
            if(InputChecker.statusCode == "02") {
                key = "WEB_ACS_SERVICE_RULE_URL";
            } else if(InputChecker.statusCode == "03") {
                key = "WEB_JAL_SERVICE_RULE_URL";
            } else {
                key = null;
            }
            InputChecker.openUrl(AreaFileStore.getItemDefault( key + (id - 2)));
        }
    }

    private void buildPersonalInfoForm() {
        // A fresh blank array only for status "02"; for "03" the array filled by
        // verifyJmbCredentials is kept so its values prefill the fields below.
        if(InputChecker.statusCode == "02")
            personalInfo = new String[11];
        if(InputChecker.statusCode == "02")
            for(int i = 0; i < personalInfo.length; i++) personalInfo[i] = "";
        int y = 0;
        if(InputChecker.statusCode == "02") y += addImage("KDFS95", 0, y); else
        if(InputChecker.statusCode == "03") y += addImage("KDFSZZ", 0, y);
        addText("漢字氏名", 0, y);
        addText("姓", 105, y);
        // The configured name limits are halved with integer division, so a config value of 21
        // allows 10 characters.
        addEditText(2, personalInfo[0], 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KNJSNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("名", 105, y);
        addEditText(3, personalInfo[1], 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KNJNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("カナ氏名", 0, y);
        addText("姓", 105, y);
        addEditText(4, personalInfo[2], 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("名", 105, y);
        addEditText(5, personalInfo[3], 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX") / 2);
        y += 25;
        addText("生年月日", 0, y);
        addEditText(6, personalInfo[4], 0, 1, 105, y, 205, AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"));
        y += 25;
        y += addImage("KDFS04", 0, y);
        addText("電話番号", 0, y);
        addEditText(7, personalInfo[5], 0, 1, 105, y, 205, AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"));
        y += 25;
        y += addImage("KDFS05", 0, y);
        y += 25;
        y += addText("ﾒｰﾙｱﾄﾞﾚｽ", 0, y);
        y += addEditText(8, personalInfo[6], 0, 2, 0, y, 310, AreaFileStore.getItemIntDefault("INCHK_MAILADR_DIGIT_MAX")) ;
        y += addImage("KDFS07", 0, y);
        // Entry 0 is the permit text and entry 1 the refusal text; their values are the configured
        // integer codes as strings, and the chosen one ends up in personalInfo[7].
        String[] choiceItems = new String[] {
            "", ""
        };
        String[] choiceValues = new String[] {
            "", ""
        };
        boolean[] choiceFlags = {
            false, true
        };
        choiceItems[0] = AreaFileStore.getItemDefault("MAIL_PERMITOK_STR");
        choiceItems[1] = AreaFileStore.getItemDefault("MAIL_PERMITNG_STR");
        choiceValues[0] = "" + AreaFileStore.getItemIntDefault("MAIL_PERMITOK_CODE");
        choiceValues[1] = "" + AreaFileStore.getItemIntDefault("MAIL_PERMITNG_CODE");
        y += addChoiceListWithFlags(9, choiceItems, choiceValues, 1, 137, y, 173, 
                choiceFlags, 0) ;
        y += 25;
        if(InputChecker.statusCode == "02") y += addImage("KDFS0A", 0, y); else
        if(InputChecker.statusCode == "03")
            y += addImage("KDFSZ9", 0, y);
        addText("ﾊﾟｽﾜｰﾄﾞ", 0, y);
        // Both password fields always start empty rather than from personalInfo, so the user must
        // type them again every time the form is rebuilt.
        addEditText(10, "", 1, 2, 137, y, 173, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
        y += 25;
        addText("ﾊﾟｽﾜｰﾄﾞ確認", 0, y);
        y += addEditText(11, "", 1, 2, 137, y, 173, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2")) ;
        y += 25;
        // Lets the user choose between hiding and showing the password, with values "0" and "1".
        addLinkedSpinner(12, new String[] {
             App.getAppContext().getString(R.string.hide_password), App.getAppContext().getString(R.string.show_password)
        }, new String[] {
            "0", "1"
        }, null, 1, 137, y, 173, new boolean[] {
            true, true
        }, 2);
        addMenuButton(1, "KDFM0O", "KDFM0P", "");
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 2;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * Id 0 clears all slots and closes the screen. Id 1 copies widgets into slots, validates them
     * in order and opens the next step; the first failed check returns and leaves the user on the
     * form.
     */
    private void submitPersonalInfo(int id) {
        if(id == 0) {
            for(int i = 0; i < personalInfo.length; i++) personalInfo[i] = "";
            finish();
        }
        if(id == 1) {
            int[] ids = {
                2, 3, 4, 5, 6, 7, 8, 9, 10, 11
            };
            // Widget ids 2–11 map to slots 0–9, so the choice list (9) lands in slot 7 and the two
            // password fields (10, 11) in slots 8 and 9; slot 10 is not touched, so a number from
            // the credential check survives.
            for(int i = 0; i < ids.length; i++) personalInfo[i] = getInputText(ids[i]);
            
            // clear the password fields
            setEditText(10, "");
            // The password widgets are cleared right after being read, so they are already empty
            // if a check below fails; the values stay in personalInfo[8] and [9].
            setEditText(11, "");
            
            if(!InputChecker.checkKanjiSeiName(personalInfo[0])) return;
            if(!InputChecker.checkKanjiName(personalInfo[1])) return;
            if(!InputChecker.checkKanaSeiName(personalInfo[2])) return;
            if(!InputChecker.checkKanaName(personalInfo[3])) return;
            if(!InputChecker.checkBirthday(personalInfo[4])) return;
            if(!InputChecker.checkTelNo(personalInfo[5])) return;
            if(!InputChecker.checkEmail(personalInfo[6])) return;
            if(!InputChecker.checkPasswordConfirm(personalInfo[8], personalInfo[9]))
                return;
            DisplayScreen nextScreen;
            // isAdult on the birthday slot picks the next step: adults go directly to
            // confirmation, and others go to the guardian form, whose submit then opens KMG002.
            if(InputChecker.isAdult(personalInfo[4])) {
                nextScreen = new ServiceScreen("KMG002");
            } else {
                nextScreen = new ServiceScreen("KMG008");
                setTitle(screenName);
            }
            nextScreen.execute();
            System.gc();
        }
    }

    /**
     * pPersonalInfo is the shared array itself, so the assignment leaves the static field
     * unchanged.
     */
    private void buildConfirmScreen(String[] pPersonalInfo) {
        personalInfo = pPersonalInfo;
        String mailPermit = "";
        int shift = 20;
        // The value column starts 20 past the width of the label text; w is the remaining content
        // width minus an 8 margin.
        int labelW = getTextWidth("漢字氏名:") + shift;
        int w = (getContentWidthDp() - labelW) - 8;
        int y = 0;
        addText("漢字氏名:", 0, y);
        y += addScrollableText(personalInfo[0].concat("　" + personalInfo[1]), labelW, y, w);
        addText("カナ氏名:", 0, y);
        y += addScrollableText(personalInfo[2].concat("　" + personalInfo[3]), labelW, y, w);
        // Turns an 8-character yyyyMMdd birthday into yyyy/MM/dd with substrings 0–4, 4–6 and 6–8;
        // a shorter string would throw StringIndexOutOfBoundsException, and checkBirthday runs
        // before this screen is reached.
        String birthDate = (personalInfo[4].substring(0, 4) + "/") + personalInfo[4].substring(4, 6) + "/" + personalInfo[4].substring(6, 8);
        addText("生年月日:", 0, y);
        y += addText(birthDate, labelW, y);
        addText("電話番号:", 0, y);
        y += addText(personalInfo[5], labelW, y);
        y += addText("ﾒｰﾙｱﾄﾞﾚｽ:", 0, y);
        y += addScrollableText(" " + personalInfo[6], 0, y, getContentWidthDp() - 8);
        // Only "1" and "0" produce a label, and any other code leaves the line blank.
        if(personalInfo[7].equalsIgnoreCase("1")) {
            mailPermit = AreaFileStore.getItemDefault("MAIL_PERMITOK_STR");
        } else
        if(personalInfo[7].equalsIgnoreCase("0")) {
            mailPermit = AreaFileStore.getItemDefault("MAIL_PERMITNG_STR");
        }
        addText("お得な情報:", 0, y);
        y += addText(mailPermit, getTextWidth("お得な情報:") + shift, y);
        String maskedPassword = "";
        // One asterisk per character, so an 8-character password shows as "********".
        for(int i = 0; i < personalInfo[8].length(); i++) maskedPassword += "*";
        addText("ﾊﾟｽﾜｰﾄﾞ :", 0, y);
        y += addText(maskedPassword, labelW, y);
        
        // The number in slot 10 is shown only for status "03", matching the jmb_no field that
        // registerUser sends only in that case.
        if(InputChecker.statusCode == "03") {
            addText("JMB番号:", 0, y);
            y += addText(personalInfo[10], labelW, y);
        }
        
        y += 25;
        if(InputChecker.statusCode == "02") y += addImage("KDFS02", 0, y); else
        if(InputChecker.statusCode == "03") y += addImage("KDFSZ6", 0, y);
        y += 25;
        addCenterButton(1, "KDFC00", "KDFC01", "", getContentWidthDp() / 2, y);
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * On confirm, builds the registration request from personalInfo and sends it with code 01120
     * ("02") or 01150 ("03"). On success it captures the security code and moves to completion, or
     * to the second registration step for "03".
     */
    private void registerUser(int id) {
        if (id == 1) {
            ViewSettings request = new ViewSettings();
            request.putValue("knj_sname", personalInfo[0]);
            request.putValue("knj_name", personalInfo[1]);
            request.putValue("kana_sname", personalInfo[2]);
            request.putValue("kana_name", personalInfo[3]);
            request.putValue("birthday", personalInfo[4]);
            request.putValue("tel_no", personalInfo[5]);
            request.putValue("mail_add_mobile", personalInfo[6]);
            // The code is prefixed with "0", so a stored "1" is sent as "01".
            request.putValue("mail_permit", "0" + personalInfo[7]);            
            // The password goes out as the SHA-1 hex digest of slot 8; the confirmation in slot 9
            // is not sent.
            request.putValue("pwd", InputChecker.sha1Hex(personalInfo[8]));
            if (InputChecker.statusCode == "03") {
                request.putValue("jmb_no", personalInfo[10]);
            }
            request.setPosition(0);
            request.setVisible(false);
            int ret = 0;
            if(InputChecker.statusCode == "02") ret = CardRequestService.executeNoRead("01120", request); else if(InputChecker.statusCode == "03")
                ret = CardRequestService.executeNoRead("01150", request);

            if(ret == 0) {
                Hashtable<String, String> resultParams = CardRequestService.getLastResponse();
                // If the response has no w_security_cd, the earlier securityCode value is kept.
                if(resultParams.get("w_security_cd") != null) securityCode = resultParams.get("w_security_cd");
                if(InputChecker.statusCode == "02") {
                    new ServiceScreen("KMG003").execute();
                } else if (InputChecker.statusCode == "03") {
                    // the constructor runs the JMB registration itself
                    new ServiceScreen("JMBNO_REGIST");
                }
            } else if (ret == -1) {
                App.exitApp();
            } else if(ret == -2) {
                sessionEnded = false;
                cancel();
            }
        } else if(id == 0) finish();
    }

    /**
     * Sends 01160 and loops on its status. A -5 status reads jmb_lnk_st from the response,
     * defaulting to "2" when absent: "0", "1" or "2" resend 01160, and "3" sends 20150 through
     * executeWithIcRead. The loop has no retry limit and ends only on 0, -1, -2 or an unrecognised
     * status or link value.
     */
    private void checkJmbRegistration() {
        ViewSettings request = new ViewSettings();
        request.setPosition(0);
        request.setVisible(false);
        int cmdStatus = CardRequestService.executeWithRead("01160", request);
        Hashtable<String, String> resultParams = null;
        String jmb_lnk_st = null;
        // The response is re-read on every pass, so each branch sees the result of the request
        // just made.
        do {
            resultParams = CardRequestService.getLastResponse();
            if (cmdStatus == 0) {
                // jmb_lnk_st is null on the first pass, so an immediate success goes to
                // completion. Success after a "3" retry shows the KMG101_CANCEL dialog instead.
                if ("3".equals(jmb_lnk_st)) {
                    new MessageDialog(100, "KMG101_CANCEL").execute();
                    return;
                }
                if (resultParams.get("w_security_cd") != null) {
                    securityCode = resultParams.get("w_security_cd");
                }
                if (resultParams.get("jmb_no") != null) {
                    jmbNumber = resultParams.get("jmb_no");
                }
                new ServiceScreen("KMG003").execute();
                return;
            } else if (cmdStatus == -1) {
                App.exitApp();
                return;
            } else if(cmdStatus == -2) {
                sessionEnded = false;
                cancel();
                return;
            } else if(cmdStatus == -5) {
                // without a link status the request is retried as status "2"
                if (resultParams == null || resultParams.get("jmb_lnk_st") == null) {
                    jmb_lnk_st = "2";
                } else {
                    jmb_lnk_st = resultParams.get("jmb_lnk_st");
                }

                if ("0".equals(jmb_lnk_st) || "1".equals(jmb_lnk_st) || "2".equals(jmb_lnk_st)) {
                    ViewSettings nextRequest = new ViewSettings();
                    nextRequest.setPosition(0);
                    nextRequest.setVisible(false);
                    cmdStatus = CardRequestService.executeWithRead("01160", nextRequest);
                } else if ("3".equals(jmb_lnk_st)) {
                    ViewSettings nextRequest = new ViewSettings();
                    nextRequest.setPosition(0);
                    nextRequest.setVisible(false);
                    cmdStatus = CardRequestService.executeWithIcRead("20150", nextRequest);
                } else {
                    break;
                }
            } else {
                break;
            }
        } while(true);

        // Reached only through a break, meaning a status other than 0, -1, -2 or -5, or a link
        // status outside "0"–"3".
        InputChecker.showErrorAndExit("予期しないエラーが発生しました。"
                + "アプリケーションを終了します。(KMMZZZ)");
    }

    /**
     * A refreshState result of 8001 aborts with the error-and-exit dialog before any widget is
     * added. Otherwise the screen shows AppState.waonNo and, for "03", jmbNumber.
     */
    private void buildCompletionScreen(String pSecurityCode) {
        if(AppState.refreshState(false) == 8001) {
            InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            return;
        }
        int y = 0;
        if(InputChecker.statusCode == "02") {
            y += addImage("KDFS03", 0, y);
            // Status "02" focuses the menu button (id 0), and status "03" focuses the download
            // button (id 1).
            focusId = 0;
        } else if(InputChecker.statusCode == "03") {
            y += addImage("KDFSZ3", 0, y);
            focusId = 1;
        }
        y += 25;
        addText("WAON番号", 0, y);
        y += 25;
        addText(AppState.waonNo, 10, y);
        y += 25;
        if (InputChecker.statusCode == "03") {
            y += addText("JMB番号", 0, y);
            y += addText(jmbNumber, 10, y);
            // The download button is added only when the JAL_APL_DL_URL config value is non-null
            // and non-empty.
            String url = AreaFileStore.getItemDefault("JAL_APL_DL_URL");
            if (url != null && !"".equals(url)) {
                addMenuButton(1, "KDFMaE", "KDFMaF", "");
            }
        }
        addMenuButton(0, "KDFM00", "KDFM01", "");
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }

    /**
     * Id 0 checks for updates, sets the top screen's display code to "-", refreshes state and
     * cancels out of the flow; id 1 opens the configured download URL.
     */
    private void onCompletionAction(int id) {
        if (id == 0) {
            App.checkUpdates(false, true);
            TopScreen.setDisplayCode("-");
            AppState.refreshState(false);
            cancel();
        } else if (id == 1) {
            InputChecker.openUrl(AreaFileStore.getItemDefault("JAL_APL_DL_URL"));
        }
    }

    private void buildJmbPasswordScreen(String pSecurityCode) {
        // The fields start at x 125, and subtracting 133 leaves an 8 margin on the right; a
        // 320-wide content area gives 187.
        int w = getContentWidthDp() - 133;
        int y = 0;
        y += addImage("KDFS09", 0, y);
        addText("JMB番号", 0, y);
        addEditText(2, "", 0, 1, 125, y, w, AreaFileStore.getItemIntDefault("INCHK_JMB_NO_DIGIT_MAX"));
        y += 25;
        addText("JMBﾊﾟｽﾜｰﾄﾞ", 0, y);
        y += addEditText(3, "", 1, 1, 125, y, w, AreaFileStore.getItemIntDefault("INCHK_JMB_PWD_DIGIT_MAX2"));
        addLinkedSpinner(4, new String[] {
             App.getAppContext().getString(R.string.hide_password), App.getAppContext().getString(R.string.show_password)
        }, new String[] {
            "0", "1"
        }, null, 1, 125, y, w, new boolean[] {
            true
        }, 1);
        addMenuButton(1, "KDFM0O", "KDFM0P", "");
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 2;
        setSoftKeyLabels("戻る", "");
    }

    private void verifyJmbCredentials(int id) {
        // The array is recreated on every selection, even Back, so the form later shows only what
        // this response returns, with blanks elsewhere.
        personalInfo = new String[11];
        for(int i = 0; i < personalInfo.length; i++) personalInfo[i] = "";

        if(id == 0) finish();
        if(id == 1) {
            String[] jmbResult = new String[2];
            for(int i = 0; i < jmbResult.length; i++) jmbResult[i] = getInputText(i + 2);

            // clear the password field
            setEditText(3, "");

            if(!InputChecker.checkJmbNo(jmbResult[0])) return;
            if(!InputChecker.checkJmbPassword(jmbResult[1])) return;
            // A 7-digit number gets jmbPrefix in front: "1234567" becomes "001234567"; numbers of
            // any other length are sent as typed.
            if(jmbResult[0].length() == 7) jmbResult[0] = jmbPrefix + jmbResult[0];
            ViewSettings request = new ViewSettings();
            request.putValue("jmb_no", jmbResult[0]);
            request.putValue("jmb_pwd", jmbResult[1]);
            request.setPosition(0);
            request.setVisible(false);
            int ret = CardRequestService.executeNoRead("01140", request);
            if(ret == 0) {
                Hashtable<String, String> resultParams = CardRequestService.getLastResponse();
                StringBuilder mailAdd = new StringBuilder();
                if(resultParams.get("jmb_kanji_sei") != null) personalInfo[0] = resultParams.get("jmb_kanji_sei");
                if(resultParams.get("jmb_kanji_mei") != null) personalInfo[1] = resultParams.get("jmb_kanji_mei");
                if(resultParams.get("jmb_kana_sei") != null) personalInfo[2] = resultParams.get("jmb_kana_sei");
                if(resultParams.get("jmb_kana_mei") != null) personalInfo[3] = resultParams.get("jmb_kana_mei");
                if(resultParams.get("jmb_bdt") != null) personalInfo[4] = resultParams.get("jmb_bdt");
                if(resultParams.get("jmb_tel_no") != null) personalInfo[5] = resultParams.get("jmb_tel_no");
                // The address is joined from its two response parts, and "@" is added only when a
                // domain part exists, so a lone local part is stored without it.
                if(resultParams.get("jmb_mob_add_local_part") != null) mailAdd.append(resultParams.get("jmb_mob_add_local_part"));
                if(resultParams.get("jmb_mob_add_domain_part") != null) {
                    mailAdd.append("@");
                    mailAdd.append(resultParams.get("jmb_mob_add_domain_part"));
                }
                personalInfo[6] = mailAdd.toString();
                // Slot 10 takes the server's jmb_no, which the confirm screen shows and
                // registerUser sends for status "03".
                if(resultParams.get("jmb_no") != null) personalInfo[10] = resultParams.get("jmb_no");
                ServiceScreen nextScreen = new ServiceScreen("KMG001");
                nextScreen.execute();
            } else if(ret == -1) App.exitApp(); else if(ret == -2) {
                sessionEnded = false;
                cancel();
            }
            System.gc();
        }
    }

    private void buildGuardianScreen() {
        int y = 0;
        // Adds a photo only when this screen's title is "KMGB10"; the same title check in
        // submitGuardianInfo sends the flow to MemberScreen.
        if("KMGB10".equals(title))
            y += addPhoto("KDFBZ4", 0, y);
        y += addImage("KDFS94", 0, y);
        y += 25;
        addText("漢字氏名", 0, y);
        addText("姓", 105, y);
        addEditText(2, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KNJSNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("名", 105, y);
        addEditText(3, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KNJNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("カナ氏名", 0, y);
        addText("姓", 105, y);
        addEditText(4, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("名", 105, y);
        addEditText(5, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX") / 2);
        y += 25;
        addText("保護者続柄", 0, y);
        // Entry 0 is blank with an empty value, so an unchanged choice hands an empty string to
        // checkRequired. The other values equal their display strings.
        String[] choiceitems = new String[] {
             "", "", "", "", "", ""
        };
        String[] choicevalues = new String[] {
             "", "", "", "", "", ""
        };
        choiceitems[1] = AreaFileStore.getItemDefault("RELATIONSHIP_FATHER_STR");
        choiceitems[2] = AreaFileStore.getItemDefault("RELATIONSHIP_MOTHER_STR");
        choiceitems[3] = AreaFileStore.getItemDefault("RELATIONSHIP_GRANDFATHER_STR");
        choiceitems[4] = AreaFileStore.getItemDefault("RELATIONSHIP_GRANDMOTHER_STR");
        choiceitems[5] = AreaFileStore.getItemDefault("RELATIONSHIP_OTHER_STR");
        choicevalues[1] = AreaFileStore.getItemDefault("RELATIONSHIP_FATHER_STR");
        choicevalues[2] = AreaFileStore.getItemDefault("RELATIONSHIP_MOTHER_STR");
        choicevalues[3] = AreaFileStore.getItemDefault("RELATIONSHIP_GRANDFATHER_STR");
        choicevalues[4] = AreaFileStore.getItemDefault("RELATIONSHIP_GRANDMOTHER_STR");
        choicevalues[5] = AreaFileStore.getItemDefault("RELATIONSHIP_OTHER_STR");
        addChoiceList(6, choiceitems, choicevalues, 1, 128, y, 182);
        addMenuButton(1, "KDFM0Q", "", "");
        addMenuButton(0, "KDFM0I", "", "");
        focusId = 2;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * Id 0 closes the screen. Id 1 reads widgets 2–7, validates the names and the relationship,
     * then opens MemberScreen KMGB11 for title "KMGB10" or the KMG002 confirm screen otherwise.
     */
    private void submitGuardianInfo(int id) {
        if(id == 0) finish();
        String[] guardianData = new String[6];
        if(id == 1) {
            for(int i = 0; i < guardianData.length; i++) guardianData[i] = getInputText(i + 2);
            if(!InputChecker.checkKanjiSeiName(guardianData[0])) return;
            if(!InputChecker.checkKanjiName(guardianData[1])) return;
            if(!InputChecker.checkKanaSeiName(guardianData[2])) return;
            if(!InputChecker.checkKanaName(guardianData[3])) return;
            if(!InputChecker.checkRequired(guardianData[4])) return;
            DisplayScreen nextScreen;
            if("KMGB10".equals(title)) {
                nextScreen = new MemberScreen("KMGB11");
            } else {
                nextScreen = new ServiceScreen("KMG002");
            }
            nextScreen.execute();
            System.gc();
        }
    }

    /**
     * The device-change password is entered as three fields of at most 3 characters each (ids
     * 3–5), followed by the identity fields with ids 6–9.
     */
    private void buildModelChangeScreen() {
        previousScreen = screenName;
        int y = addImage("KDFS40", 0, 0);
        y += 25;
        addText("機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, y);
        y += 25;
        addEditText(3, "", 0, 2, 0, y, 90, 3);
        addText("-", 95, y);
        addEditText(4, "", 0, 2, 110, y, 90, 3);
        addText("-", 205, y);
        addEditText(5, "", 0, 2, 220, y, 90, 3);
        y += 25;
        y += addImage("KDFS43", 0, y);
        y += 25;
        y += 25;
        y += addText("■本人認証", 0, y);
        y += 25;
        y += addImage("KDFS46", 0, y);
        y += 25;
        addText("カナ氏名", 0, y);
        addText("姓", 105, y);
        addEditText(6, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX") / 2);
        y += 25;
        addText("名", 105, y);
        addEditText(7, "", 0, 4, 128, y, 182, AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX") / 2);
        y += 25;
        addText("生年月日", 0, y);
        addEditText(8, "", 0, 1, 105, y, 205, AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"));
        y += 25;
        y += addImage("KDFS04", 0, y);
        addText("電話番号", 0, y);
        addEditText(9, "", 0, 1, 105, y, 205, AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"));
        y += 25;
        y += addImage("KDFS47", 0, y);
        addMenuButton(1, "KDFM0O", "KDFM0P", "");
        addMenuButton(2, "KDFMi6", "KDFMi7", "");
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 3;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * Id 1 validates the inputs, joins the three password parts ("123", "456", "789" become
     * "123456789") and sends 18110 through executeWithCheck. On 0 it adds waon_bl, waon_point_bl
     * and ap_type to the map and opens KMG401 with it; other return values stay here.
     */
    private void submitModelChange(int id) {
        if(id == 1) {
            if(!InputChecker.checkKshPassword(getInputText(3), getInputText(4), getInputText(5))) return;
            if(!InputChecker.checkKanaSeiName(getInputText(6))) return;
            if(!InputChecker.checkKanaName(getInputText(7))) return;
            if(!InputChecker.checkBirthday(getInputText(8))) return;
            if(!InputChecker.checkTelNo(getInputText(9))) return;
            Map<String, String> modelChangeData = new HashMap<>();
            modelChangeData.put("model_chng_pwd", getInputText(3) + getInputText(4) + getInputText(5));
            modelChangeData.put("kana_sname", getInputText(6));
            modelChangeData.put("kana_name", getInputText(7));
            modelChangeData.put("birthday", getInputText(8));
            modelChangeData.put("tel_no", getInputText(9));
            ViewSettings request = new ViewSettings();
            request.putValue("model_chng_pwd", modelChangeData.get("model_chng_pwd"));
            request.putValue("kana_sname", modelChangeData.get("kana_sname"));
            request.putValue("kana_name", modelChangeData.get("kana_name"));
            request.putValue("birthday", modelChangeData.get("birthday"));
            request.putValue("tel_no", modelChangeData.get("tel_no"));
            request.setPosition(0);
            request.setVisible(false);
            int ret = CardRequestService.executeWithCheck("18110", request);
            if(ret == 0) {
                Hashtable<String, String> resultParams = CardRequestService.getLastResponse();
                modelChangeData.put("waon_bl", resultParams.get("waon_bl"));
                modelChangeData.put("waon_point_bl", resultParams.get("waon_point_bl"));
                modelChangeData.put("ap_type", resultParams.get("ap_type"));
                DisplayScreen nextScreen = new ServiceScreen("KMG401", modelChangeData);
                nextScreen.execute();
            }
        }
        // Id 2 opens the configured inquiry URL and leaves the screen as it is.
        if(id == 2) InputChecker.openUrl(AreaFileStore.getItemDefault("INQUIRY_TEL_URL"));
        if(id == 0) finish();
    }

    /**
     * Chooses the header by ap_type "02" or "03". The point balance line is added only for "02",
     * and both amounts pass through formatThousands.
     */
    private void buildWaonBalanceScreen() {
        int y = 0;
        if("02".equals(params.get("ap_type"))) {
            y += addImage("KDFS41", 0, y);
        } else if("03".equals(params.get("ap_type"))) {
            y += addImage("KDFS44", 0, y);
        }
        y += 25;
        y += addText("WAON残高", 0, y);
        addText(InputChecker.formatThousands(params.get("waon_bl")), 0, y);
        y += 25;
        if("02".equals(params.get("ap_type"))) {
            y += addText("WAONﾎﾟｲﾝﾄ残高", 0, y);
            addText(InputChecker.formatThousands(params.get("waon_point_bl")).concat("ﾎﾟｲﾝﾄ"), 0, y);
        }
        y += 25;
        y += addCenterButton(1, "KDFC43", "KDFC44", "", getContentWidthDp() / 2, y);
        addMenuButton(0, "KDFM0I", "KDFM0J", "");
        focusId = 1;
        setSoftKeyLabels("戻る", "");
    }

    /**
     * Resends the same five device-change fields from params with code 18120. Success opens
     * KMG402, which marks the session ended; -1 shows the error-and-exit dialog; -2 cancels.
     */
    private void confirmModelChange(int id) {
        if(id == 1) {
            ViewSettings request = new ViewSettings();
            request.putValue("model_chng_pwd", params.get("model_chng_pwd"));
            request.putValue("kana_sname", params.get("kana_sname"));
            request.putValue("kana_name", params.get("kana_name"));
            request.putValue("birthday", params.get("birthday"));
            request.putValue("tel_no", params.get("tel_no"));
            request.setPosition(0);
            request.setVisible(false);
            int ret = CardRequestService.executeNoRead("18120", request);
            if(ret == 0) {
                DisplayScreen nextScreen = new ServiceScreen("KMG402");
                nextScreen.execute();
            } else if(ret == -1){
                InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            } else if(ret == -2) {
                sessionEnded = false;
                cancel();
            }
        }
        if(id == 0) finish();
    }

    /**
     * A refreshState result of 8001 exits the app. The two status bits then set which of menu
     * entries 1–3 are hidden, and focus moves to 3 when entries 1 and 2 are hidden. Entry 4 is
     * added after this logic and stays visible.
     */
    private void initStartup() {
        if(AppState.refreshState(false) == 8001)
            App.exitApp();
        try {
            serviceEnabled[0] = InputChecker.checkStatusBit(1);
            serviceEnabled[1] = InputChecker.checkStatusBit(2);
        } catch(Exception e) {
            serviceEnabled[0] = false;
            serviceEnabled[1] = false;
        }
        addImage("KDFSZ0", 0, 0);
        addMenuButton(1, "KDFMa0", "KDFMa1", "");
        addMenuButton(2, "KDFMaC", "KDFMaD", "");
        addMenuButton(3, "KDFMa3", "KDFMa4", "");
        focusId = 1;
        if(serviceEnabled[0]) setVisible(3, false);
        if(serviceEnabled[1]) {
            setVisible(1, false);
            setVisible(2, false);
            focusId = 3;
        }
        addMenuButton(4, "KDFMa9", "KDFMaA", "");
        setSoftKeyLabels("", "終了");
    }

    /**
     * Ids 1 and 2 set statusCode to "02" or "03" before starting the rules screen, and the flags
     * block entries that are hidden. Any id other than 4 then either closes (if sessionEnded) or
     * re-reads the status bits, hiding newly disabled entries and moving focus off a hidden one.
     */
    private void onStartupAction(int id) {
        if(!serviceEnabled[1] && (id == 1 || id == 2)) {
            if(id == 1) InputChecker.statusCode = "02";
            if(id == 2) InputChecker.statusCode = "03";
            new ServiceScreen("KMG000").execute();
        }
        if(!serviceEnabled[0] && id == 3) {
            new ServiceScreen("KMG400").execute();
        }
        if(id == 4) InputChecker.openUrl(AreaFileStore.getItemDefault("HANDLING_URL_ANDROID_STR")); else
        if(sessionEnded) {
            AppState.refreshState(false);
            cancel();
        } else
        try {
            if(AppState.refreshState(false) == 8001) App.exitApp();
            serviceEnabled[0] = InputChecker.checkStatusBit(1);
            if(serviceEnabled[0]) {
                setVisible(3, false);
                if(focusId == 3) focusId = 1;
            }
            serviceEnabled[1] = InputChecker.checkStatusBit(2);
            if(serviceEnabled[1]) {
                setVisible(1, false);
                setVisible(2, false);
                if(focusId == 1) focusId = 3;
            }
        } catch(Exception e) { }
    }
}
