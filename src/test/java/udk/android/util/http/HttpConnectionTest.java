package udk.android.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Byte-range streaming as the PDF engine drives it: open gives the length (negative without
 * range support), open(url, start, end) fetches an inclusive range, and an "X-WV-ES: 1"
 * response is AES-decrypted with a key from the total length and cut back to the range.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    private static final byte[] DOC = new byte[40];
    static {
        for (int i = 0; i < DOC.length; i++) DOC[i] = (byte) ('a' + i % 26);
    }

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        byte[] body = DOC;
        int status = 200;
        if (!path.startsWith("/norange")) ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (range != null) {
            String[] se = range.substring("bytes=".length()).split("-");
            int s = Integer.parseInt(se[0]), e = Integer.parseInt(se[1]);
            body = Arrays.copyOfRange(DOC, s, e + 1);
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + s + "-" + e + "/" + DOC.length);
            if (path.startsWith("/enc")) {
                ex.getResponseHeaders().add("X-WV-ES", "1");
                body = encrypt(Arrays.copyOf(body, 16 * ((body.length + 15) / 16)));
            }
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] encrypt(byte[] plain) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(("wvek" + DOC.length).getBytes());
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void lengthIsNegativeWithoutRangeSupportAndRangesAreInclusive() {
        HttpConnection con = new HttpConnection();
        assertEquals(40L, con.open(base + "/doc.pdf"));
        assertEquals(-40L, con.open(base + "/norange.pdf"));

        assertEquals(5L, con.open(base + "/doc.pdf", 5, 9));
        byte[] got = new byte[8];
        assertEquals(5, con.read(got));
        assertArrayEquals(Arrays.copyOfRange(DOC, 5, 10), Arrays.copyOf(got, 5));
        con.close();
    }

    @Test
    public void encryptedRangeIsDecryptedAndTrimmed() {
        HttpConnection con = new HttpConnection();
        assertEquals(5L, con.open(base + "/enc.pdf", 5, 9));
        byte[] got = new byte[5];
        assertEquals(5, con.read(got));
        assertArrayEquals(Arrays.copyOfRange(DOC, 5, 10), got);
    }

    @Test
    public void legacyClientReadsTheSameEncryptedRange() {
        HttpConnectionLegacy con = new HttpConnectionLegacy();
        assertEquals(-40L, con.open(base + "/norange.pdf"));
        assertEquals(5L, con.open(base + "/enc.pdf", 5, 9));
        byte[] got = new byte[5];
        assertEquals(5, con.read(got));
        assertArrayEquals(Arrays.copyOfRange(DOC, 5, 10), got);
    }
}
