/*
 * Stand-in for the cloud server, for development and tests only. It speaks the RESTAPIv2 protocol
 * that com.pelsavio.neutron and the app use, as their requests and parsers expect it, over HTTPS
 * on 127.0.0.1, with accounts from a properties file and the stored files in a folder on disk:
 * <root>/<e-mail>/... for files, <root>/.recyclebin/<e-mail>/... for the recycle bin.
 * Run: java cloudserver.CloudServer [settings file] [port] [storage folder]
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    /** Marks a file whose upload is not complete yet; sits beside the file, hidden from listings. */
    private static final String PARTIAL = ".~partial~";
    private static final String BIN = ".recyclebin";

    static class Account {
        String email, password, rule;
        long quota;
        int maxMobiles;
    }

    /** A resolved node URL: account, file on disk, canonical URL. */
    static class Node {
        Account account;
        File file;
        String uri;
        /** The canonical URL without a trailing slash; children are self + "/" + name. */
        String self;
        boolean bin;
        boolean home;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final File root;
    private HttpsServer server;
    private ExecutorService executor;

    private CloudServer(File root) {
        this.root = root;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). settings null = the sample accounts file. */
    public static CloudServer start(int port, File storageRoot, File settings) throws Exception {
        CloudServer cs = new CloudServer(storageRoot);
        cs.loadAccounts(settings != null ? settings : new File("stubs/cloudserver/accounts.properties"));
        cs.listen(port);
        return cs;
    }

    public static void main(String[] args) throws Exception {
        File settings = new File(args.length > 0 ? args[0] : "stubs/cloudserver/accounts.properties");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        File storage = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("cloudserver").toFile();
        CloudServer cs = start(port, storage, settings);
        System.out.println("Cloud server stand-in on https://127.0.0.1:" + cs.port() + " storing in " + storage);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public File root() {
        return root;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Revokes every token of the account, so its next request gets HTTP 401. */
    public void expireTokens(String email) {
        tokens.values().removeIf(e -> e.equalsIgnoreCase(email));
    }

    private void loadAccounts(File settings) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (int i = 1; p.getProperty("account." + i + ".email") != null; i++) {
            Account a = new Account();
            a.email = p.getProperty("account." + i + ".email").trim().toLowerCase(Locale.US);
            a.password = p.getProperty("account." + i + ".password", "");
            a.quota = Long.parseLong(p.getProperty("account." + i + ".spaceQuota", "0").trim());
            a.maxMobiles = Integer.parseInt(p.getProperty("account." + i + ".maxMobiles", "0").trim());
            a.rule = p.getProperty("account." + i + ".mobileNotificationRule", "");
            accounts.put(a.email, a);
            // An account comes with its device folders, as on the real service.
            new File(root, a.email + "/mobiles").mkdirs();
            new File(root, a.email + "/profiles").mkdirs();
        }
    }

    private void listen(int port) throws Exception {
        File keystore = File.createTempFile("cloudserver", ".p12");
        keystore.delete();
        String pass = "changeit";
        // Each start generates a new self-signed key pair with the JDK's keytool, so clients must
        // be set to accept a certificate that changes from run to run, unlike a public HTTPS
        // service, whose certificate is signed by a known authority.
        Process kt = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "cloudserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(kt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (kt.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        keystore.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.equals("/api/v2/urlsforuser")) {
                urlsForUser(ex, q);
            } else if (path.equals("/api/v2/usersession") && method.equals("POST")) {
                userSession(ex, q);
            } else {
                Account user = q.get("_auth") == null ? null : accounts.get(tokens.get(q.get("_auth")));
                if (user == null) {
                    json(ex, 401, error("AUTH_REQUIRED"));
                } else if (path.equals("/m") || path.equals("/m/")) {
                    browser(ex, user);
                } else {
                    Node n = resolve(ex, path, user);
                    if (n == null) {
                        json(ex, 404, error("NOT_FOUND"));
                    } else if (n.account != user) {
                        json(ex, 403, error("PERMISSION_DENIED"));
                    } else if (method.equals("GET")) {
                        if (n.file.isFile()) download(ex, n);
                        else if (n.file.isDirectory()) list(ex, n, q);
                        else json(ex, 404, error("NOT_FOUND"));
                    } else if (method.equals("POST")) {
                        drain(ex);
                        json(ex, 200, action(n, q));
                    } else if (method.equals("PUT")) {
                        upload(ex, n);
                    } else {
                        json(ex, 405, error("METHOD_NOT_ALLOWED"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, error("INTERNAL_ERROR"));
            } catch (Exception ignore) {
                // reply already started or connection gone
            }
        } finally {
            ex.close();
        }
    }

    private void urlsForUser(HttpExchange ex, Map<String, String> q) throws Exception {
        Account a = accounts.get(String.valueOf(q.get("loginName")).toLowerCase(Locale.US));
        if (a == null) {
            json(ex, 200, error("NOT_FOUND"));
        } else {
            json(ex, 200, ok().put("usersession", base(ex) + "/api/v2/usersession"));
        }
    }

    private void userSession(HttpExchange ex, Map<String, String> q) throws Exception {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Account a;
        String token = q.get("_auth");
        if (token != null) {
            a = accounts.get(tokens.get(token));
            if (a == null) {
                json(ex, 401, error("AUTH_REQUIRED"));
                return;
            }
        } else {
            a = accounts.get(String.valueOf(form.get("loginName")).toLowerCase(Locale.US));
            if (a == null) {
                json(ex, 200, error("NO_ACCOUNT"));
                return;
            }
            if (!a.password.equals(form.get("password"))) {
                json(ex, 200, error("LOGIN_INVALID"));
                return;
            }
            token = newToken();
            tokens.put(token, a.email);
        }
        String b = base(ex) + "/api/v2/";
        String home = b + "files/" + enc(a.email) + "/";
        json(ex, 200, ok().put("token", token).put("name", a.email)
                .put("filesroot", b + "filesroot")
                .put("userHash", md5(a.email))
                .put("filesview", new JSONObject().put("filesbase", home)
                        .put("recyclebinbase", b + "recyclebin/" + enc(a.email) + "/"))
                .put("services", new JSONObject())
                .put("mobilesview", new JSONObject().put("mobilesbase", home + "mobiles/")
                        .put("profilesbase", home + "profiles/"))
                .put("maxMobiles", a.maxMobiles).put("mobileNotificationRule", a.rule)
                .put("spaceQuota", a.quota).put("spaceUsage", used(a)));
    }

    private void browser(HttpExchange ex, Account a) throws IOException {
        StringBuilder sb = new StringBuilder("<html><body><h1>" + html(a.email) + "</h1><p>"
                + used(a) + " of " + a.quota + " bytes used</p><ul>");
        File[] kids = new File(root, a.email).listFiles();
        for (File f : kids == null ? new File[0] : kids) {
            if (!f.getName().startsWith(PARTIAL)) sb.append("<li>").append(html(f.getName())).append("</li>");
        }
        byte[] body = sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Maps /api/v2/filesroot, /api/v2/files/<e-mail>/... and /api/v2/recyclebin/<e-mail>/... to disk. */
    private Node resolve(HttpExchange ex, String path, Account user) {
        List<String> segs = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                String d = dec(s);
                if (d.equals(".") || d.equals("..") || d.contains("/") || d.contains("\0") || d.startsWith(PARTIAL)) return null;
                segs.add(d);
            }
        }
        Node n = new Node();
        if (segs.size() == 3 && segs.get(2).equals("filesroot")) {
            n.account = user;
            n.file = new File(root, user.email);
            n.uri = base(ex) + "/api/v2/filesroot";
            n.self = base(ex) + "/api/v2/files/" + enc(user.email);
            n.home = true;
            return n;
        }
        if (segs.size() < 4 || !segs.get(0).equals("api") || !segs.get(1).equals("v2")
                || !(segs.get(2).equals("files") || segs.get(2).equals("recyclebin"))) return null;
        n.bin = segs.get(2).equals("recyclebin");
        n.account = accounts.get(segs.get(3).toLowerCase(Locale.US));
        if (n.account == null) return null;
        File f = n.bin ? new File(new File(root, BIN), n.account.email) : new File(root, n.account.email);
        StringBuilder uri = new StringBuilder(base(ex) + "/api/v2/" + segs.get(2) + "/" + enc(n.account.email));
        for (String s : segs.subList(4, segs.size())) {
            f = new File(f, s);
            uri.append('/').append(enc(s));
        }
        n.home = segs.size() == 4;
        n.file = f;
        n.self = uri.toString();
        n.uri = uri + (path.endsWith("/") ? "/" : "");
        return n;
    }

    // ---- listing and info ----

    private void list(HttpExchange ex, Node n, Map<String, String> q) throws Exception {
        File[] kids = n.file.listFiles(f -> !f.getName().startsWith(PARTIAL));
        List<File> all = new ArrayList<>(Arrays.asList(kids == null ? new File[0] : kids));
        String orderBy = q.getOrDefault("orderBy", "");
        Comparator<File> cmp = orderBy.equalsIgnoreCase("fileModified") ? Comparator.comparingLong(File::lastModified)
                : orderBy.equalsIgnoreCase("size") ? Comparator.comparingLong(File::length)
                : orderBy.equalsIgnoreCase("name") ? Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT))
                : Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase(Locale.ROOT));
        all.sort("Desc".equalsIgnoreCase(q.get("orderDirection")) ? cmp.reversed() : cmp);
        int page = Math.max(0, parseInt(q.get("page"), 0));
        int perPage = parseInt(q.get("perPage"), 100);
        if (perPage <= 0) perPage = 100;
        int pages = page == 0 ? 1 : Math.max(1, (all.size() + perPage - 1) / perPage);
        List<File> shown = page == 0 ? all
                : all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage));
        JSONArray nodes = new JSONArray();
        for (File f : shown) {
            nodes.put(nodeJson(f, n.self + "/" + enc(f.getName()), n.uri));
        }
        JSONObject reply = nodeJson(n.file, n.uri, null);
        reply.put("page", page == 0 ? 1 : page).put("pages", pages).put("node", nodes);
        json(ex, 200, reply);
    }

    private JSONObject nodeJson(File f, String uri, String parent) throws JSONException {
        String name = f.getName();
        JSONObject o = new JSONObject().put("name", html(name)).put("fullName", name).put("uri", uri)
                .put("container", f.isDirectory() ? 1 : 0).put("modified", f.lastModified() / 1000)
                .put("displayModified", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(f.lastModified())));
        if (parent != null) o.put("parent", parent);
        if (f.isDirectory()) {
            long[] t = tree(f);
            o.put("size", t[0]).put("humyotreesize", t[0]).put("humyotreefiles", t[1])
                    .put("humyotreefolders", t[2]).put("humyotreeitems", t[1] + t[2]);
        } else {
            o.put("size", f.length()).put("displaySize", f.length() + " B");
            if (partialMarker(f).exists()) o.put("isPartial", 1);
        }
        return o;
    }

    /** {bytes, files, folders} under a folder, markers left out. */
    private static long[] tree(File dir) {
        long[] t = new long[3];
        File[] kids = dir.listFiles();
        for (File f : kids == null ? new File[0] : kids) {
            if (f.getName().startsWith(PARTIAL)) continue;
            if (f.isDirectory()) {
                long[] s = tree(f);
                t[0] += s[0];
                t[1] += s[1];
                t[2] += s[2] + 1;
            } else {
                t[0] += f.length();
                t[1]++;
            }
        }
        return t;
    }

    private long used(Account a) {
        return tree(new File(root, a.email))[0] + tree(new File(new File(root, BIN), a.email))[0];
    }

    // ---- POST ?action= ----

    private JSONObject action(Node n, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        File f = n.file;
        if (action.equals("Create")) {
            String name = q.get("name");
            if (name == null || name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".")
                    || name.startsWith(PARTIAL)) return error("INVALID_NAME");
            if (n.bin) return error("PERMISSION_DENIED");
            if (f.isFile()) return error("NOT_FOUND");
            File d = new File(f, name);
            if (d.exists()) return error("NAME_TAKEN");
            return d.mkdirs() ? ok() : error("CREATE_FAILED");
        }
        if (!f.exists()) return error("NOT_FOUND");
        if (action.equals("Info")) {
            return nodeJson(f, n.uri, null).put("Status", "OK");
        }
        if (action.equals("Delete")) {
            if (n.home) return error("PERMISSION_DENIED");
            delete(f);
            return ok();
        }
        if (!action.equals("Update")) return error("INVALID_ID");
        String type = q.get("updateType");
        if (q.containsKey("lastmodified")) {
            Date d;
            String v = q.get("lastmodified");
            try {
                d = v.matches("\\d+") ? new Date(Long.parseLong(v) * 1000)
                        : new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(v);
            } catch (java.text.ParseException e) {
                return error("INVALID_DATE");
            }
            return f.setLastModified(d.getTime()) ? ok() : error("UPDATE_FAILED");
        }
        if (q.containsKey("name") && type == null) {
            String name = q.get("name");
            if (n.home || name.isEmpty() || name.contains("/") || name.startsWith(PARTIAL)) return error("INVALID_NAME");
            File to = new File(f.getParentFile(), name);
            if (to.exists()) return error("NAME_TAKEN");
            move(f, to);
            return ok();
        }
        File binHome = new File(new File(root, BIN), n.account.email);
        File home = new File(root, n.account.email);
        if ("recycle".equals(type) && !n.bin && !n.home) {
            File to = new File(binHome, home.toPath().relativize(f.toPath()).toString());
            delete(to);
            to.getParentFile().mkdirs();
            move(f, to);
            return ok();
        }
        if ("restore".equals(type) && n.bin && !n.home) {
            File to = new File(home, binHome.toPath().relativize(f.toPath()).toString());
            if (to.exists()) return error("NAME_TAKEN");
            to.getParentFile().mkdirs();
            move(f, to);
            return ok();
        }
        if ("empty".equals(type) && n.bin) {
            delete(f);
            binHome.mkdirs();
            return ok();
        }
        return error("INVALID_ID");
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        for (File k : kids == null ? new File[0] : kids) delete(k);
        partialMarker(f).delete();
        f.delete();
    }

    private static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (partialMarker(from).exists()) {
            Files.move(partialMarker(from).toPath(), partialMarker(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static File partialMarker(File f) {
        return new File(f.getParentFile(), PARTIAL + f.getName());
    }

    // ---- transfer ----

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)\\*?");

    private void upload(HttpExchange ex, Node n) throws Exception {
        File f = n.file;
        if (n.bin || n.home || f.isDirectory()) {
            drain(ex);
            json(ex, 403, error("PERMISSION_DENIED"));
            return;
        }
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !("1".equals(ex.getRequestHeaders().getFirst("X-Humyo-Create-Dirs")) && (parent.mkdirs() || parent.isDirectory()))) {
            drain(ex);
            json(ex, parent.exists() ? 403 : 404, error("NOT_FOUND"));
            return;
        }
        long length = parseLong(ex.getRequestHeaders().getFirst("Content-Length"), -1);
        long first = 0, total = length;
        String cr = ex.getRequestHeaders().getFirst("Content-Range");
        if (cr != null) {
            Matcher m = CONTENT_RANGE.matcher(cr);
            if (!m.matches()) {
                drain(ex);
                json(ex, 400, error("BAD_RANGE"));
                return;
            }
            first = Long.parseLong(m.group(1));
            total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
            if (length < 0) length = Long.parseLong(m.group(2)) - first + 1;
        }
        boolean existed = f.exists();
        long old = existed ? f.length() : 0;
        if (first > old) {
            drain(ex);
            json(ex, 416, error("BAD_RANGE"));
            return;
        }
        long quota = n.account.quota;
        if (quota > 0 && length >= 0 && used(n.account) - old + Math.max(first + length, total) > quota) {
            drain(ex);
            json(ex, 507, error("QUOTA_EXCEEDED"));
            return;
        }
        // Flag the node partial before touching it: an interrupted upload leaves the bytes it got,
        // flagged, and never an older complete version.
        partialMarker(f).createNewFile();
        long received = 0;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw"); InputStream in = ex.getRequestBody()) {
            raf.setLength(first);
            raf.seek(first);
            byte[] buf = new byte[65536];
            for (int r; (r = in.read(buf)) != -1; received += r) raf.write(buf, 0, r);
        } catch (IOException e) {
            return; // client gone; the node stays partial with what was stored
        }
        if (length >= 0 && received != length) {
            json(ex, 400, error("INCOMPLETE_BODY"));
            return;
        }
        if (quota > 0 && used(n.account) > quota) {
            delete(f);
            json(ex, 507, error("QUOTA_EXCEEDED"));
            return;
        }
        if (total < 0 || first + received == total) {
            partialMarker(f).delete();
            ex.getResponseHeaders().set("X-HUMYO-OBJ-ID", md5(n.account.email + "/" + new File(root, n.account.email).toPath().relativize(f.toPath())));
            json(ex, existed ? 200 : 201, ok());
        } else {
            json(ex, 200, ok());
        }
    }

    private void download(HttpExchange ex, Node n) throws Exception {
        long len = n.file.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from > len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                json(ex, 416, error("BAD_RANGE"));
                return;
            }
        }
        long end = m != null && m.matches() && !m.group(2).isEmpty() ? Math.min(len - 1, Long.parseLong(m.group(2))) : len - 1;
        long count = Math.max(0, end - from + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (m != null && m.matches()) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + end + "/" + len);
        }
        ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile raf = new RandomAccessFile(n.file, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            for (long left = count; left > 0; ) {
                int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (r < 0) break;
                out.write(buf, 0, r);
                left -= r;
            }
        }
    }

    // ---- helpers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Status", "OK");
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("Status", "Error").put("Code", code);
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static void drain(HttpExchange ex) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "127.0.0.1:" + port());
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** Percent-encodes like android.net.Uri.encode (keeps letters, digits and _-!.~'()*). */
    static String enc(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Decodes %XX (UTF-8) in a path segment; '+' stays '+'. */
    static String dec(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String md5(String s) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String newToken() {
        byte[] b = new byte[20];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
