package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which cannot be reached here: the central library
 * API (http://ebook-api.example/, http://ebook-api.library.example/), the library-list service
 * (https://api.library-service.example/, over TLS through a CONNECT tunnel, see {@link #useTls}), the b2c domain and
 * read-status server (http://readb2bc.example/) and each library's own site (the SITE_URL it hands
 * out, http://&lt;id&gt;.library.example/). One JDK HttpServer on 127.0.0.1 answers them all: the
 * app's literal host names reach it as an HTTP proxy (System properties http.proxyHost=127.0.0.1,
 * http.proxyPort=port(); see {@link #useAsProxy()}), and requests are routed by host and path.
 * It keeps libraries, members, books and loans in memory and answers from that state; signed
 * URLs and tokens are checked with the library's HMAC key as app.settings.LoginUrlBuilder makes
 * them. Book files and the cover come from stubs/server/data (made by make-data.py).
 * Download links are the app's content link (string url_content_get, {@link #SCHEME}) followed by
 * the Base64 of the content address, as DownloadingActivity, AppSettings.parseUrlParams and the
 * import activity read them (the app's "ipaprikab2b://" replacement leaves them as they are).
 */
public class LibraryServer {
    public static final String SCHEME = "welvidexebook://ebook.content.get", AUDIO = "welvidexebook://audio.play/";
    static final String API = "ebook-api.example", INFO_HOST = "ebook-api.library.example",
            LIST_HOST = "api.library-service.example", READ_HOST = "readb2bc.example";

    public static class Library {
        public String id, title, key, platform, seller, version = "1";
        public boolean display = true;
        public Library(String id, String title, String platform, String seller) {
            this.id = id; this.title = title; this.platform = platform; this.seller = seller; key = id + "-hmac-key";
        }
        public String site() { return "http://" + id + ".library.example/"; }
    }
    public static class Member {
        public String libId, id, password, seq;
        public final Set<String> devices = new HashSet<>();
        /** Push registration from the app's api/push call: token and push on/off ("Y"/"N"). */
        public String pushToken, pushYn;
        public Member(String libId, String id, String password, String seq) {
            this.libId = libId; this.id = id; this.password = password; this.seq = seq;
        }
    }
    public static class Book {
        public String seq, title, writer, drm, file, ean; public int copies = 2;
        /** An audio book's parts, files in the data folder; none for a book that is downloaded. */
        public String[] tracks = {};
        public Book(String seq, String title, String writer, String drm, String file, String ean) {
            this.seq = seq; this.title = title; this.writer = writer; this.drm = drm; this.file = file; this.ean = ean;
        }
        public String type() { return file.substring(file.lastIndexOf('.') + 1); }
    }
    public static class Loan {
        public String order, bookSeq, memSeq, libId; public long start, end; public boolean returned; public int extensions;
        public boolean active() { return !returned && end > System.currentTimeMillis(); }
    }

    public final Map<String, Library> libraries = new LinkedHashMap<>();
    public final List<Member> members = new ArrayList<>();
    public final Map<String, Book> books = new LinkedHashMap<>();
    public final Map<String, Loan> loans = new LinkedHashMap<>();
    /** Read-status uploads received: mem_seq -> JSON text. */
    public final Map<String, String> readStatus = new LinkedHashMap<>();
    /** Web sessions the sites' login pages started: cookie value -> mem_seq. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    public String listVersion = "1";
    static final long DAY = 24L * 3600 * 1000;
    private final File data;
    private HttpServer http;
    private int nextOrder = 1000;

    public LibraryServer(File dataDir) {
        data = dataDir;
        lib(new Library("lib1", "First Library", "b2b", "SELLER01"));
        lib(new Library("lib2", "Second Library", "b2c", "SELLER01"));
        lib(new Library("school1", "예시초등학교", "school", "SELLER02"));
        members.add(new Member("lib1", "reader", "secret", "m100"));
        members.add(new Member("lib2", "reader2", "secret2!", "m200"));
        members.add(new Member("school1", "pupil", "pw", "m300"));
        book(new Book("b1", "First Book", "Kim Minji", "NONE", "book1.epub", "9780000000011"));
        book(new Book("b2", "Second Book", "Lee Junho", "NONE", "book2.pdf", "9780000000028"));
        book(new Book("b3", "Third Book", "Park Seoyeon", "NONE", "book3.zip", "9780000000035"));
        book(new Book("b4", "Fourth Book", "Choi Jiwoo", "MOADRM", "book4.epub", "9780000000042"));
        book(new Book("b5", "Fifth Book", "Jung Hayun", "KM", "book5.pdf", "9780000000059"));
        book(new Book("b6", "Sixth Book", "Han Seojun", "NONE", "book6.wav", "9780000000066"));
        books.get("b6").tracks = new String[]{"book6-1.wav", "book6-2.wav"};
    }

    private void lib(Library l) { libraries.put(l.id, l); }
    private void book(Book b) { books.put(b.seq, b); }

    public static LibraryServer start(File dataDir) throws IOException {
        LibraryServer s = new LibraryServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Routes the JVM's plain-http traffic (OkHttp, HttpURLConnection) through this server. */
    public LibraryServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    /**
     * Answers HTTPS too, for the library-list service's https:// address: a TLS endpoint with the
     * key and certificate of the given PKCS12 key store (made at test time, trusted by the test's
     * trust store), reached through a CONNECT tunnel, the way an HTTPS proxy is used
     * (https.proxyHost=127.0.0.1, https.proxyPort=the tunnel's port).
     */
    public LibraryServer useTls(File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.start();
        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> tunnel(client, https.getAddress().getPort()), "stand-in tunnel").start();
                } catch (IOException e) { return; }
            }
        }, "stand-in CONNECT");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        return this;
    }

    /** One CONNECT: answers 200, then copies bytes both ways between the client and the TLS endpoint. */
    private static void tunnel(Socket client, int port) {
        try (Socket c = client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread up = new Thread(() -> {
                try { in.transferTo(tls.getOutputStream()); } catch (IOException ignored) { }
            }, "stand-in tunnel up");
            up.start();
            tls.getInputStream().transferTo(out);
        } catch (IOException ignored) {
        }
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        LibraryServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("library stand-in on 127.0.0.1:" + s.port()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
    }

    // ------------------------------------------------------------------ routing

    /** Requests being answered now, and when the last answer went out (tests wait for quiet). */
    public final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
    public volatile long lastServed;

    private void serve(HttpExchange ex) throws IOException {
        busy.incrementAndGet();
        try {
            answer(ex);
        } finally {
            lastServed = System.currentTimeMillis();
            busy.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            Map<String, String> q = params(uri.getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = uri.getPath();
            synchronized (this) {
                if (host.equals(API)) central(ex, path, q);
                else if (host.equals(INFO_HOST)) xml(ex, libraryForm(libraries.get(path.substring(1))));
                else if (host.equals(LIST_HOST)) listService(ex, path, q);
                else if (host.equals(READ_HOST)) readServer(ex, path, q);
                else if (host.endsWith(".library.example") && libraries.containsKey(host.substring(0, host.indexOf('.'))))
                    site(ex, libraries.get(host.substring(0, host.indexOf('.'))), path, uri.getRawQuery(), q);
                else send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void central(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Library l = libraries.get(q.get("lib_id"));
        switch (path) {
            case "/api/b2b/library": case "/api/b2c/library":
                xml(ex, libraryForm(l != null && path.contains(l.platform) ? l : null)); return;
            case "/api/b2b/library/version": case "/api/b2c/library/version":
                xml(ex, l == null ? error("100", "unknown library") : tag("ERROR_CODE", "0")
                        + tag("VERSION", l.version) + tag("URL", "http://" + INFO_HOST + "/" + l.id)); return;
            case "/api/seller/library":
                xml(ex, libraryForm(libraries.values().stream().filter(x -> x.seller.equals(q.get("seller_cd")))
                        .findFirst().orElse(null))); return;
            case "/api/school":
                Library school = libraries.values().stream().filter(x -> x.platform.equals("school")
                        && x.title.equals(q.get("school_nm"))).findFirst().orElse(null);
                xml(ex, school == null ? error("100", "unknown school") : tag("ERROR_CODE", "0") + info(school)); return;
            case "/api/single/version": case "/api/select/version":
                xml(ex, tag("ERROR_CODE", "0") + tag("VERSION", listVersion) + tag("URL", "http://" + API
                        + "/api/library/xml?platform=" + enc(q.get("platform")))); return;
            case "/api/library/xml":
                StringBuilder sb = new StringBuilder();
                for (Library x : libraries.values()) if (x.platform.equals(q.get("platform"))) sb.append(info(x));
                xml(ex, sb.toString()); return;
            case "/api/kpc/device":
                Member m = memberBySeq(null, q.get("mem_seq"));
                if (m == null || empty(q.get("device_id"))) { xml(ex, error("200", "unknown member or device")); return; }
                m.devices.add(q.get("device_id"));
                xml(ex, tag("ERROR_CODE", "0")); return;
            case "/gbi":
                Book b = books.values().stream().filter(x -> x.ean.equals(q.get("eancode"))).findFirst().orElse(null);
                html(ex, b == null ? "No book with EAN " + esc(q.get("eancode")) : "Wish list: " + esc(b.title)); return;
            default: send(ex, 404, "text/plain", "no such call");
        }
    }

    private void listService(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String seller = q.get("seller_cd");
        if (path.equals("/api/list") || path.equals("/api/seller/list")) {
            xml(ex, tag("VERSION", listVersion) + tag("URL", "http://" + LIST_HOST + "/api/list/xml"
                    + (seller == null ? "" : "?seller_cd=" + enc(seller))));
        } else if (path.equals("/api/list/xml")) {
            StringBuilder sb = new StringBuilder();
            for (Library l : libraries.values()) if (seller == null || l.seller.equals(seller)) sb.append(info(l));
            xml(ex, sb.toString());
        } else send(ex, 404, "text/plain", "no such call");
    }

    private void readServer(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/b2c/domain")) {
            Member m = members.stream().filter(x -> libraries.get(x.libId).platform.equals("b2c")
                    && x.id.equals(q.get("user_id")) && x.password.equals(q.get("user_pw"))).findFirst().orElse(null);
            xml(ex, m == null ? error("10", "ID or password is wrong") : tag("AGENCY_SEQ", m.libId) + tag("ERROR_CODE", "0"));
        } else if (path.equals("/api/readstatus")) {
            String json = q.get("json_read_data");
            if (memberBySeq(null, q.get("mem_seq")) == null || json == null || !json.contains("READSTATUS")) {
                xml(ex, error("300", "unknown member or no read status"));
            } else {
                readStatus.put(q.get("mem_seq"), json);
                xml(ex, tag("ERROR_CODE", "0"));
            }
        } else send(ex, 404, "text/plain", "no such call");
    }

    // ------------------------------------------------------------------ a library's site

    private void site(HttpExchange ex, Library l, String path, String rawQuery, Map<String, String> q) throws IOException {
        Member m = memberBySeq(l.id, q.containsKey("mem_seq") ? q.get("mem_seq") : sessions.get(cookie(ex, "SESSION")));
        Loan loan = loans.get(q.get("order_seq"));
        switch (path) {
            case "/api/login": {
                if (!signed(l, rawQuery)) { xml(ex, error("20", "bad signature")); return; }
                String target = q.get("udid");
                if ("b2c".equals(q.get("type")) && target != null && target.startsWith("http")) { // page opened as member
                    Member web = memberBySeq(l.id, q.get("user_id"));
                    if (web != null && web.devices.contains(q.get("user_pw"))) { startSession(ex, web); redirect(ex, target); }
                    else send(ex, 403, "text/plain", "not logged in");
                    return;
                }
                Member who = members.stream().filter(x -> x.libId.equals(l.id) && x.id.equals(q.get("user_id"))
                        && x.password.equals(q.get("user_pw"))).findFirst().orElse(null);
                if (who == null) { xml(ex, error("10", "ID or password is wrong")); return; }
                who.devices.add(q.get("udid"));
                xml(ex, tag("ERROR_CODE", "0") + tag("ERROR_MSG", who.seq)); return;
            }
            case "/login":
                if (signed(l, rawQuery) && m != null && m.devices.contains(q.get("udid"))) {
                    startSession(ex, m);
                    redirect(ex, empty(q.get("url")) ? l.site() + "books" : q.get("url"));
                } else send(ex, 403, "text/plain", "not logged in");
                return;
            case "/api/menu": case "/api/b2c/menu":
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < PAGES.length; i++) items.append(menu(l, PAGES[i][0], PAGES[i][1], String.valueOf(i + 1)));
                xml(ex, items + "<MENU>" + tag("TYPE", "link") + tag("TITLE", "Homepage") + tag("URL", l.site()) + "</MENU>"); return;
            case "/api/loan": {
                Book b = books.get(q.get("book_seq"));
                if (!signed(l, rawQuery)) { xml(ex, error("20", "bad signature")); return; }
                if (m == null || b == null) { xml(ex, error("30", "unknown member or book")); return; }
                Loan own = loans.values().stream().filter(x -> x.active() && x.bookSeq.equals(b.seq)
                        && x.memSeq.equals(m.seq)).findFirst().orElse(null);
                if (own == null && loans.values().stream().filter(x -> x.active() && x.bookSeq.equals(b.seq)).count() >= b.copies) {
                    xml(ex, error("31", "no copy of this book is free")); return;
                }
                if (own == null) {
                    own = new Loan(); own.order = "o" + nextOrder++; own.bookSeq = b.seq; own.memSeq = m.seq; own.libId = l.id;
                    own.start = System.currentTimeMillis(); own.end = own.start + 14 * DAY;
                    loans.put(own.order, own);
                }
                String link = SCHEME + Base64.getEncoder().encodeToString(contentUrl(l, own).getBytes(StandardCharsets.UTF_8));
                xml(ex, tag("ERROR_CODE", "0") + "<DATA>" + tag("DOWN_APP_SCHEME", link) + tag("LOAN_START_DT", date(own.start))
                        + tag("LOAN_END_DT", date(own.end)) + tag("ORDER_SEQ", own.order) + "</DATA>"); return;
            }
            case "/content/get": // the content link itself; asked for the MoaDRM MEBL
                if (loan == null || !loan.active() || !loan.memSeq.equals(q.get("mem_seq"))) { xml(ex, error("40", "no such loan")); return; }
                Book b = books.get(loan.bookSeq);
                xml(ex, tag("ERROR_CODE", "0") + tag("MEBL", "UUID=" + loan.order + "&F_TYPE=" + b.type()
                        + "&DOWN_URL=" + enc(fileUrl(l, loan)))); return;
            case "/api/gbi":
                xml(ex, m == null ? error("50", "unknown member") : tag("ERROR_CODE", "0") + tag("URL", l.site()
                        + ("/m/".equals(q.get("path")) ? "m/" : "") + "gbi?mem_seq=" + enc(m.seq))); return;
            case "/api/loan/check": case "/api/loan/extend": case "/api/loan/return": case "/api/license/validate": {
                String action = path.substring(path.lastIndexOf('/') + 1);
                boolean ok = loan != null && (action.equals("validate") && q.containsKey("sign") ? signed(l, rawQuery)
                        : tokenOk(l, action, loan, q.get("token"), "Y".equals(q.get("hash"))));
                if (!ok) { xml(ex, error("20", "bad token or unknown order")); return; }
                if (!loan.active()) { xml(ex, error("41", "the loan has ended")); return; }
                if (action.equals("extend")) {
                    if (loan.extensions > 0) { xml(ex, error("42", "the loan was already extended")); return; }
                    loan.extensions++; loan.end += 7 * DAY;
                }
                if (action.equals("return")) { loan.returned = true; xml(ex, tag("ERROR_CODE", "0")); return; }
                xml(ex, tag("ERROR_CODE", "0") + tag("LOAN_START_DT", date(loan.start)) + tag("LOAN_END_DT", date(loan.end))); return;
            }
            case "/api/push":
                if (m == null || empty(q.get("token"))) { xml(ex, error("60", "unknown member or no token")); return; }
                m.pushToken = q.get("token"); m.pushYn = q.get("push_yn");
                xml(ex, tag("ERROR_CODE", "0")); return;
            case "/covers/cover.png":
                send(ex, 200, "image/png", Files.readAllBytes(new File(data, "cover.png").toPath())); return;
            case "/books": {
                StringBuilder sb = new StringBuilder(nav(l) + "<h1>" + esc(l.title) + "</h1><ul>");
                for (Book x : books.values()) sb.append("<li>").append(esc(x.title)).append(" (").append(x.type()).append(", ")
                        .append(x.drm).append(")</li>");
                html(ex, sb + "</ul>"); return;
            }
            case "/loans": {
                StringBuilder sb = new StringBuilder(nav(l) + "<ul>");
                for (Loan x : loans.values()) if (x.active() && m != null && x.memSeq.equals(m.seq) && x.libId.equals(l.id))
                    sb.append("<li><a href=\"").append(books.get(x.bookSeq).tracks.length > 0 // an audio book plays in the audio viewer
                            ? AUDIO + enc(l.site() + "PcWebViewer/AudiobookViewer?order_seq=" + x.order + "&mem_seq=" + x.memSeq)
                            : SCHEME + Base64.getEncoder().encodeToString(contentUrl(l, x).getBytes(StandardCharsets.UTF_8)))
                            .append("\">").append(esc(books.get(x.bookSeq).title)).append("</a></li>");
                html(ex, sb + "</ul>"); return;
            }
            case "/PcWebViewer/AudiobookViewer": { // the audio viewer page: its part list in the hidden field hf_Audiobook_Json
                if (loan == null || !loan.active() || m == null || !loan.memSeq.equals(m.seq)) { send(ex, 403, "text/plain", "no loan"); return; }
                Book audio = books.get(loan.bookSeq);
                StringBuilder list = new StringBuilder("[");
                for (int i = 0; i < audio.tracks.length; i++) list.append(i == 0 ? "" : ",").append("{\"title\":\"")
                        .append(audio.title).append(" ").append(i + 1).append("\",\"streamurl\":\"")
                        .append(l.site()).append("files/").append(loan.order).append("/").append(audio.tracks[i]).append("\"}");
                String parts = list + "]";
                html(ex, "<h1>" + esc(audio.title) + "</h1><input type=\"hidden\" id=\"hf_Audiobook_Json\" value=\"" + esc("[{\"RESULT_WEB\":[{\"streamContentsList\":"
                        + parts + "}]},{\"RESULT_MOBILE\":[{\"streamContentsList\":" + parts + "}]}]") + "\"/>"); return;
            }
            case "/notice": html(ex, nav(l) + "<h1>Notice</h1><p>" + esc(l.title) + " is open.</p>"); return;
            case "/gbi": case "/m/gbi": html(ex, m == null ? "unknown member" : "<h1>Wish list</h1>"); return;
            default:
                if (path.startsWith("/files/")) { // /files/<order>/<file>
                    String[] p = path.split("/");
                    Loan f = p.length == 4 ? loans.get(p[2]) : null;
                    if (f == null || !f.active() || !(books.get(f.bookSeq).file.equals(p[3])
                            || java.util.Arrays.asList(books.get(f.bookSeq).tracks).contains(p[3]))) send(ex, 403, "text/plain", "no loan");
                    else send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(data, p[3]).toPath()));
                } else send(ex, 404, "text/plain", "no such page");
        }
    }

    /** The content address a download link carries: every parameter DownloadingActivity reads. */
    private String contentUrl(Library l, Loan loan) {
        Book b = books.get(loan.bookSeq);
        String u = l.site() + "content/get?lib_seq=" + l.id + "&order_seq=" + loan.order + "&mem_seq=" + loan.memSeq
                + "&book_nm=" + enc(b.title) + "&pub_nm=" + enc("Example Press") + "&cont_nm=" + enc(b.writer)
                + "&cover_url=" + enc(l.site() + "covers/cover.png") + "&order_dt=" + enc(date(loan.start))
                + "&st_dt=" + enc(date(loan.start)) + "&en_dt=" + enc(date(loan.end)) + "&sell_type=L&drm=" + b.drm
                + "&file_type=" + b.type() + "&content_path=" + enc(fileUrl(l, loan)) + "&language=ko&eancode=" + b.ean
                + "&order_detail_seq=" + loan.order;
        if (b.drm.equals("KM")) u += "&SPID=sp1&SPCID=" + b.seq + "&SPLID=" + loan.memSeq + "&PLuserID=" + loan.memSeq
                + "&SPPID=p1&KPCCID=" + b.seq + "&LIBID=" + l.id;
        return u;
    }

    private String fileUrl(Library l, Loan loan) { return l.site() + "files/" + loan.order + "/" + books.get(loan.bookSeq).file; }

    // ------------------------------------------------------------------ signatures (as LoginUrlBuilder)

    private static boolean signed(Library l, String rawQuery) {
        int i = rawQuery == null ? -1 : rawQuery.lastIndexOf("&sign=");
        return i > 0 && MessageDigest.isEqual(hmac(l.key, rawQuery.substring(0, i)).getBytes(),
                rawQuery.substring(i + 6).getBytes());
    }

    private boolean tokenOk(Library l, String action, Loan loan, String token, boolean hash) {
        String text = action + "|" + l.site() + "|" + loan.order + (action.equals("return") || action.equals("extend")
                ? "|" + loan.memSeq : "");
        String want = hash ? sha256(text + "|" + l.key) : hmac(l.key, text);
        return loan.libId.equals(l.id) && want.equals(token);
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha256(String text) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------ XML and HTTP helpers

    private Member memberBySeq(String libId, String seq) {
        return members.stream().filter(x -> x.seq.equals(seq) && (libId == null || x.libId.equals(libId))).findFirst().orElse(null);
    }

    /** A logged-in member's pages find the member by this cookie when no mem_seq is given. */
    private void startSession(HttpExchange ex, Member m) {
        String id = java.util.UUID.randomUUID().toString();
        sessions.put(id, m.seq);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/");
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String pair : header.split(";\\s*")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return null;
    }

    private String libraryForm(Library l) { return l == null ? "" : info(l); }

    private String info(Library l) {
        return "<INFO>" + tag("ID", l.id) + tag("TITLE", l.title) + tag("HMAC_KEY", l.key) + tag("LOGO_URL", l.site() + "covers/cover.png")
                + tag("SITE_URL", l.site()) + tag("GNB_COLOR", "#336699") + tag("TITLE_COLOR", "#ffffff")
                + tag("ROLLOVER_COLOR", "#224466") + tag("ROLLOUT_COLOR", "#336699") + tag("CLOSING_YN", "N")
                + tag("APP_DISP_YN", l.display ? "Y" : "N") + tag("ETC_INFO", "") + tag("GBI_YN", "Y")
                + "<LOGIN_UI>" + tag("TYPE", "id") + "<LABEL>" + tag("ORDER", "1") + tag("TYPE", "id") + tag("TEXT", "ID")
                + "</LABEL><LABEL>" + tag("ORDER", "2") + tag("TYPE", "pw") + tag("TEXT", "Password") + "</LABEL></LOGIN_UI></INFO>";
    }

    /** The site's pages that /api/menu lists: address under the site, and title. */
    private static final String[][] PAGES = {{"books", "Books"}, {"loans", "대여목록"}, {"notice", "Notice"}};

    /** The site's own menu on each of its pages: a link to each page of PAGES. */
    private static String nav(Library l) {
        StringBuilder sb = new StringBuilder("<nav>");
        for (String[] page : PAGES) sb.append("<a href=\"").append(l.site()).append(page[0]).append("\">").append(esc(page[1])).append("</a> ");
        return sb + "</nav>";
    }

    private static String menu(Library l, String page, String title, String key) {
        return "<MENU>" + tag("TYPE", "web") + tag("TITLE", title) + tag("URL", l.site() + page) + tag("LEVEL", "1") + tag("KEY", key) + "</MENU>";
    }

    private static String error(String code, String msg) { return tag("ERROR_CODE", code) + tag("ERROR_MSG", msg); }

    private static String tag(String name, String value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            try {
                if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                else if (!pair.isEmpty()) m.put(pair, "");
            } catch (Exception e) { throw new IllegalArgumentException(e); }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT>" + body + "</ROOT>");
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().set("Location", to);
        send(ex, 302, "text/plain", "");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
