/*
 * Fetches remote content over HttpURLConnection. Callers first open a URL to learn its length and
 * range support, then open byte ranges and read them in pieces. Each public call bumps a shared
 * static counter, hands its private worker to ThreadUtil.checkAndRunOnBackgroundThreadWithJoin,
 * returns the value the worker stored, then records the finish time, so isWorking and
 * getLastWorked reflect every instance. If a factory was registered before construction, the
 * instance's ByteServingProcessor takes every call instead of the network. Otherwise a ranged open
 * buffers the whole range in memory, AES-decrypting it when flagged, and reads drain that buffer
 * through a lock-guarded offset.
 */
package udk.android.util.http;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import udk.android.code.KeepName;
import udk.android.util.AssignChecker;
import udk.android.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;

@KeepName
public class HttpConnection implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * A value of "1" on a ranged response marks the body as AES-encrypted and triggers decryption in
   * the ranged _open.
   */
  private static final String HEADERNAME_WEBVIEW_ENCRYPTED_STREAM = "X-WV-ES";
  /**
   * Read by getConnectionForUrl on each call; when true, the WebView cookies for the URL are sent
   * as the Cookie header.
   */
  public static boolean USE_COOKIE = true;
  /**
   * Applied to each HTTPS connection getConnectionForUrl creates when non-null, together with
   * hostnameVerifier; null keeps the platform defaults.
   */
  public static SSLSocketFactory sslSocketFactory;
  public static HostnameVerifier hostnameVerifier;

  /**
   * Guards data and dataOffset together, so an open replacing the buffer never interleaves with a
   * read advancing the offset.
   */
  private Object dataBufferLock = new Object();
  /**
   * Holds the whole body of the last ranged open. It is null before the first one and after close,
   * and a read then throws internally and returns 0.
   */
  private byte[] data;
  private int dataOffset;
  /**
   * Taken once in the constructor; when non-null, every open, read and close is delegated to it
   * and the HTTP code is skipped.
   */
  private ByteServingProcessor bsp;
  private static ByteServingProcessorFactory bspf;

  /**
   * Counts public calls in progress across all instances; isWorking reports true while it is above
   * zero.
   */
  private static final AtomicInteger workingCount = new AtomicInteger();
  private static long lastWorked;

  public static long getLastWorked() {
    return lastWorked;
  }

  public static boolean isWorking() {
    return workingCount.get() > 0;
  }

  /**
   * Only instances constructed afterwards pick up the factory, because the processor is obtained
   * in the constructor.
   */
  public static void setByteServingProcessorFactory(ByteServingProcessorFactory bspf) {
    HttpConnection.bspf = bspf;
  }

  public HttpConnection() {
    if (bspf != null) bsp = bspf.newByteServingProcessor();
  }

  /**
   * Probes the URL and returns its Content-Length, negated unless the server answers
   * Accept-Ranges: bytes, so one number carries both size and range support. For example, 5000
   * with that header gives 5000, and without it gives -5000. Any failure, including a missing
   * Content-Length, is logged and yields 0.
   */
  private long _open(String url) {
    long length = 0;
    try {
      if (bsp != null) return bsp.open(url);
      HttpURLConnection urlConnection = getConnectionForUrl(url, false);
      String contentDisposition;
      try {
        urlConnection.connect();
        contentDisposition = urlConnection.getHeaderField("Content-Disposition");
        length = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
        if (!"bytes".equals(urlConnection.getHeaderField("Accept-Ranges"))) length *= -1L;
      }
      finally {
        // Runs even when header parsing throws; only headers are used and the body is never read.
        urlConnection.disconnect();
      }
      // Only a non-negative length is overridden, and only when both the download endpoint in the
      // URL and the _err.pdf file name match.
      if (length > -1 && AssignChecker.isAssigned(contentDisposition) && contentDisposition.indexOf("_err.pdf") >= 0 && url.indexOf("drmPdfDownload.ez") >= 0) {
        // it may be error
        length = -1L;
      }
    }
    catch (Throwable t) {
      LogUtil.e(t);
      return 0L;
    }
    return length;
  }

  @KeepName
  public long open(final String url) {
    workingCount.incrementAndGet();
    try {
      final StateObject<Long> result = new StateObject<Long>(0L);
      ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable() {
        @Override
        public void run() {
          result.value = _open(url);
        }
      });
      return result.value;
    }
    finally {
      workingCount.decrementAndGet();
      lastWorked = System.currentTimeMillis();
    }
  }

  /**
   * Copies at most length bytes from the buffered range into target and advances the offset; at
   * the end of the buffer it returns 0. For example, 100 buffered bytes, offset 80 and length 50
   * give 20. A null buffer or a target with too little room throws, which is logged and returns 0.
   */
  private int _read(ByteBuffer target, int length) {
    int r = 0;
    try {
      if (bsp != null) return bsp.readFromOpened(target, length);
      synchronized (dataBufferLock) {
        r = Math.min(length, data.length - dataOffset);
        target.put(data, dataOffset, r);
        dataOffset += r;
      }
    }
    catch (Throwable t) {
      LogUtil.e(t);
      return 0;
    }
    return r;
  }

  @KeepName
  public int read(final ByteBuffer target, final int length) {
    workingCount.incrementAndGet();
    try {
      final StateObject<Integer> result = new StateObject<Integer>(0);
      ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable() {
        @Override
        public void run() {
          result.value = _read(target, length);
        }
      });
      return result.value;
    }
    finally {
      workingCount.decrementAndGet();
      lastWorked = System.currentTimeMillis();
    }
  }

  /**
   * Requests bytes start..end, reads the whole body into memory, resets the read offset and
   * returns the buffered byte count. Errors are logged and give 0.
   */
  private long _open(final String url, final int start, final int end) {
    int length = 0;
    try {
      if (bsp != null) return bsp.open(url, start, end);
      HttpURLConnection urlConnection = getConnectionForUrl(url, false);
      // Both ends are inclusive, so start 0 and end 99 asks for 100 bytes.
      urlConnection.setRequestProperty("Range", "bytes=" + start + "-" + end);
      urlConnection.connect();
      byte[] bytes = null;
      if ("1".equals(urlConnection.getHeaderField(HEADERNAME_WEBVIEW_ENCRYPTED_STREAM))) {
        // encrypted ranges are padded to the AES block size
        int clen = (end - start + 1);
        // Rounds up to the next multiple of 16; for start 0 and end 99, 100 becomes 112.
        if (clen % 16 != 0) clen = 16 * (clen / 16) + 16;
        // the key is derived from the total length given in Content-Range
        String range = urlConnection.getHeaderField("Content-Range");
        // Keeps the text after the slash, so "bytes 0-111/5000" yields "5000". A missing header
        // throws and the open returns 0.
        range = range.substring(range.indexOf("/") + 1);
        // The 32-byte SHA-256 digest serves directly as an AES-256 key, so equal total lengths
        // always give equal keys.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("wvek" + range).getBytes());
        bytes = decryptRange(IOUtil.readBytesFromInputStream(urlConnection.getInputStream()), key);
        // Trims the block-aligned plaintext back to the requested count, 112 down to 100 in the
        // example above. If fewer bytes arrived, arraycopy throws and the open returns 0.
        if ((end - start + 1) != clen) {
          int len = end - start + 1;
          byte[] offset = new byte[len];
          System.arraycopy(bytes, 0, offset, 0, len);
          bytes = offset;
        }
      } else bytes = IOUtil.readBytesFromInputStream(urlConnection.getInputStream());
      // Swapping buffer and offset under one lock keeps a concurrent read from pairing new data
      // with an old offset.
      synchronized (dataBufferLock) {
        data = bytes;
        dataOffset = 0;
      }
      length = bytes.length;
      urlConnection.disconnect();
    }
    catch (Throwable t) {
      LogUtil.e(t);
      return 0L;
    }
    return length;
  }

  /**
   * Drains the buffer the same way as the ByteBuffer read, but sizes the copy by target.length and
   * always writes from index 0.
   */
  private int _read(byte[] target) {
    int r = 0;
    try {
      if (bsp != null) return bsp.readFromOpened(target);
      synchronized (dataBufferLock) {
        r = Math.min(target.length, data.length - dataOffset);
        System.arraycopy(data, dataOffset, target, 0, r);
        dataOffset += r;
      }
    }
    catch (Throwable t) {
      LogUtil.e(t);
      return 0;
    }
    return r;
  }

  @KeepName
  public long open(final String url, final int start, final int end) {
    workingCount.incrementAndGet();
    try {
      final StateObject<Long> result = new StateObject<Long>(0L);
      ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable() {
        @Override
        public void run() {
          result.value = _open(url, start, end);
        }
      });
      return result.value;
    }
    finally {
      workingCount.decrementAndGet();
      lastWorked = System.currentTimeMillis();
    }
  }

  @KeepName
  public int read(final byte[] target) {
    workingCount.incrementAndGet();
    try {
      final StateObject<Integer> result = new StateObject<Integer>(0);
      ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable() {
        @Override
        public void run() {
          result.value = _read(target);
        }
      });
      return result.value;
    }
    finally {
      workingCount.decrementAndGet();
      lastWorked = System.currentTimeMillis();
    }
  }

  /**
   * Drops the buffered range, so reads return 0 until the next ranged open. With a processor, the
   * close is delegated instead.
   */
  private void _close() {
    try {
      if (bsp != null) {
        bsp.close();
        return;
      }
      synchronized (dataBufferLock) {
        data = null;
      }
    }
    catch (Throwable t) {
      LogUtil.e(t);
    }
  }

  @KeepName
  public void close() {
    workingCount.incrementAndGet();
    try {
      ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable() {
        @Override
        public void run() {
          _close();
        }
      });
    }
    finally {
      workingCount.decrementAndGet();
      lastWorked = System.currentTimeMillis();
    }
  }

  /**
   * ECB with NoPadding decrypts each 16-byte block on its own and strips nothing, so the input
   * length must be a multiple of 16 or doFinal throws.
   */
  private static byte[] decryptRange(byte[] input, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                                                                      IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    byte[] bytes = cipher.doFinal(input);
    return bytes;
  }

  private static Map<String, Map<String, String>> reqHeaderMap = new HashMap<String, Map<String, String>>();
  private static Map<String, Long> reqTimeMap = new HashMap<String, Long>();
  public static int TIMEOUT = 180000;

  /**
   * Returns an unconnected HttpURLConnection configured with the static TLS overrides, cookies,
   * redirect following and caching off. With post true it becomes a form-encoded POST with output
   * enabled, and the caller writes the body. Non-HTTP URL schemes fail the cast with
   * ClassCastException.
   */
  public static HttpURLConnection getConnectionForUrl(String url, boolean post) throws IOException {
    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
    if (urlConnection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
      if (hostnameVerifier != null) httpsUrlConnection.setHostnameVerifier(hostnameVerifier);
      if (sslSocketFactory != null) httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
    }

    if (USE_COOKIE) {
      try {
        // A failed cookie lookup is logged and the request proceeds without the header.
        String cookie = CookieManager.getInstance().getCookie(url);
        urlConnection.setRequestProperty("Cookie", cookie);
      }
      catch (Throwable t) {
        LogUtil.e(t);
      }
    }
    urlConnection.setInstanceFollowRedirects(true);

    urlConnection.setUseCaches(false);
    // setDefaultUseCaches changes the default for URLConnections created later in the process, not
    // just this one.
    urlConnection.setDefaultUseCaches(false);

    if (post) {
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      urlConnection.setDoOutput(true);
    }

    return urlConnection;

  }

  /**
   * Copies each Set-Cookie header into the WebView CookieManager under the connection's URL as a
   * bare name=value pair. Path, domain and expiry attributes are dropped, and only the first
   * cookie parsed from each header is kept.
   */
  public void syncResponseCookie(URLConnection urlConnection) {
    List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
    if (AssignChecker.isAssigned(cookies)) {
      for (String c : cookies) {
        String cookieValue = HttpCookie.parse(c).get(0).getName() + "=" + HttpCookie.parse(c).get(0).getValue();
        CookieManager.getInstance().setCookie(urlConnection.getURL().toString(), cookieValue);
      }
    }
  }
}
