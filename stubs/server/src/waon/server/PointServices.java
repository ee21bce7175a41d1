/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * points (09110, 09120, 11110, 26110, 26120).
 *
 * The account's points wait at the server (Account.points, made of pointItems) until the member
 * takes them down to the card (09120); the card's points are block 3 (CardBlocks point1, point2)
 * counted as the app counts them (InputChecker.currentPointBalances): a point period runs a
 * year from the first of the month after its start; point 1 is this period's, point 2 the last's.
 * Deposits (26120) move points from the card to the server (Account.depositedPoints).
 */
package waon.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PointServices {
    /** Not so many points held at the server, or a point count that is no count. */
    static final String RC_POINTS = "KZMP01";
    /** The deposit is over what the card holds or the account may still deposit, or off the unit. */
    static final String RC_DEPOSIT = "KZMP02";
    /** The request's ic_info is not the card of the account. */
    static final String RC_CARD = "KZMP03";
    /** Rows of the point list a page (the definitions file's CENTER_TRADE_DISP_NUM). */
    static final int PAGE = 5;
    /** The deposit unit (min_dep_rate) and the most an account may deposit. */
    static final int DEPOSIT_UNIT = 100;
    static final int DEPOSIT_LIMIT = 10000;
    /** Chip history type of points taken from the server (TRADE061: value B holds the points). */
    static final int TRADE_CENTER = 6;

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private PointServices() {
    }

    static void register(CardServer server) {
        server.services.put("09110", (req, reply) -> downloadable(server, req, reply));
        server.services.put("09120", (req, reply) -> download(server, req, reply));
        server.services.put("11110", (req, reply) -> itemList(server, req, reply));
        server.services.put("26110", (req, reply) -> depositable(server, req, reply));
        server.services.put("26120", (req, reply) -> deposit(server, req, reply));
    }

    /** 09110: the points to take down and those of them that expire first. */
    private static void downloadable(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        reply.put("dl_enable_point_0", String.valueOf(a.points));
        reply.put("dl_nearest_point", String.valueOf(nearestPoints(a)));
    }

    /** 09120: takes dl_point from the account (earliest expiry first) and writes it to the card. */
    private static void download(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        card(a, req);
        int points = count(req.get("dl_point"), RC_POINTS);
        if (points > a.points) {
            throw new CardServer.ServiceError(RC_POINTS, "受け取れるポイントが足りません");
        }
        LocalDateTime now = LocalDateTime.now();
        reply.put("surl", server.queueCardChange(req, c -> {
            addPoints(c, points, now.toLocalDate());
            c.addHistory(now, TRADE_CENTER, 1, 0, points);
        }));
        a.points -= points;
        int left = points;
        a.pointItems.sort((x, y) -> x.at.compareTo(y.at));
        for (Account.PointItem item : a.pointItems) {
            int take = Math.min(left, item.points);
            item.points -= take;
            left -= take;
        }
        a.pointItems.removeIf(item -> item.points == 0);
        reply.put("dl_enable_point_0", String.valueOf(a.points));
    }

    /** 11110: one page (page_no from 0) of the items of the points held, newest first. */
    private static void itemList(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int page = Integer.parseInt(req.getOrDefault("page_no", "0"));
        List<Account.PointItem> items = new ArrayList<>(a.pointItems);
        items.sort((x, y) -> y.at.compareTo(x.at));
        int from = page * PAGE;
        for (int i = 0; i < PAGE && from + i < items.size(); i++) {
            Account.PointItem item = items.get(from + i);
            reply.put("occur_date_" + i, item.at.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            reply.put("premium_pro_name_" + i, item.name);
            reply.put("dl_enable_point_" + i, String.valueOf(item.points));
        }
        reply.put("next_flg", from + PAGE < items.size() ? "1" : "0");
    }

    /** 26110: the deposit unit, the points deposited, those the account may still deposit, the last day. */
    private static void depositable(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        reply.put("min_dep_rate", String.valueOf(DEPOSIT_UNIT));
        reply.put("srv_dep_point", String.valueOf(a.depositedPoints));
        reply.put("dep_enable_point", String.valueOf(Math.max(DEPOSIT_LIMIT - a.depositedPoints, 0)));
        LocalDate last = YearMonth.now().plusMonths(3).atEndOfMonth();
        reply.put("apply_lmt_day", last.getYear() + "年" + last.getMonthValue() + "月" + last.getDayOfMonth() + "日");
    }

    /** 26120: takes dep_point_point from the card's points and keeps it at the server. */
    private static void deposit(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        CardBlocks card = card(a, req);
        int points = count(req.get("dep_point_point"), RC_DEPOSIT);
        LocalDate today = LocalDate.now();
        int[] held = cardPoints(card, today);
        if (points % DEPOSIT_UNIT != 0 || points > DEPOSIT_LIMIT - a.depositedPoints || points > held[0] + held[1]) {
            throw new CardServer.ServiceError(RC_DEPOSIT, "預け入れできるポイント数を超えています");
        }
        reply.put("surl", server.queueCardChange(req, c -> {
            if (periodState(c, today) == BOTH) {
                // The last period's points go first.
                int fromLast = Math.min(c.point2(), points);
                c.point2(c.point2() - fromLast);
                c.point1(c.point1() - (points - fromLast));
            } else {
                c.point1(c.point1() - points);
            }
        }));
        a.depositedPoints += points;
        reply.put("srv_dep_point", String.valueOf(a.depositedPoints));
    }

    /** The request's card, which must be the account's. */
    private static CardBlocks card(Account a, Map<String, String> req) throws CardServer.ServiceError {
        CardBlocks c = CardBlocks.fromIcInfo(req.get("ic_info"));
        if (c.isBlank() || !a.waonNo.equals(c.waonNo())) {
            throw new CardServer.ServiceError(RC_CARD, "カードの情報が正しくありません");
        }
        return c;
    }

    /** A positive count of digits, else the error code. */
    private static int count(String value, String code) throws CardServer.ServiceError {
        if (value == null || !value.matches("[0-9]{1,9}") || Integer.parseInt(value) == 0) {
            throw new CardServer.ServiceError(code, "ポイント数が正しくありません");
        }
        return Integer.parseInt(value);
    }

    /** The points of the items that expire first (an item expires at its month's end a year on). */
    static int nearestPoints(Account a) {
        LocalDate first = null;
        int sum = 0;
        for (Account.PointItem item : a.pointItems) {
            LocalDate expiry = YearMonth.from(item.at).plusYears(1).atEndOfMonth();
            if (first == null || expiry.isBefore(first)) {
                first = expiry;
                sum = 0;
            }
            if (expiry.equals(first)) {
                sum += item.points;
            }
        }
        return sum;
    }

    // ---- the card's points ----

    /** Both points count; only point 1 counts (as the last period's); none count. */
    static final int BOTH = 0, LAST_ONLY = 1, NONE = 2;

    /** How the card's point period stands on the day, as currentPointBalances counts it. */
    static int periodState(CardBlocks c, LocalDate today) {
        if (c.pointStart().equals("00000000")) {
            return BOTH;
        }
        LocalDate start = LocalDate.parse(c.pointStart(), YMD).withDayOfMonth(1).plusMonths(1);
        LocalDate end = c.pointEnd().equals("00000000") ? start : LocalDate.parse(c.pointEnd(), YMD);
        if (today.isBefore(start.plusYears(1))) {
            return BOTH;
        }
        LocalDate anniversary = start.withYear(today.getYear());
        if (today.isBefore(anniversary)) {
            anniversary = anniversary.minusYears(1);
        }
        if (!anniversary.isAfter(end)) {
            return BOTH;
        }
        LocalDate before = anniversary.minusYears(1);
        if (today.minusYears(1).isBefore(end) || !end.isBefore(before) || !start.isBefore(before)) {
            return LAST_ONLY;
        }
        return NONE;
    }

    /** The card's points that count on the day: {this period's, the last's}, as the app shows them. */
    static int[] cardPoints(CardBlocks c, LocalDate today) {
        switch (periodState(c, today)) {
            case BOTH: return new int[] { c.point1(), c.point2() };
            case LAST_ONLY: return new int[] { 0, c.point1() };
            default: return new int[] { 0, 0 };
        }
    }

    /**
     * Adds points to this period's: a card with no period starts one today; a card past its
     * period starts the year from the last anniversary of its start, and the points that still
     * count become the last period's.
     */
    static void addPoints(CardBlocks c, int points, LocalDate today) {
        if (c.pointStart().equals("00000000")) {
            c.pointPeriod(today.format(YMD), today.plusYears(1).minusDays(1).format(YMD));
        } else if (periodState(c, today) != BOTH) {
            int last = cardPoints(c, today)[1];
            LocalDate from = LocalDate.parse(c.pointStart(), YMD).withYear(today.getYear());
            if (from.isAfter(today)) {
                from = from.minusYears(1);
            }
            c.pointPeriod(from.format(YMD), from.plusYears(1).minusDays(1).format(YMD));
            c.point1(0);
            c.point2(last);
        }
        c.point1(c.point1() + points);
    }
}
