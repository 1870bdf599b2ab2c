/*
 * TrackingServer: a small working replacement for the app's tracking server
 * (RalreVo.TRACKING_URL, "http://api.tracking-host.example/v5/") and for the chart host used by
 * DialogCharts ("http://www.boatcharts.example/charts/"). It is meant for runs and tests on this
 * machine, because the real servers can't be had. It uses only the JDK (com.sun.net.httpserver)
 * and the Java 8 API, because Maven also compiles it as a test source with release 8.
 *
 * Run:  java stubs/server/TrackingServer.java 8080 /tmp/tracking-data [bind-address]
 *       Port 0 picks a free port, and the chosen port is printed. The bind address defaults to
 *       127.0.0.1. Point the app at http://127.0.0.1:PORT/v5/ and http://127.0.0.1:PORT/charts/.
 * Tests: TrackingServer s = new TrackingServer(0, dir); s.start(); s.getPort(); ... s.stop();
 *
 * Requests and replies are UTF-8 text lines "KEY\tVALUE" with '.' decimals. Authorization is
 * Basic base64(user:pass) or base64("fb:" + fb_id + ":" + fb_token).
 *   account.php          FN LN UN PW SL [FBID FBTOKEN FBSHARE] -> 200 empty = created, 200 text = error
 *   login.php            200 empty | 401 unknown/wrong | 403 + text when the account is disabled (never DK)
 *   subscription.php     200 empty; nothing is stored or granted
 *   premium.php, ad.php  HTML pages (GET ?u=&w=&h=&s=&la=&lo=&lang=); message.php/?id=N shows messages/N.txt
 *   notification.php     body = push token, stored with the account
 *   instantevents.php, savedevents.php   LA LO [TS] -> "id\tname\t-\tdescription\t<metres>\t<admin 0|1>"
 *   instantregister.php  BN EV EN LA LO -> joins event EV -> MI/RI lines + "EV\t<id>" + "RT\t<rev>"
 *   instantupload.php    without ?rt: as above; EV 0 creates event EN at LA/LO
 *   instantupload.php?rt=N  tracker lines (TC/ST/MI/RI...) appended to the user's track; the event
 *                        owner's MI/RI replace the event course. Reply: MI/RI if the course changed
 *                        after N (not to the owner), then "RT\t<rev>"
 *   fileupload.php       log file (EV BN [EN LA LO] DI DU rows...) stored; EV 0 + EN creates an event
 *   markfolders.php, routefolders.php [?public]  -> "id\t<f1>\tname" (f1 = date, or owner when public)
 *   marksave.php, routesave.php   ID (-1 = new) NN, MC name lat lon lines [, RI left right lines]
 *   mark.php?id=N -> "MC\tname\tlat\tlon"   route.php?id=N -> "MC\tindex\tname\tlat\tlon" + "RI\tl\tr"
 *   polarfolders.php -> "ownerId\t<count>\towner"   polarlist.php?id=owner|0 -> "id\tname"
 *   polar.php?id=N -> table text   polarsave.php?id=N|-1&name=X  (body = table text)
 *   chart.php[?lat=&lng=] -> "CH\tid\tcols\trows\tlat1\tlng1\tlat2\tlng2\tscale\tsize\tname"
 *   GET /charts/<id>.jpg, /charts/<id>_<col>_<row>.jpg -> tiles from dataDir/charts (404 if missing)
 *
 * Data under dataDir: accounts/, events/, folders/ and polars/ hold one <id>.txt each, as
 * "KEY\tVALUE" lines plus MI/RI/MC rows. A polar's table is in polars/<id>.polar. Tracker uploads
 * are appended to tracks/<event>/<user>.txt, and log files go to uploads/<user>/<time>-ev<id>.log.
 * messages/<N>.txt is written by hand: the first line is the title, the rest is the text. An
 * account file line "DISABLED\t<text>" disables the account. charts/<id>.txt is one line,
 * "cols\trows\tlat1\tlng1\tlat2\tlng2\tscale\tname", next to the tiles <id>.jpg and <id>_<c>_<r>.jpg.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on the JDK's com.sun.net.httpserver with a four-thread pool, which serves
 * JPEG chart tiles from dataDir/charts under /charts/ and answers every other path by its trailing
 * name, with or without the /v5/ prefix. For those names, handle reads the body, turns CR and CRLF
 * into LF and calls route under the server's own lock, so record changes are serialized while tile
 * reads are not. Six names need no account; the rest first resolve the Basic Authorization header
 * to an account record, giving 401 when there is none and 403 when the account has a DISABLED
 * text. The accounts, events, folders and polars tables are loaded from dataDir when the server is
 * constructed and kept in memory, save rewrites a record's <id>.txt through a temporary file on
 * each change, and rev starts from the highest event REV found. Tracker bodies and log files are
 * appended to plain files and never read back, and getPort gives the bound port only after start,
 * which matters when port 0 is asked for.
 */
public class TrackingServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String ACCOUNTS = "accounts", EVENTS = "events", FOLDERS = "folders", POLARS = "polars";
    private static final Pattern TILE = Pattern.compile("(\\d+)(_\\d+_\\d+)?\\.jpg");
    private static final Pattern CHART_TXT = Pattern.compile("(\\d+)\\.txt");
    /** How far around a chart's corners (degrees) a chart.php?lat=&lng= position still counts as near. */
    private static final double CHART_MARGIN_DEG = 1.0;

    private final int port;
    private final String bindAddress;
    private final File dataDir;
    private HttpServer server;
    private ExecutorService pool;
    /** table name -> id -> record; every change is written to dataDir/<table>/<id>.txt at once. */
    private final Map<String, Map<Integer, Rec>> tables = new HashMap<>();
    /** Global revision counter for event courses; handed to the app as RT. */
    private int rev = 0;

    public TrackingServer(int port, File dataDir) {
        this(port, dataDir, "127.0.0.1");
    }

    public TrackingServer(int port, File dataDir, String bindAddress) {
        this.port = port;
        this.dataDir = dataDir;
        this.bindAddress = bindAddress;
        for (String t : new String[] {ACCOUNTS, EVENTS, FOLDERS, POLARS}) tables.put(t, load(t));
        for (Rec e : tables.get(EVENTS).values()) rev = Math.max(rev, intOr(e.get("REV"), 0));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bindAddress), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "tracking-data");
        TrackingServer s = new TrackingServer(port, dir, args.length > 2 ? args[2] : "127.0.0.1");
        s.start();
        System.out.println("TrackingServer listening on port " + s.getPort() + " (data in " + dir.getAbsolutePath()
                + "); tracking base http://127.0.0.1:" + s.getPort() + "/v5/, charts http://127.0.0.1:" + s.getPort() + "/charts/");
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One reply: status, content type and body. */
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(UTF8));
    }

    private static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(UTF8));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            Reply r;
            if (path.startsWith("/charts/")) {
                r = tile(path.substring("/charts/".length()));
            } else {
                String name = path.startsWith("/v5/") ? path.substring(4) : path.replaceFirst("^/+", "");
                while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                String body = new String(raw, UTF8).replace("\r\n", "\n").replace('\r', '\n');
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                synchronized (this) {
                    r = route(name, q, body, auth);
                }
            }
            status = r.status;
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = ("server error: " + e).getBytes(UTF8);
            try {
                ex.sendResponseHeaders(500, b.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(b); }
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
            ex.close();
        }
    }

    private Reply route(String name, Map<String, String> q, String body, String authHeader) throws IOException {
        // Endpoints that need no account.
        switch (name) {
            case "account.php": return account(kv(body));
            case "subscription.php": return text(200, "");
            case "premium.php": return html(premiumPage(q));
            case "ad.php": return html(page("RalreVo", "<p>RalreVo test server.</p>"));
            case "message.php": return html(messagePage(q.get("id")));
            case "chart.php": return charts(q);
            default: break;
        }
        Rec user = auth(authHeader);
        if (user == null) return text(401, "Unauthorized");
        if (!user.get("DISABLED").isEmpty()) return text(403, user.get("DISABLED"));
        switch (name) {
            case "login.php": return text(200, "");
            case "notification.php":
                user.put("NT", body.trim());
                save(ACCOUNTS, user);
                return text(200, "");
            case "instantevents.php":
            case "savedevents.php": return eventList(user, kv(body));
            case "instantregister.php": return register(user, kv(body));
            case "instantupload.php":
                return q.containsKey("rt") ? trackerUpload(user, q.get("rt"), body) : register(user, kv(body));
            case "fileupload.php": return fileUpload(user, body);
            case "markfolders.php": return folderList(user, "marks", q.containsKey("public"), kv(body));
            case "routefolders.php": return folderList(user, "routes", q.containsKey("public"), kv(body));
            case "marksave.php": return folderSave(user, "marks", body);
            case "routesave.php": return folderSave(user, "routes", body);
            case "mark.php": return folderGet(q.get("id"), false);
            case "route.php": return folderGet(q.get("id"), true);
            case "polarfolders.php": return polarFolders();
            case "polarlist.php": return polarList(user, q.get("id"));
            case "polar.php": return polarGet(q.get("id"));
            case "polarsave.php": return polarSave(user, q, body);
            default: return text(404, "not found: " + name);
        }
    }

    /** Basic user:pass, or fb:<fb_id>:<token> (the token is not checked, only remembered). */
    private Rec auth(String header) throws IOException {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String dec;
        try {
            dec = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int c = dec.indexOf(':');
        if (c < 0) return null;
        String user = dec.substring(0, c), pass = dec.substring(c + 1);
        if (user.equals("fb")) {
            int c2 = pass.indexOf(':');
            String fbId = c2 < 0 ? pass : pass.substring(0, c2), token = c2 < 0 ? "" : pass.substring(c2 + 1);
            for (Rec a : table(ACCOUNTS).values()) {
                if (!fbId.isEmpty() && fbId.equals(a.get("FBID"))) {
                    if (!token.equals(a.get("FBTOKEN"))) { a.put("FBTOKEN", token); save(ACCOUNTS, a); }
                    return a;
                }
            }
        }
        Rec a = findUser(user);
        return a != null && a.get("PW").equals(pass) ? a : null;
    }

    // ------------------------------------------------------------------ accounts

    private Rec findUser(String name) {
        for (Rec a : table(ACCOUNTS).values()) if (a.get("UN").equalsIgnoreCase(name)) return a;
        return null;
    }

    private Reply account(Map<String, String> kv) throws IOException {
        String un = clean(kv.get("UN")), pw = clean(kv.get("PW")), fbId = clean(kv.get("FBID"));
        if (un.isEmpty() || pw.isEmpty()) return text(200, "Please enter a user name and a password.");
        if (findUser(un) != null) return text(200, "The user name " + un + " is already taken.");
        if (!fbId.isEmpty()) {
            for (Rec a : table(ACCOUNTS).values()) {
                if (fbId.equals(a.get("FBID"))) return text(200, "This Facebook account is already registered.");
            }
        }
        Rec a = create(ACCOUNTS);
        a.put("UN", un).put("PW", pw).put("FN", kv.get("FN")).put("LN", kv.get("LN")).put("SL", kv.get("SL"));
        if (!fbId.isEmpty()) a.put("FBID", fbId).put("FBTOKEN", kv.get("FBTOKEN")).put("FBSHARE", kv.get("FBSHARE"));
        a.put("CREATED", System.currentTimeMillis());
        save(ACCOUNTS, a);
        return text(200, "");
    }

    private String displayName(String accountId) {
        Rec a = table(ACCOUNTS).get(intOr(accountId, -1));
        if (a == null) return "?";
        String n = (a.get("FN") + " " + a.get("LN")).trim();
        return n.isEmpty() ? a.get("UN") : n;
    }

    // ------------------------------------------------------------------ events and tracking

    private Reply eventList(Rec user, Map<String, String> kv) {
        double la = num(kv.get("LA")), lo = num(kv.get("LO"));
        boolean here = !Double.isNaN(la) && !Double.isNaN(lo);
        final Map<Rec, Double> dist = new HashMap<>();
        List<Rec> list = new ArrayList<>(table(EVENTS).values());
        for (Rec e : list) dist.put(e, here ? metres(la, lo, num(e.get("LA")), num(e.get("LO"))) : 0.0);
        list.sort(Comparator.comparingDouble((Rec e) -> dist.get(e)).thenComparing((Rec e) -> -e.id()));
        StringBuilder sb = new StringBuilder();
        for (Rec e : list.subList(0, Math.min(100, list.size()))) {
            String desc = date(e.get("CREATED")) + " " + displayName(e.get("OWNER"));
            // DialogEvents: id, title, unused, description, distance (metres, float), admin flag.
            sb.append(e.id()).append('\t').append(e.get("NAME")).append("\t-\t").append(desc).append('\t')
              .append(String.format(Locale.ROOT, "%.1f", dist.get(e))).append('\t')
              .append(e.get("OWNER").equals(user.get("ID")) ? 1 : 0).append('\n');
        }
        return text(200, sb.toString());
    }

    /** instantregister.php, and instantupload.php without ?rt: join event EV, or create it when EV is 0. */
    private Reply register(Rec user, Map<String, String> kv) throws IOException {
        int evId = intOr(kv.get("EV"), 0);
        Rec e;
        if (evId == 0) {
            double la = num(kv.get("LA")), lo = num(kv.get("LO"));
            if (Double.isNaN(la) || Double.isNaN(lo)) return text(200, "Error: a new event needs a position (LA/LO).");
            e = newEvent(user, kv.get("EN"), la, lo);
        } else {
            e = table(EVENTS).get(evId);
            if (e == null) return text(200, "Error: event " + evId + " does not exist.");
        }
        user.put("EV", e.id());
        if (kv.containsKey("BN")) user.put("BN", kv.get("BN"));
        save(ACCOUNTS, user);
        StringBuilder sb = new StringBuilder();
        appendCourse(sb, e);
        sb.append("EV\t").append(e.id()).append('\n');
        sb.append("RT\t").append(intOr(e.get("REV"), 0)).append('\n');
        return text(200, sb.toString());
    }

    private Rec newEvent(Rec user, String name, double la, double lo) throws IOException {
        Rec e = create(EVENTS);
        String n = clean(name);
        if (n.isEmpty() || n.equals("null")) n = "Event " + date(String.valueOf(System.currentTimeMillis()));
        e.put("NAME", n).put("LA", f8(la)).put("LO", f8(lo)).put("OWNER", user.get("ID"))
         .put("CREATED", System.currentTimeMillis()).put("REV", 0);
        save(EVENTS, e);
        return e;
    }

    /** MI lat lon name, then RI left right, as RalreVoService.processResponse reads them. */
    private static void appendCourse(StringBuilder sb, Rec e) {
        for (String[] r : e.rows) {
            if (r[0].equals("MI")) sb.append("MI\t").append(r[1]).append('\t').append(r[2]).append('\t').append(r[3]).append('\n');
        }
        for (String[] r : e.rows) {
            if (r[0].equals("RI")) sb.append("RI\t").append(r[1]).append('\t').append(r[2]).append('\n');
        }
    }

    /** The live tracker's periodic upload (instantupload.php?rt=N). */
    private Reply trackerUpload(Rec user, String rtText, String body) throws IOException {
        int rt = intOr(rtText, 0);
        int evId = intOr(user.get("EV"), 0);
        Rec e = table(EVENTS).get(evId);
        String data = body.endsWith("\n") || body.isEmpty() ? body : body + "\n";
        append(new File(dataDir, "tracks/" + (e == null ? 0 : evId) + "/" + user.get("ID") + ".txt"), data);
        if (e == null) return text(200, "RT\t" + rt + "\n");
        boolean owner = e.get("OWNER").equals(user.get("ID"));
        if (owner) {
            // Each block of marks sent (getSapMarks: MI lines then RI lines) is the whole course;
            // the last block in the body wins.
            List<String[]> course = null;
            boolean inMarks = false;
            for (String line : body.split("\n")) {
                String[] p = line.split("\t", -1);
                if (p[0].equals("MI") && p.length >= 4 && !Double.isNaN(num(p[1])) && !Double.isNaN(num(p[2]))) {
                    if (!inMarks) { course = new ArrayList<>(); inMarks = true; }
                    course.add(new String[] {"MI", f8(num(p[1])), f8(num(p[2])), clean(p[3])});
                } else {
                    inMarks = false;
                    if (p[0].equals("RI") && p.length >= 3 && course != null && isInt(p[1]) && isInt(p[2])) {
                        course.add(new String[] {"RI", p[1].trim(), p[2].trim()});
                    }
                }
            }
            if (course != null && !rowsText(course).equals(rowsText(e.rows))) {
                e.rows.clear();
                e.rows.addAll(course);
                e.put("REV", ++rev);
                save(EVENTS, e);
            }
        }
        StringBuilder sb = new StringBuilder();
        int evRev = intOr(e.get("REV"), 0);
        if (!owner && evRev > rt) appendCourse(sb, e);
        sb.append("RT\t").append(evRev).append('\n');
        return text(200, sb.toString());
    }

    /** fileupload.php: a finished race log (DialogUpload). */
    private Reply fileUpload(Rec user, String body) throws IOException {
        Map<String, String> kv = kv(body);
        int evId = intOr(kv.get("EV"), 0);
        if (evId == 0) {
            String en = clean(kv.get("EN"));
            double la = num(kv.get("LA")), lo = num(kv.get("LO"));
            if (!en.isEmpty() && !en.equals("null") && !Double.isNaN(la) && !Double.isNaN(lo)) {
                evId = newEvent(user, en, la, lo).id();
            }
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File f = new File(dataDir, "uploads/" + user.get("ID") + "/" + stamp + "-ev" + evId + ".log");
        append(f, body);
        return text(200, "EV\t" + evId + "\n");
    }

    // ------------------------------------------------------------------ mark and route folders

    private Reply folderList(Rec user, String kind, boolean pub, Map<String, String> kv) {
        double la = num(kv.get("LA")), lo = num(kv.get("LO"));
        List<Rec> list = new ArrayList<>();
        for (Rec f : table(FOLDERS).values()) {
            if (f.get("KIND").equals(kind) && (pub || f.get("OWNER").equals(user.get("ID")))) list.add(f);
        }
        final Map<Rec, Double> dist = new HashMap<>();
        for (Rec f : list) {
            List<String[]> mc = f.rows("MC");
            boolean ok = pub && !Double.isNaN(la) && !Double.isNaN(lo) && !mc.isEmpty();
            dist.put(f, ok ? metres(la, lo, num(mc.get(0)[2]), num(mc.get(0)[3])) : Double.MAX_VALUE);
        }
        // Public lists: nearest first (by the first mark); own lists: oldest first.
        list.sort(Comparator.comparingDouble((Rec f) -> dist.get(f)).thenComparingInt(Rec::id));
        StringBuilder sb = new StringBuilder();
        for (Rec f : list) {
            // DialogUploadMark shows "name (f1)".
            String f1 = pub ? displayName(f.get("OWNER")) : date(f.get("CHANGED"));
            sb.append(f.id()).append('\t').append(f1).append('\t').append(f.get("NAME")).append('\n');
        }
        return text(200, sb.toString());
    }

    private Reply folderSave(Rec user, String kind, String body) throws IOException {
        Map<String, String> kv = kv(body);
        int id = intOr(kv.get("ID"), 0);
        String nn = clean(kv.get("NN"));
        Rec f;
        if (id == -1) {
            f = create(FOLDERS);
            f.put("KIND", kind).put("OWNER", user.get("ID")).put("NAME", nn.isEmpty() ? "Unnamed" : nn);
        } else {
            f = table(FOLDERS).get(id);
            if (f == null || !f.get("KIND").equals(kind)) return text(404, "No such " + kind + " list: " + id);
            if (!f.get("OWNER").equals(user.get("ID"))) return text(403, "This list belongs to another user.");
            if (!nn.isEmpty()) f.put("NAME", nn);
        }
        f.rows.clear();
        for (String line : body.split("\n")) {
            String[] p = line.split("\t", -1);
            if (p[0].equals("MC") && p.length >= 4 && !Double.isNaN(num(p[2])) && !Double.isNaN(num(p[3]))) {
                f.rows.add(new String[] {"MC", clean(p[1]), f8(num(p[2])), f8(num(p[3]))});
            } else if (kind.equals("routes") && p[0].equals("RI") && p.length >= 3 && isInt(p[1]) && isInt(p[2])) {
                f.rows.add(new String[] {"RI", p[1].trim(), p[2].trim()});
            }
        }
        f.put("CHANGED", System.currentTimeMillis());
        save(FOLDERS, f);
        return text(200, "ID\t" + f.id() + "\n");
    }

    /** mark.php: "MC\tname\tlat\tlon"; route.php: "MC\tindex\tname\tlat\tlon" and "RI\tleft\tright". */
    private Reply folderGet(String idText, boolean route) {
        Rec f = table(FOLDERS).get(intOr(idText, -1));
        if (f == null) return text(404, "No such list: " + idText);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String[] r : f.rows("MC")) {
            sb.append("MC\t");
            if (route) sb.append(i++).append('\t');
            sb.append(r[1]).append('\t').append(r[2]).append('\t').append(r[3]).append('\n');
        }
        if (route) for (String[] r : f.rows("RI")) sb.append("RI\t").append(r[1]).append('\t').append(r[2]).append('\n');
        return text(200, sb.toString());
    }

    // ------------------------------------------------------------------ polars

    /** A folder is a user who stored polars: "ownerId\t<count>\t<owner name>". */
    private Reply polarFolders() {
        Map<String, Integer> count = new TreeMap<>();
        for (Rec p : table(POLARS).values()) count.merge(p.get("OWNER"), 1, Integer::sum);
        List<String> owners = new ArrayList<>(count.keySet());
        owners.sort(Comparator.comparing(this::displayName, String.CASE_INSENSITIVE_ORDER));
        StringBuilder sb = new StringBuilder();
        for (String o : owners) sb.append(o).append('\t').append(count.get(o)).append('\t').append(displayName(o)).append('\n');
        return text(200, sb.toString());
    }

    /** id 0 = the user's own polars, otherwise the polars of the user with that id. */
    private Reply polarList(Rec user, String idText) {
        int id = intOr(idText, 0);
        String owner = id == 0 ? user.get("ID") : String.valueOf(id);
        List<Rec> list = new ArrayList<>();
        for (Rec p : table(POLARS).values()) if (p.get("OWNER").equals(owner)) list.add(p);
        list.sort(Comparator.comparing((Rec p) -> p.get("NAME"), String.CASE_INSENSITIVE_ORDER));
        StringBuilder sb = new StringBuilder();
        for (Rec p : list) sb.append(p.id()).append('\t').append(p.get("NAME")).append('\n');
        return text(200, sb.toString());
    }

    private Reply polarGet(String idText) throws IOException {
        int id = intOr(idText, -1);
        File f = new File(dataDir, POLARS + "/" + id + ".polar");
        if (!table(POLARS).containsKey(id) || !f.isFile()) return text(404, "No such polar: " + idText);
        return text(200, new String(Files.readAllBytes(f.toPath()), UTF8));
    }

    private Reply polarSave(Rec user, Map<String, String> q, String body) throws IOException {
        int id = intOr(q.get("id"), 0);
        String name = clean(q.get("name"));
        String table = body.trim();
        if (table.isEmpty()) return text(400, "The polar table is empty.");
        Rec p;
        if (id == -1) {
            p = create(POLARS);
            p.put("OWNER", user.get("ID")).put("NAME", name.isEmpty() ? "Polar" : name);
        } else {
            p = table(POLARS).get(id);
            if (p == null) return text(404, "No such polar: " + id);
            if (!p.get("OWNER").equals(user.get("ID"))) return text(403, "This polar belongs to another user.");
            if (!name.isEmpty()) p.put("NAME", name);
        }
        p.put("CHANGED", System.currentTimeMillis());
        write(new File(dataDir, POLARS + "/" + p.id() + ".polar"), table + "\n");
        save(POLARS, p);
        return text(200, "ID\t" + p.id() + "\n");
    }

    // ------------------------------------------------------------------ charts

    /** Charts described by dataDir/charts/<id>.txt; only those near lat/lng when both are given. */
    private Reply charts(Map<String, String> q) throws IOException {
        File dir = new File(dataDir, "charts");
        File[] files = dir.listFiles();
        if (files == null) return text(200, "");
        Map<Integer, Long> bytes = new HashMap<>();
        for (File f : files) {
            Matcher m = TILE.matcher(f.getName());
            if (m.matches() && f.isFile()) bytes.merge(Integer.parseInt(m.group(1)), f.length(), Long::sum);
        }
        double lat = num(q.get("lat")), lng = num(q.get("lng"));
        boolean near = !Double.isNaN(lat) && !Double.isNaN(lng);
        TreeMap<Integer, String> out = new TreeMap<>();
        for (File f : files) {
            Matcher m = CHART_TXT.matcher(f.getName());
            if (!m.matches()) continue;
            int id = Integer.parseInt(m.group(1));
            String line = "";
            for (String l : new String(Files.readAllBytes(f.toPath()), UTF8).split("\n")) {
                if (!l.trim().isEmpty() && !l.trim().startsWith("#")) { line = l.replace("\r", ""); break; }
            }
            String[] p = line.split("\t");
            if (p.length < 8 || !isInt(p[0]) || !isInt(p[1])) { System.out.println("skipping bad chart file " + f); continue; }
            double[] v = new double[5];
            for (int i = 0; i < 5; i++) v[i] = num(p[2 + i]);
            boolean bad = false;
            for (double d : v) bad |= Double.isNaN(d);
            if (bad) { System.out.println("skipping bad chart file " + f); continue; }
            if (near && (lat < Math.min(v[0], v[2]) - CHART_MARGIN_DEG || lat > Math.max(v[0], v[2]) + CHART_MARGIN_DEG
                    || lng < Math.min(v[1], v[3]) - CHART_MARGIN_DEG || lng > Math.max(v[1], v[3]) + CHART_MARGIN_DEG)) continue;
            StringBuilder name = new StringBuilder(clean(p[7]));
            for (int i = 8; i < p.length; i++) name.append(' ').append(clean(p[i]));
            out.put(id, "CH\t" + id + "\t" + p[0].trim() + "\t" + p[1].trim() + "\t" + plain(v[0]) + "\t" + plain(v[1]) + "\t"
                    + plain(v[2]) + "\t" + plain(v[3]) + "\t" + plain(v[4]) + "\t" + sizeText(bytes.getOrDefault(id, 0L)) + "\t" + name);
        }
        StringBuilder sb = new StringBuilder();
        for (String l : out.values()) sb.append(l).append('\n');
        return text(200, sb.toString());
    }

    private static String sizeText(long b) {
        if (b < 1024 * 1024) return ((b + 1023) / 1024) + " kB";
        return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0));
    }

    private Reply tile(String name) throws IOException {
        File f = new File(dataDir, "charts/" + name);
        if (!TILE.matcher(name).matches() || !f.isFile()) return text(404, "no such chart file: " + name);
        return new Reply(200, "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    // ------------------------------------------------------------------ pages

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px;color:#888}"
                + "a.b{display:inline-block;margin:6px;padding:8px 14px;border:1px solid #888;border-radius:4px;"
                + "text-decoration:none;color:inherit}</style></head><body>" + content + "</body></html>\n";
    }

    private static String premiumPage(Map<String, String> q) {
        String u = q.containsKey("u") && !q.get("u").isEmpty() ? "<p>Account: " + esc(q.get("u")) + "</p>" : "";
        return page("Licence", "<p>The licence can't be bought on this test server.</p>" + u
                + "<p><a class=\"b\" href=\"#\" onclick=\"if(window.App)App.onPremium();return false;\">Licence</a>"
                + "<a class=\"b\" href=\"#\" onclick=\"if(window.App)App.onSimulator();return false;\">Simulator</a></p>");
    }

    private String messagePage(String idText) throws IOException {
        int id = intOr(idText, -1);
        File f = new File(dataDir, "messages/" + id + ".txt");
        if (id < 0 || !f.isFile()) return page("Message", "<p>no message</p>");
        String[] lines = new String(Files.readAllBytes(f.toPath()), UTF8).replace("\r", "").split("\n", 2);
        String text = lines.length > 1 ? esc(lines[1].trim()).replace("\n", "<br>") : "";
        return page(lines[0], "<h3>" + esc(lines[0]) + "</h3><p>" + text + "</p>");
    }

    // ------------------------------------------------------------------ storage

    /** One stored record: KEY\tVALUE fields plus repeated MI/RI/MC rows, kept in order. */
    private static final class Rec {
        final LinkedHashMap<String, String> f = new LinkedHashMap<>();
        final List<String[]> rows = new ArrayList<>();

        String get(String k) { String v = f.get(k); return v == null ? "" : v; }
        int id() { return intOr(get("ID"), -1); }
        Rec put(String k, Object v) { f.put(k, clean(v == null ? "" : String.valueOf(v))); return this; }
        List<String[]> rows(String key) {
            List<String[]> out = new ArrayList<>();
            for (String[] r : rows) if (r[0].equals(key)) out.add(r);
            return out;
        }
    }

    private static boolean isRowKey(String k) {
        return k.equals("MI") || k.equals("RI") || k.equals("MC");
    }

    private Map<Integer, Rec> table(String name) {
        return tables.get(name);
    }

    private Map<Integer, Rec> load(String name) {
        Map<Integer, Rec> map = new HashMap<>();
        File[] files = new File(dataDir, name).listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) return map;
        for (File file : files) {
            try {
                Rec r = new Rec();
                for (String line : new String(Files.readAllBytes(file.toPath()), UTF8).split("\n")) {
                    if (line.isEmpty()) continue;
                    String[] p = line.split("\t", -1);
                    if (isRowKey(p[0])) r.rows.add(p);
                    else r.f.put(p[0], line.indexOf('\t') < 0 ? "" : line.substring(line.indexOf('\t') + 1));
                }
                if (r.id() > 0) map.put(r.id(), r);
            } catch (IOException e) {
                System.out.println("cannot read " + file + ": " + e);
            }
        }
        return map;
    }

    private Rec create(String table) {
        Map<Integer, Rec> map = table(table);
        int id = map.isEmpty() ? 1 : Collections.max(map.keySet()) + 1;
        Rec r = new Rec().put("ID", id);
        map.put(id, r);
        return r;
    }

    private void save(String table, Rec r) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : r.f.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        sb.append(rowsText(r.rows));
        write(new File(dataDir, table + "/" + r.id() + ".txt"), sb.toString());
    }

    private static String rowsText(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) sb.append(String.join("\t", row)).append('\n');
        return sb.toString();
    }

    /** Writes via a temporary file, so a crash never leaves half a record. */
    private static void write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Path tmp = new File(f.getParentFile(), f.getName() + ".tmp").toPath();
        Files.write(tmp, content.getBytes(UTF8));
        Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void append(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(UTF8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ------------------------------------------------------------------ small helpers

    /** First occurrence of each KEY in "KEY\tVALUE" lines. */
    private static Map<String, String> kv(String body) {
        Map<String, String> m = new HashMap<>();
        for (String line : body.split("\n")) {
            int t = line.indexOf('\t');
            String k = t < 0 ? line.trim() : line.substring(0, t).trim();
            if (!k.isEmpty() && !m.containsKey(k)) m.put(k, t < 0 ? "" : line.substring(t + 1).trim());
        }
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int e = part.indexOf('=');
            m.put(decode(e < 0 ? part : part.substring(0, e)), e < 0 ? "" : decode(part.substring(e + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            if (out.size() > 64 * 1024 * 1024) throw new IOException("request body too large");
        }
        return out.toByteArray();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static double num(String s) {
        if (s == null) return Double.NaN;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isInfinite(d) ? Double.NaN : d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static int intOr(String s, int dflt) {
        double d = num(s);
        return Double.isNaN(d) || d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE ? dflt : (int) d;
    }

    private static boolean isInt(String s) {
        return s != null && s.trim().matches("-?\\d{1,9}");
    }

    private static String f8(double d) {
        return String.format(Locale.ROOT, "%.8f", d);
    }

    private static String plain(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static String date(String millis) {
        long ms = (long) (Double.isNaN(num(millis)) ? 0 : num(millis));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
    }

    /** Great-circle distance in metres (DialogEvents formats the distance as metres). */
    private static double metres(double la1, double lo1, double la2, double lo2) {
        if (Double.isNaN(la2) || Double.isNaN(lo2)) return Double.MAX_VALUE;
        double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2);
        double dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
