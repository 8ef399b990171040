/*
 * Implements the same open/read/close contract as the HttpURLConnection version, but on Apache
 * HttpClient, with one cached client per URL and optional extra request headers registered per
 * URL. A plain open probes length and range support. A ranged open buffers the whole range in
 * memory, decrypting it when flagged, and reads drain that buffer under a lock. Public calls go
 * through ThreadUtil with a shared static counter and last-finished timestamp. A registered
 * ByteServingProcessor factory replaces all HTTP work for instances built after it is set.
 */
package udk.android.util.http;

import org.apache.http.client.HttpClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import org.apache.http.params.HttpConnectionParams;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;

import org.apache.http.impl.client.DefaultHttpClient;

import udk.android.code.KeepName;
import udk.android.util.AssignChecker;
import udk.android.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;

@KeepName
public class HttpConnectionLegacy implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final String HEADERNAME_WEBVIEW_ENCRYPTED_STREAM = "X-WV-ES";
  private static ByteServingProcessorFactory bspf;
  private static final AtomicInteger workingCount = new AtomicInteger();
  private static long lastWorked;
  /**
   * Maps each exact URL string to extra headers added to every GET for that URL; it is paired with
   * reqTimeMap for expiry.
   */
  private static Map<String, Map<String, String>> reqHeaderMap = new HashMap<String, Map<String, String>>();
  /**
   * Records when each URL's headers were registered; getRequestHeadersForUrl evicts entries older
   * than thirty minutes.
   */
  private static Map<String, Long> reqTimeMap = new HashMap<String, Long>();
  /**
   * Sets the connect and socket timeout in milliseconds when a client is first created, so later
   * changes do not reach clients already cached.
   */
  public static int TIMEOUT = 180000;
  /**
   * Holds one HttpClient per exact URL string until releaseHttpClient removes it.
   */
  private static Map<String, HttpClient> clients = Collections.synchronizedMap(new HashMap<String, HttpClient>());

  /**
   * Guards data and dataOffset as one unit between ranged opens, reads and close.
   */
  private Object dataBufferLock = new Object();
  private byte[] data;
  private int dataOffset;
  /**
   * When set by the constructor, this processor takes over every open, read and close.
   */
  private ByteServingProcessor bsp;

  public static long getLastWorked() {
    return lastWorked;
  }

  public static boolean isWorking() {
    return workingCount.get() > 0;
  }

  public static void setByteServingProcessorFactory(ByteServingProcessorFactory bspf) {
    HttpConnectionLegacy.bspf = bspf;
  }

  public HttpConnectionLegacy() {
    if (bspf != null) bsp = bspf.newByteServingProcessor();
  }

  /**
   * Returns the entity's content length, negated unless the first Accept-Ranges header is exactly
   * "bytes". An unknown length comes back as -1 and flips to 1 without that header. Errors are
   * logged and give 0.
   */
  private long _open(String url) {
    long length = 0;
    HttpRequestBase request = null;
    try {
      if (bsp != null) return bsp.open(url);

      HttpEntity entity = null;
      HttpResponse response = null;
      try {
        HttpGet get = new HttpGet(url);
        request = get;
        Map<String, String> entry = getRequestHeadersForUrl(url);
        if (AssignChecker.isAssigned(entry)) {
          for (String name : entry.keySet()) get.addHeader(name, entry.get(name));
        }
        HttpClient httpClient = lookupHttpClient(url);
        response = httpClient.execute(get);
        entity = response.getEntity();
        length = entity.getContentLength();
        Header acceptRanges = response.getFirstHeader("Accept-Ranges");
        if (acceptRanges == null || !"bytes".equals(acceptRanges.getValue())) length *= -1L;
        try {
          // The body is drained only to release the connection; a failure here is logged and
          // leaves the returned length unchanged.
          entity.consumeContent();
        }
        catch (Throwable t) {
          LogUtil.e(t);
        }
      }
      finally {
        // Runs on every path after the request is built, including success.
        if (request != null) request.abort();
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

  /**
   * Double-checked lookup: the unlocked get serves the common case, and the second get inside the
   * lock stops two threads from both creating a client for one URL.
   */
  private static HttpClient lookupHttpClient(String url) {
    HttpClient httpClient = clients.get(url);
    if (httpClient == null) {
      synchronized (clients) {
        httpClient = clients.get(url);
        if (httpClient == null) {
          BasicHttpParams httpParams = new BasicHttpParams();
          HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
          HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
          httpClient = new DefaultHttpClient(httpParams);
          clients.put(url, httpClient);
        }
      }
    }
    return httpClient;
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
   * Sends a Range GET with any registered headers through the cached client, buffers the body and
   * returns its byte count. The request is aborted only on failure, which returns 0 because length
   * is still 0.
   */
  private long _open(final String url, final int start, final int end) {
    int length = 0;
    HttpGet get = null;
    try {
      if (bsp != null) return bsp.open(url, start, end);
      byte[] bytes = null;
      get = new HttpGet(url);
      get.addHeader("Range", "bytes=" + start + "-" + end);
      Map<String, String> entry = getRequestHeadersForUrl(url);
      if (AssignChecker.isAssigned(entry)) {
        for (String name : entry.keySet()) get.addHeader(name, entry.get(name));
      }
      HttpClient httpClient = lookupHttpClient(url);
      HttpResponse response = httpClient.execute(get);
      HttpEntity entity = response.getEntity();
      Header enc = response.getFirstHeader(HEADERNAME_WEBVIEW_ENCRYPTED_STREAM);
      if (enc != null && "1".equals(enc.getValue())) {
        // encrypted ranges are padded to the AES block size
        int clen = (end - start + 1);
        // For start 10 and end 40, 31 requested bytes expect 32 encrypted ones.
        if (clen % 16 != 0) clen = 16 * (clen / 16) + 16;
        // the key is derived from the total length given in Content-Range
        Header header = response.getFirstHeader("Content-Range");
        String range = header.getValue();
        // The text after the slash becomes key input; a missing Content-Range throws
        // NullPointerException and the open returns 0.
        range = range.substring(range.indexOf("/") + 1);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("wvek" + range).getBytes());
        bytes = decryptRange(IOUtil.readBytesFromInputStream(entity.getContent()), key);
        // In the example above, 32 decrypted bytes are cut to 31.
        if ((end - start + 1) != clen) {
          int len = end - start + 1;
          byte[] offset = new byte[len];
          System.arraycopy(bytes, 0, offset, 0, len);
          bytes = offset;
        }
      }
      else {
        bytes = IOUtil.readBytesFromInputStream(entity.getContent());
      }
      synchronized (dataBufferLock) {
        data = bytes;
        dataOffset = 0;
      }
      try {
        // Draining happens after the body is copied, so a failure here leaves the buffered data
        // usable.
        entity.consumeContent();
      }
      catch (Throwable t) {
        LogUtil.e(t);
      }
      length = bytes.length;
    }
    catch (Throwable t) {
      LogUtil.e(t);
      if (get != null) get.abort();
    }
    return length;
  }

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
   * Drops the buffer, or delegates to the processor when one is set; later reads return 0 until a
   * new ranged open.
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
   * The input must be a whole number of 16-byte blocks, and no padding is removed from the result.
   */
  private static byte[] decryptRange(byte[] input, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                                                                      IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    byte[] bytes = cipher.doFinal(input);
    return bytes;
  }

  /**
   * Replaces any earlier headers for the same URL and restarts its thirty-minute lifetime. Keys
   * must match the request URL string exactly.
   */
  public static void registerRequestHeadersForUrl(String url, Map<String, String> headers) {
    synchronized (reqHeaderMap) {
      reqHeaderMap.put(url, headers);
      reqTimeMap.put(url, System.currentTimeMillis());
    }
  }

  /**
   * After removal, the next request for this URL builds a client with the current TIMEOUT. Returns
   * whether a client was cached.
   */
  public static boolean releaseHttpClient(String url) {
    synchronized (clients) {
      return clients.remove(url) != null;
    }
  }

  /**
   * Each pass finds the oldest registration and removes it if older than 1000*60*30 = 1,800,000
   * ms. The loop stops at the first fresh one, so every expired entry goes before the lookup.
   * Returns null when the URL has no live registration.
   */
  private static Map<String, String> getRequestHeadersForUrl(String url) {
    synchronized (reqHeaderMap) {
      String least;
      // evict entries older than 30 minutes, oldest first
      while (reqHeaderMap.size() > 0) {
        long time = Long.MAX_VALUE;
        least = null;
        for (String key : reqTimeMap.keySet()) {
          long t = reqTimeMap.get(key);
          if (t < time) {
            least = key;
            time = t;
          }
        }
        if (time >= (System.currentTimeMillis() - 1000 * 60 * 30)) break;
        reqTimeMap.remove(least);
        reqHeaderMap.remove(least);
      }
      return reqHeaderMap.get(url);
    }
  }
}
