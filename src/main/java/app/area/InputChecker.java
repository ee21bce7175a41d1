/*
 * Validates user-entered form values and holds small helpers for a charge and point flow:
 * formatting, byte arrays, hashing, dates and a few server requests. Each check method runs its
 * tests in a fixed order and stops at the first failure. It then passes that failure's code to
 * showError, which looks up "MSG_" plus the code in AreaFileStore and shows it in a MessageDialog,
 * and returns false; it returns true only when every test passes. Limits come from AreaFileStore
 * items and LoginDialog results, and account flags come from AppState. Lengths are counted in
 * MS932 bytes, so a double-byte character counts as two. Dates are yyyyMMdd strings built from the
 * device clock plus timeOffset, so setServerTime must run first for server time to apply.
 */
package app.area;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import app.charge.MemberScreen;
import app.charge.PaymentFlow;
import app.charge.ServiceScreen;
import waon.app.App;
import waon.app.TopScreen;

public class InputChecker {
  /**
   * Color.rgb packs each constant as an opaque ARGB int, with alpha 255.
   */
  public static final int WHITE = Color.rgb(255, 255, 255);
  public static final int BLACK = Color.rgb(0, 0, 0);
  public static final int RED = Color.rgb(255, 0, 0);
  public static final int LIGHT_BLUE = Color.rgb(128, 207, 226);
  public static final int IVORY = Color.rgb(255, 255, 247);
  public static final int NAVY = Color.rgb(26, 26, 55);
  public static final int ERROR_RED = Color.rgb(255, 25, 0);
  public static final float[] TEXT_SIZES = {20, 14, 18, 12.5f, 48};
  /**
   * sendPointInquiry sends its request only while this is "02"; clearSession sets it to the empty
   * string.
   */
  public static String mode;
  /**
   * executeCharge sets this to "03" when the status 5 path is taken; resetState sets it back to
   * null.
   */
  public static String statusCode;
  /**
   * Milliseconds added to System.currentTimeMillis() by currentTimestamp; it stays zero until
   * setServerTime runs, so until then the device clock is used as is.
   */
  private static long timeOffset = 0L;

  public InputChecker() {

  }

  /**
   * Test order is empty, then MS932 byte length from 1 to INCHK_KANANAME_DIGIT_MAX, then
   * characters. Because each katakana takes two bytes, a maximum of 20 admits at most 10
   * characters.
   */
  public static boolean checkKanaName(String val) {
    String errCode;
    if (!isNotEmpty(val)) {
      errCode = "KMMZ04";
    } else if (!hasByteLengthRange(val, 1,
        AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX"))) {
      errCode = "KMMZ0A";
    } else if (!isKanaChars(val)) {
      errCode = "KMMZ0U";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Only IllegalArgumentException from App.launchIntent is caught and turned into the MSG_KMMZ33
   * dialog and a false result; any other exception reaches the caller.
   */
  public static boolean openUrl(String url) {
    boolean result = false;
    try {
      App.launchIntent(1, new String[] {url});
      result = true;
    } catch (IllegalArgumentException e) {
      new MessageDialog(11, AreaFileStore.getLabeledItem("MSG_KMMZ33"))
          .execute();
    }
    return result;
  }

  /**
   * Same pipeline as checkKanjiSeiName but with its own length key and error codes; isKanjiBytes
   * also admits single-byte ASCII letters, each counted as one byte.
   */
  public static boolean checkKanjiName(String val) {
    String errCode;
    if (!isNotEmpty(val)) {
      errCode = "KMMZ02";
    } else if (!hasByteLengthRange(val, 1,
        AreaFileStore.getItemIntDefault("INCHK_KNJNAME_DIGIT_MAX"))) {
      errCode = "KMMZ08";
    } else if (!isKanjiBytes(val)) {
      errCode = "KMMZ0S";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Builds a format such as "%1$05d", so padNumber(7, 2) gives "07". A value wider than width is
   * not cut, so padNumber(123, 2) gives "123".
   */
  public static String padNumber(int value, int width) {
    return String.format("%1$0" + width + "d", value);
  }

  // Every character must be a double-byte MS932 katakana (or one of the allowed marks).
  private static boolean isKanaChars(String val) {
    int pos = 0;
    while (pos < val.length()) {
      // Each UTF-16 unit is encoded on its own, so the byte count belongs to exactly one
      // character; anything that encodes to one byte fails at the else branch.
      byte[] bytes = toBytesMs932(val.substring(pos, pos + 1));
      if (bytes.length == 2) {
        // The two bytes form a big-endian value: bytes 131 and 98 give 131*256+98 = 33634.
        int word = bytes[0] & 255;
        word = word * 256 + (bytes[1] & 255);
        // Because && binds tighter than ||, the values 33678, 33680 and 33681 always fail. Any
        // value outside 33600..33684 also fails unless it is 33115, 33116 or 33148. So 33634
        // passes.
        if (word == 33678 || word == 33680 || word == 33681
            || (word < 33600 || word > 33684) && word != 33115
            && word != 33116 && word != 33148) {
          return false;
        }
      } else {
        return false;
      }
      pos += 1;
    }
    return true;
  }

  /**
   * Right-justifies val to width with spaces, then turns every space into "0", including spaces
   * already inside val: padLeft("12", 5) gives "00012" and padLeft("a b", 4) gives "0a0b". A
   * longer val is returned unchanged.
   */
  public static String padLeft(String val, int width) {
    String padded = String.format("%1$" + width + "s", val);
    padded = padded.replace(" ", "0");
    return padded;
  }

  /**
   * Null or empty passes; otherwise the value must be exactly 25 ASCII letters or digits. No
   * dialog is shown on failure.
   */
  public static boolean checkOptionalAlnum25(String str) {
    if (str != null && str.length() != 0) {
      if (str.length() != 25) {
        return false;
      }

      if (!isAlnum(str)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Does nothing and returns false unless status bit 0 holds. Otherwise the chargeBits tail picks
   * action 3, 4 or 5, or leaves it at 0; the tails are distinct strings, so at most one matches.
   * The return value only reports whether bit 0 held, not whether a request succeeded.
   */
  public static boolean executeCharge() {
    boolean mayCharge = false;
    if (checkStatusBit(0)) {
      mayCharge = true;
      int nextAction = 0;
      if (checkStatusBit(3)) {
        nextAction = 3;
      } else if (checkStatusBit(4)) {
        nextAction = 4;
      } else if (checkStatusBit(5)) {
        // Set before the confirmation dialog, so it stays "03" whether the user accepts or
        // declines.
        statusCode = "03";
        nextAction = 5;
      }

      final MessageDialog d =
          new MessageDialog(2,
              AreaFileStore.getLabeledItem("MSG_KMMZ2S"));
      d.execute();
      // answered is the user's reply to dialog type 2. Action 5 goes to the ServiceScreen; every
      // other action sends the card request.
      if (d.answered) {
        if (nextAction == 5) {
          new ServiceScreen("JMBNO_REGIST");
        } else {
          ViewSettings param = new ViewSettings();
          param.setPosition(0);
          param.setVisible(true);
          if (nextAction == 3) {
            // Only action 3 attaches a MemberScreen as the request's listener; actions 0 and 4
            // send the request without one.
            param.setListener(new MemberScreen(""));
          }
          // Only a result of 0 leads to a follow-up screen, and action 0 gets none even then.
          final int code = CardRequestService.executeWithoutId(param);
          if (code == 0) {
            DisplayScreen screen;
            if (nextAction == 3) {
              screen = new MemberScreen("KMG412");
              screen.execute();
            } else if (nextAction == 4) {
              screen = new MessageDialog(100, "KMG101");
              screen.execute();
            }
          }
        }
      } else {
        // Declining exits the app only on the status 5 path; the other paths just return true.
        if (nextAction == 5) {
          App.exitApp();
        }
      }
    }
    return mayCharge;
  }

  /**
   * Asks with dialog type 2, like executeCharge, and returns the user's answer without other side
   * effects.
   */
  public static boolean confirmAutoChargeRequest() {
    final MessageDialog d =
        new MessageDialog(2,
            AreaFileStore.getLabeledItem("MSG_KMMZ6X"));
    d.execute();
    return d.answered;
  }

  /**
   * The entered number is in units of DL_ENABLE_VALUE_UNIT: "5" with a unit of 1000 becomes 5000.
   * That value is then checked against chkAmount, T1_CHRG_LMT and the remaining-value limit. A
   * single "0" gets past hasNoLeadingZero and is caught as KMMZ66.
   */
  public static boolean checkDownAmount(String str, int chkAmount) {
    String errCode = "";
    if (!isNotEmpty(str)) {
      errCode = "KMMZ63";
    } else if (!isDigits(str)) {
      errCode = "KMMZ64";
    } else if (!hasNoLeadingZero(str)) {
      errCode = "KMMZ4B";
    } else if (!hasByteLengthRange(str, 1,
        AreaFileStore.getItemIntDefault("INCHK_WAONDOWN_DIGIT_MAX"))) {
      errCode = "KMMZ65";
    } else {
      int amount = Integer.parseInt(str);
      amount *= AreaFileStore.getItemIntDefault("DL_ENABLE_VALUE_UNIT");
      if (amount == 0) {
        errCode = "KMMZ66";
      } else if (amount > chkAmount) {
        errCode = "KMMZ67";
      } else if (amount > Integer.parseInt(LoginDialog.getResult("T1_CHRG_LMT"))) {
        errCode = "KMMZ68";
      } else if (!isWithinRemainLimit(amount)) {
        errCode = "KMMZ69";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  /**
   * val is in seconds, so it is scaled to milliseconds before the local clock is subtracted: a
   * server 5 seconds ahead gives an offset of 5000. A non-numeric val throws NumberFormatException
   * and keeps the old offset.
   */
  public static void setServerTime(String val) {
    timeOffset =
        Long.parseLong(val) * 1000L - System.currentTimeMillis();
  }

  /**
   * The length must equal either INCHK_JMB_NO_DIGIT_MAX or INCHK_JMB_NO_DIGIT_MIN exactly; lengths
   * between the two fail. Length is tested before digits, so "12a" of a valid length reports
   * KMMZ6D.
   */
  public static boolean checkJmbNo(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ6B";
    } else if (!hasByteLength(str, AreaFileStore.getItemIntDefault("INCHK_JMB_NO_DIGIT_MAX"))
        && !hasByteLength(str, AreaFileStore.getItemIntDefault("INCHK_JMB_NO_DIGIT_MIN"))) {
      errCode = "KMMZ6C";
    } else if (!isDigits(str)) {
      errCode = "KMMZ6D";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  // Dates are yyyyMMdd strings; returns the two values to apply for the current yearly period.
  private static int[] resolvePointBalances(String sDate, String eDate,
                                            String nowDate, int startPoints, int endPoints) {
    // An empty nowDate is replaced by today's date in server-adjusted time.
    if ("".equals(nowDate)) {
      nowDate = currentTimestamp(0);
    }
    boolean isRequestDate;
    String checkDate;
    int[] result = new int[2];
    // Dates compare as integers, which keeps yyyyMMdd order. Adding 10000 gives the same day one
    // year after sDate, so any now inside the first year returns (startPoints, endPoints).
    if (isLessThan(nowDate, String.valueOf(Integer.parseInt(sDate) + 10000))) {
      result[0] = startPoints;
      result[1] = endPoints;
      return result;
    }
    // checkDate is sDate's month and day in now's year, moved back one year if now has not reached
    // it yet. It is therefore the latest anniversary on or before now: for sDate Y0301 and now
    // Z0115 it becomes (Z-1)0301.
    checkDate = Integer.toString(parseYear(nowDate)) + extractMonthDay(sDate);
    if (isLessThan(nowDate, checkDate)) {
      checkDate = Integer.toString(parseYear(nowDate) - 1) + extractMonthDay(sDate);
    }
    // While that latest anniversary is still no later than eDate, both values are kept.
    if (isLessThan(checkDate, eDate) || checkDate.equals(eDate)) {
      result[0] = startPoints;
      result[1] = endPoints;
      return result;
    }

    if (checkDate.equals(sDate)) {
      result[0] = startPoints;
      result[1] = endPoints;
      return result;
    }
    // Three conditions: now's month-day one year earlier is before eDate, the anniversary has
    // arrived, and eDate is no later than it. In that window the start value moves to the second
    // slot and the first becomes 0.
    isRequestDate = isLessThan(Integer.toString(parseYear(nowDate) - 1) + extractMonthDay(nowDate), eDate)
        && (isLessThan(checkDate, nowDate) || checkDate.equals(nowDate))
        && (isLessThan(eDate, checkDate) || eDate.equals(checkDate));
    if (isRequestDate) {
      result[0] = 0;
      result[1] = startPoints;
      return result;
    }
    // temp is the anniversary one year before checkDate; when both sDate and eDate come before it,
    // both slots are zeroed.
    String temp = Integer.toString(parseYear(checkDate) - 1) + extractMonthDay(checkDate);
    if (isLessThan(eDate, temp) && isLessThan(sDate, temp)) {
      result[0] = 0;
      result[1] = 0;
      return result;
    }
    // Otherwise, when both sDate and eDate come before checkDate, this returns the same (0,
    // startPoints) shape as the request-date window.
    if (isLessThan(eDate, checkDate) && isLessThan(sDate, checkDate)) {
      result[0] = 0;
      result[1] = startPoints;
      return result;
    }
    result[0] = startPoints;
    result[1] = endPoints;
    return result;
  }

  /**
   * Length runs from INCHK_JMB_PWD_DIGIT_MIN to INCHK_JMB_PWD_DIGIT_MAX2 in bytes, and the
   * characters are limited by isAsciiPassword.
   */
  public static boolean checkJmbPassword(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ6E";
    } else if (!hasByteLengthRange(str,
        AreaFileStore.getItemIntDefault("INCHK_JMB_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_JMB_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6F";
    } else if (!isAsciiPassword(str)) {
      errCode = "KMMZ6G";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Accepts ASCII letters, digits and the listed marks. Space, apostrophe, '*', '?', backslash,
   * backquote, '|', '}' and '~' fail, and so does any non-ASCII character. An empty string returns
   * true, so callers test for emptiness first.
   */
  public static boolean isAsciiPassword(String str) {
    int len = str.length();
    int i;
    char c;

    for (i = 0; i < len; i++) {
      c = str.charAt(i);
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
          && (c < '0' || c > '9') && c != '!' && c != '\"'
          && c != '#' && c != '$' && c != '%' && c != '&'
          && c != '(' && c != ')' && c != '+' && c != ','
          && c != '-' && c != '.' && c != '/' && c != ':'
          && c != ';' && c != '<' && c != '=' && c != '>'
          && c != '@' && c != '[' && c != ']' && c != '^'
          && c != '_' && c != '{') {
        return false;
      }
    }

    return true;
  }

  /**
   * The configured constant is split evenly across three fields by integer division: 12 gives 4,
   * and 13 also gives 4. Each field must be exactly that many bytes. All three are tested for
   * emptiness, then all three for letters and digits, then all three for length.
   */
  public static boolean checkKshPassword(String pwd, String pwd1, String pwd2) {
    String errCode;
    int limit = AreaFileStore.getItemIntDefault("INCHK_KSHPWD_DIGIT_CONST");
    limit /= 3;

    if (isNotEmpty(pwd) && isNotEmpty(pwd1) && isNotEmpty(pwd2)) {
      if (isAlnum(pwd) && isAlnum(pwd1) && isAlnum(pwd2)) {
        if (hasByteLength(pwd, limit) && hasByteLength(pwd1, limit) && hasByteLength(pwd2, limit)) {
          return true;
        } else {
          errCode = "KMMZ2I";
        }
      } else
        errCode = "KMMZ2J";
    } else
      errCode = "KMMZ2H";

    showError(errCode);
    return false;
  }

  /**
   * Counts MS932 bytes, so "12" is 2 and a double-byte character alone is also 2.
   */
  private static boolean hasByteLength(String val, int len) {
    byte[] bytes = toBytesMs932(val);
    return bytes.length == len;
  }

  private static boolean hasByteLengthRange(String val, int min, int max) {
    byte[] bytes = toBytesMs932(val);
    return bytes.length <= max && bytes.length >= min;
  }

  /**
   * Only the first character of each flag is read, and the flags are tested in this order, so the
   * refresh flag takes priority. Each flag must be non-null with at least one character, or
   * substring throws.
   */
  public static boolean checkCardStatus() {
    String errCode;
    String refreshFlag = AppState.ctrlFlag1;
    String invalidCardFlag = AppState.ctrlFlag2;
    String suspendedFlag = AppState.ctrlFlag3;

    if ("1".equals(refreshFlag.substring(0, 1))) {
      errCode = "KMMZ58";
    } else if ("1".equals(invalidCardFlag.substring(0, 1))) {
      errCode = "KMMZ59";
    } else if ("1".equals(suspendedFlag.substring(0, 1))) {
      errCode = "KMMZ60";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * A bad character and a bad format both report KMMZ6W; only an empty value has a code of its
   * own.
   */
  public static boolean checkEmail(String val) {
    if (!isNotEmpty(val)) {
      showError("KMMZ6V");
      return false;
    }
    if (!isEmailChars(val)) {
      showError("KMMZ6W");
      return false;
    }
    if (!isEmailFormat(val)) {
      showError("KMMZ6W");
      return false;
    }
    return true;
  }

  /**
   * Accepts ASCII letters, digits and . @ _ - / + only; an empty string returns true.
   */
  public static boolean isEmailChars(String str) {
    int len = str.length();
    int i;
    char c;

    for (i = 0; i < len; i++) {
      c = str.charAt(i);
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
          && (c < '0' || c > '9') && c != '.' && c != '@'
          && c != '_' && c != '-' && c != '/' && c != '+') {
        return false;
      }
    }

    return true;
  }

  /**
   * A REM_VAL_LMT of 0 rejects every amount. Otherwise the current balance plus amount may reach
   * the limit but not exceed it: with balance 30000 and limit 50000, 20000 passes and 20001 fails.
   */
  private static boolean isWithinRemainLimit(int amount) {
    int balance = AppState.balance;
    int remainLimit = Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT"));

    return remainLimit != 0 && balance + amount <= remainLimit;
  }

  /**
   * Only ASCII '0' to '9' count, and an empty string returns true, so callers test for emptiness
   * before this.
   */
  private static boolean isDigits(String str) {
    int len = str.length();
    int i;
    char c;

    for (i = 0; i < len; i++) {
      c = str.charAt(i);
      if (c < '0' || c > '9') {
        return false;
      }
    }

    return true;
  }

  /**
   * Digits are tested before length here, so "12a" of any length reports KMMZ2G.
   */
  public static boolean checkWaonNo(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ2E";
    } else if (!isDigits(str)) {
      errCode = "KMMZ2G";
    } else if (!hasByteLength(str,
        AreaFileStore.getItemIntDefault("INCHK_WAONNO_DIGIT_CONST"))) {
      errCode = "KMMZ2F";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Each of the three values is tested in turn for emptiness, letters and digits, and length;
   * every test of every value has its own code. After that, a new password equal to the old one
   * fails before the confirmation mismatch is checked.
   */
  public static boolean checkNewPasswords(final String oldPwd, final String newPwd, final String newPwdConf) {
    String errCode;
    if (!isNotEmpty(oldPwd)) {
      errCode = "KMMZ23";
    } else if (!isAlnum(oldPwd)) {
      errCode = "KMMZ6O";
    } else if (!hasByteLengthRange(oldPwd,
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6P";
    } else if (!isNotEmpty(newPwd)) {

      errCode = "KMMZ25";
    } else if (!isAlnum(newPwd)) {
      errCode = "KMMZ6Q";
    } else if (!hasByteLengthRange(newPwd,
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6R";
    } else if (!isNotEmpty(newPwdConf)) {
      errCode = "KMMZ27";
    } else if (!isAlnum(newPwdConf)) {
      errCode = "KMMZ6S";
    } else if (!hasByteLengthRange(newPwdConf,
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6T";
    } else if (oldPwd.equals(newPwd)) {
      errCode = "KMMZ2A";
    } else if (!newPwd.equals(newPwdConf)) {
      errCode = "KMMZ29";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  public static boolean checkPassword(String pwd) {
    String errCode;
    if (!isNotEmpty(pwd)) {
      errCode = "KMMZ0M";
    } else if (!isAlnum(pwd)) {
      errCode = "KMMZ6K";
    } else if (!hasByteLengthRange(pwd,
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6L";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Failures of pwd are reported by checkPassword with its own codes, and this method returns
   * before pwdConf is looked at.
   */
  public static boolean checkPasswordConfirm(String pwd, String pwdConf) {
    if (!checkPassword(pwd)) {
      return false;
    }

    String errCode;
    if (!isNotEmpty(pwdConf)) {
      errCode = "KMMZ0O";
    } else if (!isAlnum(pwdConf)) {
      errCode = "KMMZ6M";
    } else if (!hasByteLengthRange(pwdConf,
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MIN"),
        AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"))) {
      errCode = "KMMZ6N";
    } else if (!pwd.equals(pwdConf)) {
      errCode = "KMMZ0Q";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Only the exact string "01" counts as on; a null flag throws NullPointerException.
   */
  private static boolean isAuthFlagOn() {
    String flag = AppState.authFlag;

    return flag.equals("01");
  }

  /**
   * The length is fixed at 1 to 6 bytes, so the largest amount is 999999. The amount is used as
   * entered, with no unit or "000" scaling as in checkDownAmount and checkCreditCharge. The point
   * flag is tested before the auth flag.
   */
  public static boolean checkChargeAmount(String str, int maxAmount) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ1D";
    } else if (!isDigits(str)) {
      errCode = "KMMZ2L";
    } else if (!hasNoLeadingZero(str)) {
      errCode = "KMMZ4B";
    } else if (!hasByteLengthRange(str, 1, 6)) {
      errCode = "KMMZ2K";
    } else {
      int amount = Integer.parseInt(str);
      if (amount == 0) {
        errCode = "KMMZ1F";
      } else if (amount > maxAmount) {
        errCode = "KMMZ39";
      } else if (!isPointFlagOn()) {
        errCode = "KMMZ1Y";
      } else if (!isAuthFlagOn()) {
        errCode = "KMMZ1Z";
      } else if (!isWithinRemainLimit(amount)) {
        errCode = "KMMZ1I";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  private static boolean isPointFlagOn() {
    String flag = AppState.pointFlag;
    return flag.equals("01");
  }

  public static boolean checkPointExchange(String str, String point, String exchgUnit, int max) {
    String pt = "";
    int wtPoint = 0;
    // Parsing comes first. On failure, including null or a digit string too large for int, wtPoint
    // stays 0. A digit string of allowed length that overflows therefore reaches the wtPoint == 0
    // test and reports KMMZ1F.
    try {
      pt = str;
      wtPoint = Integer.parseInt(pt);
    } catch (NumberFormatException e) {
    	
    }
    if (!isNotEmpty(pt)) {
      showError("KMMZ50");
      return false;
    }
    if (!isDigits(pt)) {
      showError("KMMZ51");
      return false;
    }
    if (!hasNoLeadingZero(str)) {
      showError("KMMZ4B");
      return false;
    }
    if (!hasByteLengthRange(pt, 1, AreaFileStore.getItemIntDefault("INCHK_POINT_EXCHANGE_MAX"))) {
      showError("KMMZ52");
      return false;
    }
    if (wtPoint == 0) {
      showError("KMMZ1F");
      return false;
    }
    if (wtPoint > AreaFileStore.getItemIntDefault("POINT_GIFT_MAX")) {
      showError("KMMZ55");
      return false;
    }
    // point must parse as an int. KMMZ52 is shared with the length test, so too many digits and
    // too few points show the same message.
    if (Integer.parseInt(point) < wtPoint) {
      showError("KMMZ52");
      return false;
    }
    // wtPoint must be a whole multiple of exchgUnit: with a unit of "500", 1000 passes and 1200
    // fails. A unit of "0" throws ArithmeticException.
    if (wtPoint % Integer.parseInt(exchgUnit) != 0) {
      showError("KMMZ53");
      return false;
    }
    if ((max - wtPoint) < 0) {
      showError("KMMZ54");
      return false;
    }
    return true;
  }

  public static boolean checkRequired(String str) {
    if (!isNotEmpty(str)) {
      showError("KMMZ6U");
      return false;
    }

    return true;
  }

  private static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Writes two uppercase hex digits per byte, masking to 0..255 first: {10, -1} gives "0AFF". An
   * empty array gives "".
   */
  public static String toHexString(byte[] b) {
    StringBuffer strBuf = new StringBuffer("");
    int i;
    int value;

    for (i = 0; i < b.length; i++) {
      value = b[i] & 255;
      if (value < 16) {
        strBuf.append("0");
      }
      strBuf.append(Integer.toString(value, 16).toUpperCase());
    }

    return strBuf.toString();
  }

  /**
   * Digits are tested before the exact length of INCHK_SECURITY_DIGIT_CONST bytes.
   */
  public static boolean checkSecurityCode(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ11";
    } else if (!isDigits(str)) {
      errCode = "KMMZ13";
    } else if (!hasByteLength(str,
        AreaFileStore.getItemIntDefault("INCHK_SECURITY_DIGIT_CONST"))) {
      errCode = "KMMZ12";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Parses both values as ints; yyyyMMdd values fit in an int and compare in date order.
   */
  private static boolean isLessThan(String val1, String val2) {
    return Integer.parseInt(val1) < Integer.parseInt(val2);
  }

  /**
   * The length must be at least 10 bytes here, while checkTelNoShort accepts from 1; both share
   * error codes and the maximum key.
   */
  public static boolean checkTelNo(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ0G";
    } else if (!isDigits(str)) {
      errCode = "KMMZ0I";
    } else if (!hasByteLengthRange(str, 10,
        AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"))) {
      errCode = "KMMZ0H";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Both dates become yyyyMMdd integers, so their difference divided by 10000 counts whole years
   * only once the month and day are reached. For a June 15 birthday, the age reaches 18 on June 15
   * of the 18th year, because before that the MMdd part is negative. This uses the device clock,
   * not timeOffset.
   */
  public static boolean isAdult(String birthday) {
    Calendar cal = Calendar.getInstance();
    int y = Integer.parseInt(birthday.substring(0, 4));
    int m = Integer.parseInt(birthday.substring(4, 6));
    int d = Integer.parseInt(birthday.substring(6, 8));
    int y2 = cal.get(Calendar.YEAR);
    int m2 = cal.get(Calendar.MONTH) + 1;
    int d2 = cal.get(Calendar.DAY_OF_MONTH);
    int ym2 = (y2 * 10000) + (m2 * 100) + d2;
    int ym = (y * 10000) + (m * 100) + d;

    int age = (ym2 - ym) / 10000;

    return age >= AreaFileStore.getItemIntDefault("INCHK_AGE_MIN");
  }

  public static boolean checkTelNoShort(String val) {
    String errCode;
    if (!isNotEmpty(val)) {
      errCode = "KMMZ0G";
    } else if (!isDigits(val)) {
      errCode = "KMMZ0I";
    } else if (!hasByteLengthRange(val, 1,
        AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"))) {
      errCode = "KMMZ0H";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * ASCII letters and digits only; an empty string returns true.
   */
  private static boolean isAlnum(String str) {
    int len = str.length();
    int i;
    char c;

    for (i = 0; i < len; i++) {
      c = str.charAt(i);
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
          && (c < '0' || c > '9')) {
        return false;
      }
    }

    return true;
  }

  /**
   * Both parts must be non-empty and all digits, and each must be exactly half of
   * INCHK_YUKO_DIGIT_CONST bytes: a constant of 4 needs two 2-digit parts.
   */
  public static boolean checkYuko(String val1, String val2) {
    String errCode;

    if (!isNotEmpty(val1) || !isNotEmpty(val2)) {
      errCode = "KMMZ0Y";
    } else if (!isDigits(val1 + val2)) {
      errCode = "KMMZ10";
    } else if (!hasByteLength(val1,
        AreaFileStore.getItemIntDefault("INCHK_YUKO_DIGIT_CONST") / 2)
        || !hasByteLength(val2,
        AreaFileStore.getItemIntDefault("INCHK_YUKO_DIGIT_CONST") / 2)) {
      errCode = "KMMZ0Z";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * Length is tested before digits, so a wrong-length value reports KMMZ76 even when it holds
   * non-digits.
   */
  public static boolean checkAuthCode(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ75";
    } else if (!hasByteLength(str,
        AreaFileStore.getItemIntDefault("INCHK_AUTH_CD_CONST"))) {
      errCode = "KMMZ76";
    } else if (!isDigits(str)) {
      errCode = "KMMZ77";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * diff[0] plus the balance must not exceed REM_VAL_LMT. diff[1] + diff[2] + values[0] +
   * values[1] must not exceed the fixed 8000000. diff needs at least 3 elements and values at
   * least 2.
   */
  public static boolean checkPointLimit(int[] diff, int[] values) {
    int balance = AppState.balance;
    String errCode;
    if (diff[0] + balance > Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT"))) {
      errCode = "KMMZ40";
    } else if (diff[1] + diff[2] + values[0] + values[1] > 8000000) {
      errCode = "KMMZ1P";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * The global auto-charge flag must be "01". After that, when acFlg is not "1", this returns true
   * without looking at judge or amount. judge and amount are entered in thousands: "5" becomes
   * 5000 by appending "000".
   */
  public static boolean checkAutoCharge(String acFlg, String judge, String amount) {
    String errCode;
    if (!isAutoChargeFlagOn()) {
      errCode = "KMMZ36";
    } else if (!isFlagOne(acFlg)) {
      // isFlagOne is false for "0" and for any value other than "1", so all of those skip the
      // amount tests.
      return true;
    } else if (!isNotEmpty(judge)) {
      errCode = "KMMZ37";
    } else if (!isDigits(judge)) {
      errCode = "KMMZ16";
    } else if (!hasNoLeadingZero(judge)) {
      showError("KMMZ4B");
      return false;
    } else if (!hasByteLengthRange(judge, 1,
        AreaFileStore.getItemIntDefault("INCHK_ACJUDGEAMOUNT_MAX"))) {
      errCode = "KMMZ15";
    } else if (AreaFileStore.getItemIntDefault("WAON_BALANCE_MIN") / 1000 > Integer.parseInt(judge)
        || Integer.parseInt(judge) == 0) {
      errCode = "KMMZ14";
    } else if (!isNotEmpty(amount)) {
      errCode = "KMMZ38";
    } else if (!isDigits(amount)) {
      errCode = "KMMZ19";
    } else if (!hasNoLeadingZero(amount)) {
      showError("KMMZ4B");
      return false;
    } else if (!hasByteLengthRange(amount, 1,
        AreaFileStore.getItemIntDefault("INCHK_ACAMOUNT_DIGIT_MAX"))) {
      errCode = "KMMZ18";
    } else if (AreaFileStore.getItemIntDefault("AUTO_CHARGE_MIN") / 1000 > Integer.parseInt(amount)
        || Integer.parseInt(amount) == 0) {
      errCode = "KMMZ17";
    } else {
      // Appending "000" scales the entries, so judge "5" and amount "10" give 5000 and 10000.
      // Their sum must not exceed REM_VAL_LMT, and the amount must stay strictly below T1_AC_LMT.
      int acJudgeAmount = Integer.parseInt(judge + "000");
      int acAmount = Integer.parseInt(amount + "000");
      if (!isWithinLimit(acJudgeAmount, acAmount)) {
        errCode = "KMMZ1B";
      } else if (!isBelowT1AcLimit(acAmount)) {
        errCode = "KMMZ1C";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  // Accepts MS932 kanji, kana and allowed marks, plus single-byte ASCII letters.
  private static boolean isKanjiBytes(String val) {
    int pos = 0;
    while (pos < val.length()) {
      byte[] bytes = toBytesMs932(val.substring(pos, pos + 1));
      // A two-byte character passes only if its value lies in one of the five ranges or equals one
      // of the four listed values.
      if (bytes.length == 2) {
        int word = bytes[0] & 255;
        word = word * 256 + (bytes[1] & 255);
        if ((word < 34975 || word > 39026) && (word < 39071 || word > 40956) && (word < 57408 || word > 60068)
            && (word < 33439 || word > 33522) && (word < 33600 || word > 33686)
            && word != 33112 && word != 33115 && word != 33116 && word != 33148) {
          return false;
        }
      } else if (bytes.length == 1) {
        // A one-byte character passes only if it is an ASCII letter (65..90 or 97..122); any other
        // length fails.
        int word = bytes[0] & 255;
        if ((word < 65 || word > 90) && (word < 97 || word > 122)) {
          return false;
        }
      } else {
        return false;
      }
      pos += 1;
    }
    return true;
  }

  private static boolean isAutoChargeFlagOn() {
    String flag = AppState.autoChargeFlag;
    return flag.equals("01");
  }

  /**
   * "" and "0" pass, "50" passes, "05" fails.
   */
  private static boolean hasNoLeadingZero(String str) {
    return str.length() <= 1 || !str.substring(0, 1).equals("0");
  }

  /**
   * The comparison is strict, so an amount equal to T1_AC_LMT fails.
   */
  private static boolean isBelowT1AcLimit(int amount) {
    return amount < AreaFileStore.getItemIntDefault("T1_AC_LMT");
  }

  // Forgets the registration path chosen on the service screen.
  public static void resetState() {
    statusCode = null;
  }

  /**
   * With mode empty, sendPointInquiry shows "-" instead of sending its request.
   */
  public static void clearSession() {
    mode = "";
  }

  /**
   * Only "1" gives true; "0" and any other value give false, and null throws.
   */
  public static boolean isFlagOne(String val) {
    boolean result = false;
    if (val.equals("1")) {
      result = true;
    } else if (val.equals("0")) {
      result = false;
    }

    return result;
  }

  /**
   * A null argument is treated as empty, and the result is always a new array. Two null arguments
   * throw NullPointerException at second.length.
   */
  public static byte[] concatBytes(byte[] first, byte[] second) {
    byte[] destination;
    if (first == null) {
      destination = new byte[second.length];
      System.arraycopy(second, 0, destination, 0, second.length);
    } else if (second == null) {
      destination = new byte[first.length];
      System.arraycopy(first, 0, destination, 0, first.length);
    } else {
      destination = new byte[first.length + second.length];
      System.arraycopy(first, 0, destination, 0, first.length);
      System.arraycopy(second, 0, destination, first.length,
          second.length);
    }

    return destination;
  }

  private static boolean isWithinLimit(int acJudgeAmount, int acAmount) {
    return acJudgeAmount + acAmount <= Integer.parseInt(LoginDialog.getResult("REM_VAL_LMT"));
  }

  /**
   * Folds left through concatBytes: an empty list returns null, and a null entry is skipped once
   * the accumulator holds bytes. A null first entry throws, because both arguments are then null.
   */
  public static byte[] concatAll(byte[][] srcList) {
    byte[] destination = null;
    int i;

    for (i = 0; i < srcList.length; i++) {
      destination = concatBytes(destination, srcList[i]);
    }
    return destination;
  }

  public static boolean isEmailFormat(String val) {
    int len = val.length();
    int strPos = -1;

    strPos = val.indexOf('@');
    if (strPos <= 0) {
      return false;
    }
    if (val.indexOf('@', strPos + 1) != -1) {
      return false;
    }
    if (len == strPos + 1) {
      return false;
    }

    return true;
  }

  /**
   * Upper-cases the input before encoding it as MS932, so "abc" and "ABC" give the same hash. The
   * result is 40 lowercase hex characters, or null if any exception is thrown.
   */
  public static String sha1Hex(String val) {
    String result = null;

    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] dig = digest.digest(toBytesMs932(val.toUpperCase()));
      result = toHexString(dig);
      result = result.toLowerCase();
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Tests run in order: empty, exact byte length, digits, month range, day range for that month.
   * After that the date must be on or after January 1 of INCHK_BIRTHDAY_STARTYEAR and strictly
   * before now.
   */
  public static boolean checkBirthday(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ0B";
    } else if (!hasByteLength(str,
        AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"))) {
      errCode = "KMMZ0C";
    } else if (!isDigits(str)) {
      errCode = "KMMZ0D";
    } else {
      Calendar todaycal = Calendar.getInstance();
      Calendar birthdaycal = Calendar.getInstance();
      int y = Integer.parseInt(str.substring(0, 4));
      int m = Integer.parseInt(str.substring(4, 6));
      int d = Integer.parseInt(str.substring(6, 8));
      int max = 0;

      if (m < 1 || m > 12) {
        showError("KMMZ0F");
        return false;
      }
      if (m == 4 || m == 6 || m == 9 || m == 11) {
        max = 30;
      } else {
        max = 31;
      }
      if (m == 2) {
        // 28 days when the year is not divisible by 4, or when it is a century not divisible by
        // 400 (y % 100 <= 0 acts as == 0 for positive years); otherwise 29. So 1900 gets 28 and
        // 2000 gets 29.
        if ((y % 4 > 0) || (y % 100 <= 0 && y % 400 > 0)) {
          max = 28;
        } else {
          max = 29;
        }
      }
      if (d < 1 || d > max) {
        showError("KMMZ0F");
        return false;
      }

      // birthdaycal keeps the current time of day and is created after todaycal, so a birthday
      // equal to today is not before todaycal and is rejected with KMMZ0E.
      birthdaycal.set(Calendar.YEAR, y);
      birthdaycal.set(Calendar.MONTH, m - 1);
      birthdaycal.set(Calendar.DAY_OF_MONTH, d);

      if (y * 10000 + m * 100 + d < AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_STARTYEAR")
          * 10000 + 101 || !birthdaycal.before(todaycal)) {
        errCode = "KMMZ0E";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  public static int[] currentPointBalances() {
    int[] result;
    String sDate;
    String eDate;
    String nowDate;
    Date dateParam;

    dateParam = AppState.startDate;
    // Without a start date the device clock is used. Without an end date, eDate equals sDate.
    if (dateParam == null) {
      dateParam = new Date();
    }
    // sDate is the first day of the month after the start date: a start in December gives January
    // 1 of the next year.
    sDate = formatNextMonth(dateParam);
    dateParam = AppState.endDate;
    if (dateParam == null) {
      eDate = sDate;
    } else {
      eDate = formatDate(dateParam);
    }
    // The date comes from server-adjusted time, while sDate and eDate come from AppState dates in
    // the device's time zone.
    nowDate = currentTimestamp(0);
    result = resolvePointBalances(sDate, eDate, nowDate,
        AppState.startPoints, AppState.endPoints);

    return result;
  }

  public static boolean checkRegistrationState() {
    // isDigits passes an empty jmbNo, so an empty number is not rejected here; a null one throws.
    if (!isDigits(AppState.jmbNo)) {
      return false;
    }
    if (!"01".equals(AppState.registerFlag)) {
      return false;
    }
    if (!"01".equals(AppState.loginFlag)) {
      // loginFlag "01" passes. "00" passes only when startDate is null or registerStatus is "00".
      // Any other value fails.
      if (!"00".equals(AppState.loginFlag)) {
        return false;
      } else {
        if (AppState.startDate != null) {
          if (!"00".equals(AppState.registerStatus)) {
            return false;
          }
        }
      }
    }
    // serviceFlag must also be "01"; every test returns false on its own failure without showing a
    // dialog.
    if (!"01".equals(AppState.serviceFlag)) {
      return false;
    }

    return true;
  }

  /**
   * A null start or expiry becomes a null FlexDate, and the result is whatever
   * ValidityPeriodCalculator.calculate returns. The start goes through formatNextMonth first, like
   * sDate in currentPointBalances.
   */
  public static int[] calculatePointBalances(Date start, Date expiry, int startPoints, int endPoints) {
    ValidityPeriodCalculator calc;
    FlexDate begin = null;
    FlexDate last = null;
    FlexDate current;

    if (start != null) {
      begin = new FlexDate(formatNextMonth(start));
    }
    if (expiry != null) {
      last = new FlexDate(expiry);
    }
    current = new FlexDate(currentTimestamp(0));
    calc = new ValidityPeriodCalculator();
    return calc.calculate(begin, last, current, startPoints, endPoints);
  }

  public static boolean isLoggedIn() {
    boolean logged = false;

    // A debug build always reports logged in. Otherwise registerStatus and loginFlag must both be
    // "01" and startDate must be set.
    if (App.debugBuild) {
      return true;
    } else {
      if (AppState.registerStatus.equals("01") && AppState.loginFlag.equals("01")) {
        if (AppState.startDate != null) {
          logged = true;
        }
      }
    }
    return logged;
  }

  /**
   * The app exits only after execute returns from the type 16 dialog.
   */
  public static void showErrorAndExit(String str) {
    final MessageDialog d = new MessageDialog(16, str);
    d.execute();
    App.exitApp();
  }

  /**
   * The entry is in thousands: "12" becomes 12000 by appending "000". That value must not exceed
   * T1_CHRG_LMT and must fit the remaining-value limit. Zero and the credit flag are tested before
   * scaling.
   */
  public static boolean checkCreditCharge(String str) {
    String errCode = "";
    if (!isNotEmpty(str)) {
      errCode = "KMMZ1D";
    } else if (!isDigits(str)) {
      errCode = "KMMZ1G";
    } else if (!hasNoLeadingZero(str)) {
      showError("KMMZ4B");
      return false;
    } else if (!hasByteLengthRange(str, 1,
        AreaFileStore.getItemIntDefault("INCHK_CREDITCHARGE_DIGIT_MAX"))) {
      errCode = "KMMZ1E";
    } else if (Integer.parseInt(str) == 0) {
      errCode = "KMMZ1F";
    } else if (!isCreditFlagOn()) {
      errCode = "KMMZ1H";
    } else {
      int amount = Integer.parseInt(str + "000");
      if (amount > Integer.parseInt(LoginDialog.getResult("T1_CHRG_LMT"))) {
        errCode = "KMMZ1J";
      } else if (!isWithinRemainLimit(amount)) {
        errCode = "KMMZ1I";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  /**
   * Appends the code in parentheses to the configured message, so message M with code KMMZ02 shows
   * "M(KMMZ02)" in a type 10 dialog.
   */
  public static void showError(String code) {
    String msg = AreaFileStore.getItemDefault("MSG_" + code);
    msg = msg.concat("(").concat(code).concat(")");
    new MessageDialog(10, msg)
        .execute();
  }

  private static boolean isCreditFlagOn() {
    String flag = AppState.creditFlag;
    return flag.equals("01");
  }

  /**
   * If the runtime lacks MS932, the platform default charset is used instead, and byte-length
   * checks then count in that encoding.
   */
  public static byte[] toBytesMs932(String str) {
    byte[] b;
    try {
      b = str.getBytes("MS932");
    } catch (UnsupportedEncodingException e) {
      b = str.getBytes();
    }
    return b;
  }

  public static boolean checkCreditNo(String str) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ0V";
    } else if (!isDigits(str)) {
      errCode = "KMMZ0W";
    } else if (!hasByteLength(str,
        AreaFileStore.getItemIntDefault("INCHK_CREDITNO_DIGIT_CONST"))) {
      errCode = "KMMZ0X";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  // The first character enables the flags; the tail from index 3 selects the status.
  public static boolean checkStatusBit(int status) {
    boolean result = false;
    final String chargeFlag = AppState.chargeBits;
    // Index 0 must be "1" for any status to hold; indexes 1 and 2 are never read. For "1xx00011",
    // status 0 and status 3 are true and the others false.
    if ("1".equals(chargeFlag.substring(0, 1))) {
      switch (status) {
        case 0:
          result = true;
          break;
        case 1:
          result = "00001".equals(chargeFlag.substring(3));
          break;
        case 2:
          result = "00100".equals(chargeFlag.substring(3));
          break;
        case 3:
          result = "00011".equals(chargeFlag.substring(3));
          break;
        case 4:
          result = "00010".equals(chargeFlag.substring(3));
          break;
        case 5:
          result = "10011".equals(chargeFlag.substring(3));
          break;
        default:
          break;
      }
    }
    return result;
  }

  /**
   * Values below 100 fail with KMMZ1Q; a non-numeric str throws NumberFormatException.
   */
  public static boolean checkAmountMin100(String str) {
    final int targetAmount = Integer.parseInt(str);

    if (targetAmount < 100) {
      showError("KMMZ1Q");
      return false;
    }
    return true;
  }

  public static void sendPointInquiry(boolean showAnimation) {
    // When mode is "02", sends request "32110" and shows the returned dl_enable_point_0 on
    // success, or "-" on any other result. Any other mode shows "-".
    if ("02".equals(mode)) {
      AnimationScreen ani = null;
      try {
        if (showAnimation) {
          ani = new AnimationScreen();
          ani.show(0);
        }
        final ViewSettings params = new ViewSettings();
        params.setVisible(true);
        params.setConfirmed(false);
        final int result = CardRequestService.executeSimpleCheck("32110", params);
        if (result == 0) {
          final Hashtable<String, String> res = CardRequestService.getLastResponse();
          final String availablePoint = res.get("dl_enable_point_0");
          TopScreen.setDisplayCode(availablePoint);
        } else {
          TopScreen.setDisplayCode("-");
        }
      } finally {
        if (showAnimation && ani != null) {
          ani.stopTimer();
        }
      }
    } else {
      TopScreen.setDisplayCode("-");
    }
  }

  /**
   * Only the exact string "0" fails, so "00" passes; the error code is the one checkAmountMin100
   * uses.
   */
  public static boolean checkNonZero(String amount) {
    if ("0".equals(amount)) {
      showError("KMMZ1Q");
      return false;
    } else
      return true;
  }

  /**
   * Returns null if either argument is null. The anchor is the first day of the month after from,
   * set in to's year, and moved on one year when from and to share a year and month. If the
   * anchor's month comes after to's month, fd[0] is anchor + 1 year - 1 day and fd[1] is anchor -
   * 1 day. Otherwise fd[0] is anchor + 2 years - 1 day and fd[1] is anchor + 1 year - 1 day.
   */
  public static FlexDate[] calcMonthRange(FlexDate from, FlexDate to) {
    if (from == null || to == null) {
      return null;
    }
    FlexDate calcFrom = (FlexDate) from.clone();
    FlexDate calcTo;
    FlexDate[] fd = new FlexDate[2];
    calcFrom.setDayOfMonth(1);
    calcFrom.addField(Calendar.MONTH, 1);
    calcFrom.setYear(to.getYear());
    fd[0] = (FlexDate) calcFrom.clone();
    fd[1] = (FlexDate) calcFrom.clone();
    String month1 = from.format("yyyyMMdd");
    month1 = month1.substring(0, 6);
    String month2 = to.format("yyyyMMdd");
    month2 = month2.substring(0, 6);
    if (month1.equals(month2)) {
      fd[0].addField(Calendar.YEAR, 1);
      fd[1].addField(Calendar.YEAR, 1);
    }
    if (calcFrom.getMonth() > to.getMonth()) {
      fd[0].addField(Calendar.YEAR, 1);
      fd[0].addField(Calendar.DAY_OF_YEAR, -1);
      calcTo = (FlexDate) fd[1].clone();
    } else {
      fd[0].addField(Calendar.YEAR, 2);
      fd[0].addField(Calendar.DAY_OF_YEAR, -1);
      calcTo = (FlexDate) fd[1].clone();
      calcTo.addField(Calendar.YEAR, 1);
    }
    calcTo.addField(Calendar.DAY_OF_YEAR, -1);
    fd[1] = (FlexDate) calcTo.clone();

    return fd;
  }

  /**
   * point plus values[0] and values[1] must not exceed DL_POINT_TOTAL; the error code is the one
   * checkPointLimit uses for its own total.
   */
  public static boolean checkPointTotal(String point, int[] values) {
    int burnPoint = 0;
    burnPoint = Integer.parseInt(point);
    burnPoint += values[0] + values[1];
    if (burnPoint > AreaFileStore.getItemIntDefault("DL_POINT_TOTAL")) {
      showError("KMMZ1P");
      return false;
    }
    return true;
  }

  /**
   * Takes MMdd from a yyyyMMdd string, which must be at least 8 characters long.
   */
  private static String extractMonthDay(String date) {
    return date.substring(4, 8);
  }

  /**
   * The entry is in hundreds: "35" becomes 3500 by appending "00". That value must not exceed
   * POINT_DL_MAX. Added to pointMax and point it must not exceed DL_POINT_TOTAL, and it must not
   * exceed availablePoint. The point and auth flags are tested last.
   */
  public static boolean checkPointDown(String str, int pointMax, int point, String availablePoint) {
    String errCode;
    if (!isNotEmpty(str)) {
      errCode = "KMMZ1K";
    } else if (!isDigits(str)) {
      errCode = "KMMZ1N";
    } else if (!hasNoLeadingZero(str)) {
      showError("KMMZ4B");
      return false;
    } else if (!hasByteLengthRange(str, 1,
        AreaFileStore.getItemIntDefault("INCHK_POINTDOWN_DIGIT_MAX"))) {
      errCode = "KMMZ1L";
    } else if (Integer.parseInt(str) == 0) {
      errCode = "KMMZ1M";
    } else {
      int wantConvert = 0;
      wantConvert = Integer.parseInt(str + "00");
      if (wantConvert > AreaFileStore.getItemIntDefault("POINT_DL_MAX")) {
        errCode = "KMMZ1R";
      } else if (wantConvert + pointMax + point > AreaFileStore.getItemIntDefault("DL_POINT_TOTAL")) {
        errCode = "KMMZ1P";
      } else if (wantConvert > Integer.parseInt(availablePoint)) {
        errCode = "KMMZ1O";
      } else if (!isPointFlagOn()) {
        errCode = "KMMZ1Y";
      } else if (!isAuthFlagOn()) {
        errCode = "KMMZ1Z";
      } else {
        return true;
      }
    }

    showError(errCode);
    return false;
  }

  private static String formatNextMonth(Date date) {
    Calendar cal = Calendar.getInstance();
    int month = 0;
    int yyyy = 0;
    String date1 = "";
    String month1 = "";
    final String day = "01";
    String result = "";

    cal.setTime(date);
    yyyy = cal.get(Calendar.YEAR);
    month = cal.get(Calendar.MONTH) + 1;
    date1 = Integer.toString(yyyy);
    month1 = Integer.toString(month);

    // December rolls over to "01" of the next year. Months 9 to 11 become "10" to "12", and months
    // below 9 get a leading zero, so 8 becomes "09".
    if (month == 12) {
      date1 = Integer.toString(yyyy + 1);
      month1 = "01";
    }
    if (month >= 9 && month <= 11) {
      month1 = Integer.toString(month + 1);
    } else if (month < 9) {
      month1 = "0" + Integer.toString(month + 1);
    }

    result = date1 + month1 + day;
    return result;
  }

  /**
   * Same test as checkPositiveBreakdown but reports KMMZ61.
   */
  public static boolean checkPositive(String str) {
    if (Integer.parseInt(str) <= 0) {
      showError("KMMZ61");
      return false;
    }
    return true;
  }

  public static void sendTradeAuth(String code) {
    final ViewSettings param = new ViewSettings();
    param.putValue("trade_auth_code", code);
    param.setPosition(0);
    param.setVisible(true);
    param.setConfirmed(true);

    int result;
    // On result 0 the response fields are collected in the order code, trade_val, charge_val,
    // trade_aft_rem_val, trade_type, order_no. A missing field throws NullPointerException at
    // toString.
    result = CardRequestService.executeWithCheck("29110", param);
    if (result == 0) {
      final Hashtable response = CardRequestService.getLastResponse();
      final String[] tradeData = {
          code,
          response.get("trade_val").toString(),
          response.get("charge_val").toString(),
          response.get("trade_aft_rem_val").toString(),
          response.get("trade_type").toString(),
          response.get("order_no").toString(),
      };

      // trade_type "01", "07" or "08" opens the KNG001 flow and "10" opens KNG101; any other type
      // shows nothing.
      if (tradeData[4].equals("01") ||
          tradeData[4].equals("07") ||
          tradeData[4].equals("08")) {
        final PaymentFlow s = new PaymentFlow("KNG001", tradeData);
        s.execute();
      } else if (tradeData[4].equals("10")) {
        final PaymentFlow s = new PaymentFlow("KNG101", tradeData);
        s.execute();
      }
    } else if (result == -1) {
      // NOP
    } else if (result == -3) {
      // Result -3 opens KMGZ19 with only the code set; the other five slots stay null. Results
      // other than 0, -1 and -3 do nothing.
      final String[] tradeData = new String[6];
      tradeData[0] = code;
      final PaymentFlow s = new PaymentFlow("KMGZ19", tradeData);
      s.execute();
    }
  }

  /**
   * Same test as checkPositive but reports KMMZ62.
   */
  public static boolean checkPositiveBreakdown(String str) {
    if (Integer.parseInt(str) <= 0) {
      showError("KMMZ62");
      return false;
    }
    return true;
  }

  /**
   * Month and day are zero-padded to two digits, giving yyyyMMdd for four-digit years; the year
   * itself is not padded.
   */
  private static String formatDate(Date date) {
    Calendar cal = Calendar.getInstance();
    int month = 0;
    int yyyy = 0;
    int day = 0;
    String date1 = "";
    String month1 = "";
    String day1 = "";
    String result = "";

    cal.setTime(date);
    yyyy = cal.get(Calendar.YEAR);
    month = cal.get(Calendar.MONTH) + 1;
    day = cal.get(Calendar.DAY_OF_MONTH);
    date1 = Integer.toString(yyyy);
    month1 = Integer.toString(month);

    if (month < 10) {
      month1 = "0" + Integer.toString(month);
    }

    day1 = Integer.toString(day);

    if (day < 10) {
      day1 = "0" + Integer.toString(day);
    }

    result = date1 + month1 + day1;
    return result;
  }

  /**
   * Values below DL_ENABLE_VALUE_UNIT fail with KMMZ6A.
   */
  public static boolean checkMinValue(String str) {
    final int min = AreaFileStore.getItemIntDefault("DL_ENABLE_VALUE_UNIT");

    if (Integer.parseInt(str) < min) {
      showError("KMMZ6A");
      return false;
    }

    return true;
  }

  // mode 0: yyyyMMdd, mode 1: yyyyMMddHHmmss, otherwise HH:mm:ss.SSS (server-adjusted time)
  public static String currentTimestamp(int mode) {
    // The parameter mode hides the static field mode inside this method. Time is the device clock
    // plus timeOffset, read in the default time zone.
    final long now = System.currentTimeMillis() + timeOffset;
    final Calendar c = Calendar.getInstance();
    final StringBuffer text = new StringBuffer();
    c.setTime(new Date(now));

    if (mode == 0) {
      text.append(padNumber(c.get(Calendar.YEAR), 4));
      text.append(padNumber(c.get(Calendar.MONTH) + 1, 2));
      text.append(padNumber(c.get(Calendar.DATE), 2));
    } else if (mode == 1) {
      text.append(padNumber(c.get(Calendar.YEAR), 4));
      text.append(padNumber(c.get(Calendar.MONTH) + 1, 2));
      text.append(padNumber(c.get(Calendar.DATE), 2));
      text.append(padNumber(c.get(Calendar.HOUR_OF_DAY), 2));
      text.append(padNumber(c.get(Calendar.MINUTE), 2));
      text.append(padNumber(c.get(Calendar.SECOND), 2));
    } else {
      text.append(padNumber(c.get(Calendar.HOUR_OF_DAY), 2));
      text.append(":");
      text.append(padNumber(c.get(Calendar.MINUTE), 2));
      text.append(":");
      text.append(padNumber(c.get(Calendar.SECOND), 2));
      text.append(".");
      text.append(padNumber(c.get(Calendar.MILLISECOND), 3));
    }

    return text.toString();
  }

  /**
   * Same pipeline as checkKanaName but with its own length key and error codes.
   */
  public static boolean checkKanaSeiName(String val) {
    String errCode;
    if (!isNotEmpty(val)) {
      errCode = "KMMZ03";
    } else if (!hasByteLengthRange(val, 1,
        AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX"))) {
      errCode = "KMMZ09";
    } else if (!isKanaChars(val)) {
      errCode = "KMMZ0T";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  private static int parseYear(String date) {
    return Integer.parseInt(date.substring(0, 4));
  }

  /**
   * Same pipeline as checkKanjiName but with its own length key and error codes.
   */
  public static boolean checkKanjiSeiName(String val) {
    String errCode;
    if (!isNotEmpty(val)) {
      errCode = "KMMZ01";
    } else if (!hasByteLengthRange(val, 1,
        AreaFileStore.getItemIntDefault("INCHK_KNJSNAME_DIGIT_MAX"))) {
      errCode = "KMMZ07";
    } else if (!isKanjiBytes(val)) {
      errCode = "KMMZ0R";
    } else {
      return true;
    }

    showError(errCode);
    return false;
  }

  /**
   * A leading "-" is set aside, then commas are inserted every three digits from the right.
   * "-1234567" keeps the group "1", then "234", and ends as "-1,234,567". A six-digit "123456"
   * gives "123,456". An empty val throws at substring(0, 1).
   */
  public static String formatThousands(String val) {
    String ret = "";
    boolean isNegative = false;
    String src = "" + val;

    if ("-".equals(src.substring(0, 1))) {
      src = src.substring(1);
      isNegative = true;
    }
    if (src.length() > 3) {
      int pos = src.length() % 3;
      if (pos != 0) {
        ret = src.substring(0, pos) + ",";
        src = src.substring(pos);
      }
    }
    while (src.length() > 3) {
      ret += src.substring(0, 3) + ",";
      src = src.substring(3);
    }
    ret += src;
    if (isNegative) {
      ret = "-" + ret;
    }
    return ret;
  }
}
