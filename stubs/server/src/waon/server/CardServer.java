/*
 * Stand-in for the card's server: not its code. Written from this app's callers
 * (CardRequestService, HttpClient, App.checkUpdates, VersionUpdate, the FSC stand-in).
 * JDK only (com.sun.net.httpserver), bound to 127.0.0.1.
 *
 *   POST /              a service request: MS932 URL-encoded form, field id is the service id;
 *                       answers "key=value&..." in MS932 with id and return_cd
 *   GET|POST /surl/<s>  a chip session: the card image lines it writes (then it is gone; 404)
 *   GET /img/<name>     an image module (KXFB01.img ...)
 *   GET /rss            the campaign feed (RSS 2.0 with cp)
 *   GET /text/<name>    a guide text (MS932)
 *   GET /web/<name>     a small HTML page
 */
package waon.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class CardServer {
    public static final Charset MS932 = Charset.forName("MS932");
    public static final String OK = "000000";
    /** The image modules in the order of image_ver1..5 and image1..5_dl_url. */
    public static final String[] MODULES = { "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img" };
    static final String NO_NUMBER = "0000000000000000";

    /** A campaign of the RSS feed; cp is "waon", "jmb" or "common". */
    public static final class Campaign {
        public final String title;
        public final String cp;
        public final String link;

        public Campaign(String title, String cp, String link) {
            this.title = title;
            this.cp = cp;
            this.link = link;
        }
    }

    /** An error answer: return_cd and return_msg. */
    static final class ServiceError extends Exception {
        final String code;
        /** Reply keys the error answer still carries (e.g. 01160's jmb_lnk_st). */
        final Map<String, String> keep = new LinkedHashMap<>();

        ServiceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One service id's work: reads the request form, fills the reply (or throws ServiceError). */
    interface Service {
        void run(Map<String, String> req, Map<String, String> reply) throws ServiceError;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File assetsDir;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Service> services = new HashMap<>();
    private final Set<String> reserveNumbers = new HashSet<>();
    private long nextReserve = 100000000L;
    private final Map<String, String> sessions = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    /** Online payment orders by trade auth code (PaymentServices.placeOrder). */
    final Map<String, PaymentServices.Order> orders = new HashMap<>();
    private final Map<String, byte[]> modules = new HashMap<>();
    private volatile boolean softwareUpdate;
    private volatile List<Campaign> campaigns;
    private final List<Campaign> defaultCampaigns;

    private CardServer(int port, File assetsDir) throws IOException {
        this.assetsDir = assetsDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.port = http.getAddress().getPort();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "card-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        String base = baseUrl();
        campaigns = defaultCampaigns = List.of(
                new Campaign("WAONポイント2倍キャンペーン", "waon", base + "web/campaign1"),
                new Campaign("マイル2倍キャンペーン", "jmb", base + "web/campaign2"),
                new Campaign("チャージでプレゼント", "common", base + "web/campaign3"));
        services.put("98110", this::reserveNumber);
        services.put("98120", this::reserveNumber);
        services.put("99140", this::lock);
        services.put("99130", (req, reply) -> { });   // direct card request: no next_id yet
        services.put("21110", this::updateCheck);
        RegistrationServices.register(this);
        MemberServices.register(this);
        DeviceChangeServices.register(this);
        ChargeServices.register(this);
        PointServices.register(this);
        HistoryServices.register(this);
        PaymentServices.register(this);
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port); assetsDir is src/main/assets.
     * A port that cannot be bound throws UncheckedIOException.
     */
    public static CardServer start(int port, File assetsDir) {
        try {
            CardServer s = new CardServer(port, assetsDir);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("card server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File assets = new File(args.length > 0 ? args[0] : "src/main/assets");
        CardServer s = start(18080, assets);
        s.loadAccounts(new File("stubs/server/accounts.txt"));
        System.out.println("card server on " + s.baseUrl() + " serving " + assets.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Makes 21110 answer soft_ver_result "01" (an app update is out). */
    public void setSoftwareUpdate(boolean on) {
        softwareUpdate = on;
    }

    /** Serves data as the module name (KXFB01.img ...) in place of the asset file. */
    public synchronized void putModule(String name, byte[] data) {
        modules.put(name, data.clone());
    }

    /** The feed's campaigns; none given restores the default three. */
    public void setCampaigns(Campaign... items) {
        campaigns = items.length == 0 ? defaultCampaigns : List.of(items);
    }

    public synchronized Account account(String waonNo) {
        return accounts.get(waonNo);
    }

    public synchronized void putAccount(Account a) {
        accounts.put(a.waonNo, a);
    }

    /**
     * Loads member accounts from a seed file: "[waon number]" starts an account, then key=value
     * lines: cardType, password (kept as the hash the app sends), points, heldValue and its parts
     * (held=name:value), a lost card's cardBalance, cardPoint1, cardPoint2, creditNo, creditExpiry
     * (MMYY), autoCharge (threshold/amount), the limits (REM_VAL_LMT, T1_CHRG_LMT, T1_AC_LMT),
     * pointItem (yyyy-MM-dd,name,points: one item of the points, oldest first), trade (a past trade:
     * date-time,TRADE code,value) and other user_inf keys.
     */
    public synchronized void loadAccounts(File seed) throws IOException {
        Account a = null;
        for (String line : java.nio.file.Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                a = new Account(line.substring(1, line.length() - 1), "01");
                accounts.put(a.waonNo, a);
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            switch (key) {
                case "cardType": a.cardType = value; break;
                case "password": a.passwordHash = sha1Hex(value); break;
                case "points": a.points = Integer.parseInt(value); break;
                case "heldValue": a.heldValue = Integer.parseInt(value); break;
                case "held":
                    a.heldItems.put(value.substring(0, value.lastIndexOf(':')),
                            Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)));
                    break;
                case "creditNo": a.creditNo = value; break;
                case "creditExpiry": a.creditExpiry = value; break;
                case "autoCharge":
                    a.autoCharge = true;
                    a.autoChargeJudge = Integer.parseInt(value.substring(0, value.indexOf('/')));
                    a.autoChargeAmount = Integer.parseInt(value.substring(value.indexOf('/') + 1));
                    break;
                case "pointItem": String[] f = value.split(",");
                    a.pointItems.add(new Account.PointItem(java.time.LocalDate.parse(f[0]), f[1], Integer.parseInt(f[2]))); break;
                case "cardBalance": a.cardBalance = Integer.parseInt(value); break;
                case "cardPoint1": a.cardPoint1 = Integer.parseInt(value); break;
                case "cardPoint2": a.cardPoint2 = Integer.parseInt(value); break;
                case "REM_VAL_LMT": a.balanceLimit = Integer.parseInt(value); break;
                case "T1_CHRG_LMT": a.chargeLimit = Integer.parseInt(value); break;
                case "T1_AC_LMT": a.autoChargeLimit = Integer.parseInt(value); break;
                case "trade":
                    String[] t = value.split(",");
                    a.history.add(new Account.Trade(java.time.LocalDateTime.parse(t[0]), t[1], Integer.parseInt(t[2])));
                    break;
                default: a.member.put(key, value);
            }
        }
    }

    /** The password hash as the app sends it: SHA-1 of the upper-cased MS932 text, lower hex. */
    static String sha1Hex(String password) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(password.toUpperCase().getBytes(MS932));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/") && method.equals("POST")) {
                send(ex, 200, "text/plain; charset=Windows-31J", answer(new String(body, StandardCharsets.ISO_8859_1)).getBytes(MS932));
            } else if (path.startsWith("/surl/")) {
                String lines = takeSession(path.substring(6));
                if (lines == null) {
                    send(ex, 404, "text/plain", "no such session".getBytes(StandardCharsets.US_ASCII));
                } else {
                    send(ex, 200, "text/plain; charset=US-ASCII", lines.getBytes(StandardCharsets.US_ASCII));
                }
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.startsWith("/img/")) {
                byte[] data = module(path.substring(5));
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
            } else if (path.equals("/rss")) {
                send(ex, 200, "application/rss+xml; charset=UTF-8", rss().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/text/")) {
                send(ex, 200, "text/plain; charset=Windows-31J", guideText(path.substring(6)).getBytes(MS932));
            } else if (path.startsWith("/web/")) {
                send(ex, 200, "text/html; charset=UTF-8", page(path.substring(5)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Decodes the form as HttpClient.buildQuery writes it: key=URLEncoder(value, MS932)&... */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "MS932"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    /** Writes the reply as CardRequestService.parseQuery reads it: no '&' in values, no empty ones. */
    static String formatReply(Map<String, String> reply) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet()) {
            String v = e.getValue();
            if (v == null || v.isEmpty()) continue;
            if (v.indexOf('&') >= 0) {
                throw new IllegalArgumentException("reply value of " + e.getKey() + " holds '&'");
            }
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(v);
        }
        return sb.toString();
    }

    /** One service request: checks the reserve number, runs the service id's work. */
    synchronized String answer(String body) {
        Map<String, String> req = parseForm(body);
        String id = req.get("id");
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("id", id == null || id.isEmpty() ? "00000" : id);
        reply.put("return_cd", OK);
        try {
            if (id == null || id.isEmpty()) {
                throw new ServiceError("KWMZ02", "サービスIDがありません");
            }
            if (!id.equals("98110") && !id.equals("98120") && !id.equals("32110")) {
                String number = req.get("reserve2");
                if (number == null || !reserveNumbers.remove(number)) {
                    throw new ServiceError("KWMZ01", "受付番号が無効です");
                }
            }
            Service s = services.get(id);
            if (s == null) {
                throw new ServiceError("KWMZ99", "このサービスは現在ご利用いただけません");
            }
            try {
                s.run(req, reply);
            } catch (IllegalArgumentException e) {
                throw new ServiceError("KWMZ03", "項目の値が正しくありません");
            }
        } catch (ServiceError e) {
            reply.keySet().retainAll(List.of("id", "return_cd"));
            reply.put("return_cd", e.code);
            reply.put("return_msg", e.getMessage());
            reply.putAll(e.keep);
        }
        return formatReply(reply);
    }

    // ---- services ----

    /** 98110 / 98120: a fresh reserve number, good for one request. */
    private void reserveNumber(Map<String, String> req, Map<String, String> reply) {
        String n = String.valueOf(nextReserve++) + String.format("%04d", random.nextInt(10000));
        reserveNumbers.add(n);
        reply.put("reserve3", n);
    }

    /** 99140: locks the card for lock_id; its session writes nothing (no service needs it yet). */
    private void lock(Map<String, String> req, Map<String, String> reply) throws ServiceError {
        if (req.get("lock_id") == null || req.get("lock_id").isEmpty()) {
            throw new ServiceError("KWMZ03", "lock_id がありません");
        }
        reply.put("surl", queueSession(List.of()));
    }

    /** 21110: app, definitions and image module versions. */
    private void updateCheck(Map<String, String> req, Map<String, String> reply) throws ServiceError {
        reply.put("soft_ver_result", softwareUpdate ? "01" : "00");
        String iniVer = req.getOrDefault("ini_ver", "30000");
        String[] defs;
        try {
            String have = iniVer.length() == 5 ? iniVer.substring(1, 3) : "";
            String cardType = cardType(req);
            String type = cardType != null ? ("01".equals(cardType) ? "02" : "03")
                    : (have.equals("02") || have.equals("03")) ? have : null;
            defs = definitions(type);
        } catch (IOException e) {
            System.err.println("card server: " + e.getMessage());
            throw new ServiceError("KWMZ99", "定義ファイルを用意できません");
        }
        if (!defs[0].equals(iniVer)) {
            reply.put("ini_file_inf", defs[1]);
        }
        for (int i = 0; i < MODULES.length; i++) {
            byte[] m = module(MODULES[i]);
            if (m != null && m.length >= 5
                    && !new String(m, 0, 5, StandardCharsets.US_ASCII).equals(req.get("image_ver" + (i + 1)))) {
                reply.put("image" + (i + 1) + "_dl_url", baseUrl() + "img/" + MODULES[i]);
            }
        }
    }

    /** The card type from the request's ic_info, else from the account; null when unknown. */
    private String cardType(Map<String, String> req) {
        CardBlocks card = CardBlocks.fromIcInfo(req.get("ic_info"));
        if (!card.isBlank() && !NO_NUMBER.equals(card.waonNo())) {
            return card.cardType();
        }
        Account a = accounts.get(req.get("waon_no"));
        return a == null ? null : a.cardType;
    }

    /**
     * The definitions file of the file type (null: as the asset is) as {version, lines joined
     * with ';'}; the type sets the version's digits 2-3 and EMM_FILE_TYPE.
     */
    String[] definitions(String type) throws IOException {
        String text = new String(Files.readAllBytes(new File(assetsDir, "KXFZ01.dat").toPath()), MS932);
        List<String> lines = new ArrayList<>();
        String version = null;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (line.indexOf('&') >= 0 || line.indexOf(';') >= 0) {
                throw new IOException("KXFZ01.dat line holds '&' or ';': " + line);
            }
            if (line.startsWith("DEFINITION_AREA_VERSION=") && version == null) {
                version = line.substring(24).trim();
                if (type != null) version = version.charAt(0) + type + version.substring(3);
                line = "DEFINITION_AREA_VERSION=" + version;
            } else if (line.startsWith("EMM_FILE_TYPE=") && type != null) {
                line = "EMM_FILE_TYPE=" + type;
            }
            lines.add(line);
        }
        if (version == null || version.length() != 5) {
            throw new IOException("KXFZ01.dat has no DEFINITION_AREA_VERSION");
        }
        return new String[] { version, String.join(";", lines) };
    }

    /** The module the server holds: putModule's, else the asset file; null for none. */
    synchronized byte[] module(String name) {
        byte[] m = modules.get(name);
        if (m != null) return m;
        if (!Arrays.asList(MODULES).contains(name) && !name.equals("KXFE01.img")) return null;
        File f = new File(assetsDir, name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- chip sessions ----

    /** Queues a session that writes the lines (card image lines); returns surl URL-encoded. */
    synchronized String queueSession(List<String> lines) {
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        sessions.put(id, sb.toString());
        try {
            return URLEncoder.encode(baseUrl() + "surl/" + id, "MS932");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queues a session that writes the blocks that change alters in the card the request's
     * ic_info shows (a request without ic_info starts from a blank card and writes every block);
     * returns surl URL-encoded for the reply.
     */
    String queueCardChange(Map<String, String> req, Consumer<CardBlocks> change) {
        String icInfo = req.get("ic_info");
        CardBlocks before = CardBlocks.fromIcInfo(icInfo);
        CardBlocks after = before.copy();
        change.accept(after);
        return queueSession(after.linesFrom(icInfo == null || icInfo.isEmpty() ? null : before));
    }

    /** Queues a session that drops the card's e-money area (withdrawal, device change). */
    String queueAreaRemoval() {
        return queueSession(List.of("remove " + CardBlocks.SERVICE));
    }

    private synchronized String takeSession(String id) {
        return sessions.remove(id);
    }

    // ---- content ----

    private String rss() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>キャンペーン</title><link>" + baseUrl()
                + "</link><description>キャンペーン情報</description>\n");
        int i = 0;
        for (Campaign c : campaigns) {
            sb.append("<item><title>").append(xml(c.title)).append("</title><description>")
                    .append(xml(c.title + "のご案内です。")).append("</description><link>").append(xml(c.link))
                    .append("</link><pubDate>").append(f.format(new Date(now - 86400000L * i++)))
                    .append("</pubDate><cp>").append(xml(c.cp)).append("</cp></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String guideText(String name) {
        switch (name) {
            case "change":
            case "CHANGE_TEXT_URL":
                return "機種変更の前に、今お使いの端末で機種変更の手続きをしてください。\n"
                        + "表示されたパスワードを新しい端末で入力すると、残高が移ります。";
            case "reissue":
            case "REISSUE_TEXT_URL":
                return "カードを再発行すると、前のカードの残高とポイントを新しいカードに移せます。\n"
                        + "手続きには前のカードの番号が必要です。";
            case "point":
                return "ポイントは1ポイント1円としてチャージできます。\n"
                        + "預け入れたポイントは期限までお受け取りいただけます。";
            default:
                return name + "のご案内\nくわしくはお問い合わせください。";
        }
    }

    private static String page(String name) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + xml(name)
                + "</title></head><body><h1>" + xml(name) + "</h1><p>このページはテスト用のページです。</p></body></html>\n";
    }
}
