/*
 * Stand-in for the card's server: not its code. Written from this app's callers. The services of
 * history from the server (12110).
 */
package waon.server;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class HistoryServices {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

    private HistoryServices() {
    }

    static void register(CardServer server) {
        server.services.put("12110", (req, reply) -> history(server, req, reply));
    }

    /**
     * 12110: page page_no (from 0) of the account's trades, newest first: trade_date_i,
     * charge_means_i (a TRADE code of the definitions), use_val_i; next_flg "1" when a later page
     * holds more.
     */
    private static void history(CardServer server, Map<String, String> req, Map<String, String> reply)
            throws CardServer.ServiceError {
        Account a = MemberServices.account(server, req);
        int page = Integer.parseInt(req.getOrDefault("page_no", "0"));
        if (page < 0) {
            throw new IllegalArgumentException("page_no");
        }
        int size = pageSize(server);
        List<Account.Trade> trades = new ArrayList<>(a.history);
        trades.sort(Comparator.comparing((Account.Trade t) -> t.at).reversed());
        int from = Math.min(page * size, trades.size());
        int to = Math.min(from + size, trades.size());
        for (int i = from; i < to; i++) {
            Account.Trade t = trades.get(i);
            reply.put("trade_date_" + (i - from), DATE.format(t.at));
            reply.put("charge_means_" + (i - from), t.means);
            reply.put("use_val_" + (i - from), String.valueOf(t.value));
        }
        reply.put("next_flg", to < trades.size() ? "1" : "0");
    }

    /** Trades per page: the definitions' CENTER_TRADE_DISP_NUM, the rows KMG310 draws. */
    private static int pageSize(CardServer server) throws CardServer.ServiceError {
        try {
            for (String line : server.definitions(null)[1].split(";")) {
                if (line.startsWith("CENTER_TRADE_DISP_NUM=")) {
                    return Integer.parseInt(line.substring(22).trim());
                }
            }
        } catch (java.io.IOException e) {
            System.err.println("card server: " + e.getMessage());
        }
        throw new CardServer.ServiceError("KWMZ99", "定義ファイルを用意できません");
    }
}
