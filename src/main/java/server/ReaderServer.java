package server;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;

/**
 * Small HTTP server on a loopback address that serves the files of one opened EPUB package to the
 * reader WebView. A request path is taken relative to the package's base path (a leading base
 * path is also accepted). Content documents pass through the ResourcePreprocessor, whose result
 * (when not null) is served instead of the stored bytes.
 */
public class ReaderServer {

    private static final String TAG = "ReaderServer";

    /** Content type by lower-case file extension. */
    public static final Map<String, String> MIME_TYPES;

    static {
        Map<String, String> types = new HashMap<String, String>();
        types.put("html", "text/html");
        types.put("htm", "text/html");
        types.put("xhtml", "application/xhtml+xml");
        types.put("xml", "application/xml");
        types.put("opf", "application/oebps-package+xml");
        types.put("ncx", "application/x-dtbncx+xml");
        types.put("smil", "application/smil+xml");
        types.put("css", "text/css");
        types.put("js", "text/javascript");
        types.put("json", "application/json");
        types.put("txt", "text/plain");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("png", "image/png");
        types.put("gif", "image/gif");
        types.put("svg", "image/svg+xml");
        types.put("ttf", "font/ttf");
        types.put("otf", "font/otf");
        types.put("woff", "font/woff");
        types.put("woff2", "font/woff2");
        types.put("mp3", "audio/mpeg");
        types.put("m4a", "audio/mp4");
        types.put("ogg", "audio/ogg");
        types.put("mp4", "video/mp4");
        types.put("webm", "video/webm");
        MIME_TYPES = Collections.unmodifiableMap(types);
    }

    /** Rewrites a served file; returns null to serve the file unchanged. */
    public interface ResourcePreprocessor {
        byte[] process(byte[] data, String mimeType, String filePath, ManifestItem manifestItem);
    }

    private final String host;
    private final int port;
    private final Package pkg;
    private final boolean quiet;
    private final ResourcePreprocessor preprocessor;
    private volatile ServerSocket serverSocket;

    public ReaderServer(String host, int port, Package pkg, boolean quiet, ResourcePreprocessor preprocessor) {
        this.host = host;
        this.port = port;
        this.pkg = pkg;
        this.quiet = quiet;
        this.preprocessor = preprocessor;
    }

    /** Binds host:port and serves on a background thread. A bind failure is logged. */
    public void start() {
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            serverSocket = socket;
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + host + ":" + port, e);
            return;
        }
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "ReaderServer-" + host);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void accept() {
        ServerSocket socket;
        while ((socket = serverSocket) != null) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (SocketException e) {
                return; // stopped
            } catch (IOException e) {
                Log.e(TAG, "accept failed", e);
            }
        }
    }

    private void handle(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                // headers are not needed: whole files are served
            }
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                writeResponse(out, 405, "Method Not Allowed", "text/plain", new byte[0], true);
            } else {
                serve(out, parts[1], parts[0].equals("HEAD"));
            }
            out.flush();
        } catch (IOException e) {
            if (!quiet) {
                Log.w(TAG, "request failed: " + e.getMessage());
            }
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // done
            }
        }
    }

    private void serve(OutputStream out, String uri, boolean headOnly) throws IOException {
        String path = uri;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String basePath = pkg.getBasePath();
        if (basePath.length() > 1 && path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        }

        InputStream file = path.length() == 0 ? null : pkg.getInputStream(path, false);
        if (file == null) {
            if (!quiet) {
                Log.d(TAG, "404 " + uri);
            }
            writeResponse(out, 404, "Not Found", "text/plain", "Not Found".getBytes("UTF-8"), headOnly);
            return;
        }
        byte[] data;
        try {
            data = readAll(file);
        } finally {
            file.close();
        }

        ManifestItem item = pkg.getManifestItem(path);
        String mime = item != null && item.getMediaType() != null && item.getMediaType().length() > 0
                ? item.getMediaType() : null;
        int dot = path.lastIndexOf('.');
        if (mime == null && dot >= 0) {
            mime = MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (mime == null) {
            mime = "application/octet-stream";
        }
        // interned, as the preprocessor compares content types by identity
        mime = mime.intern();
        if (preprocessor != null) {
            byte[] processed = preprocessor.process(data, mime, path, item);
            if (processed != null) {
                data = processed;
            }
        }

        writeResponse(out, 200, "OK", mime, data, headOnly);
    }

    private static void writeResponse(OutputStream out, int status, String reason, String mime, byte[] body,
                                      boolean headOnly) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(mime).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        head.append("Cache-Control: no-cache\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (!headOnly) {
            out.write(body);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
