/*
 * Fetches a resource over HTTP with Apache HttpClient and hands its bytes to a caller in blocks. A
 * caller first calls one of the open methods, which releases any earlier stream and keeps the new
 * response entity. Then readFromOpened turns that entity into an input stream on first use and
 * fills buffers from it, and close releases the stream. The entity and stream fields are the state
 * shared between these calls, so one instance serves one opened resource at a time. Failures are
 * logged, shown as a short toast posted to the main thread, and reported as 0.
 */
package udk.android.reader.lib;

import org.apache.http.client.HttpClient;

import org.apache.http.impl.client.DefaultHttpClient;

import org.apache.http.client.methods.HttpGet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import udk.android.code.KeepName;
import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;
import udk.android.util.http.ByteServingProcessor;

@KeepName
public class ByteServingProcessorImpl implements ByteServingProcessor {

	private HttpClient client;
	private Context context;

	/**
	 * Stream taken from the entity on the first read after an open; it is null before that and
	 * after close.
	 */
	private InputStream is;
	/**
	 * Response entity kept between an open call and the first read, which clears it once the
	 * stream has been taken.
	 */
	private HttpEntity entity;

	@Override
	@KeepName
	public void close() {
		if (is != null) {
			CloseUtil.close(is);
			is = null;
		}

		if (entity != null) {
			entity = null;
		}
	}

	@Override
	@KeepName
	public long open(String uri) {
		try {
			// Releases any stream left from an earlier open so the fields describe only the new
			// response.
			close();
			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);
			entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			// Any status outside 2xx, such as 404, ends the open with 0 and no stored entity.
			if (status < 200 || status >= 300) {
				close();
				return 0;
			}
			long read = entity.getContentLength();
			Header header = response.getFirstHeader("Accept-Ranges");
			// a negative length tells the caller that byte ranges are not supported
			if (header != null && "bytes".equals(header.getValue())) {
				return read;
			} else {
				return read * -1;
			}
		} catch (final Exception e) {
			LogUtil.e(e);

			// A toast has to be shown on the UI thread, so it is posted to the main looper because
			// the open call itself may run on another thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "## 네트워크 에러 : " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		return 0;
	}

	@Override
	@KeepName
	public int readFromOpened(ByteBuffer buffer, int c) {
		// Reads up to c bytes through the array overload, then copies the whole c-byte array into
		// the buffer at its current position; the return value is the count actually read.
		byte[] buf = new byte[c];
		int r = readFromOpened(buf);

		buffer.put(buf);

		return r;
	}

	@Override
	@KeepName
	public long open(String uri, int start, int end) {
		try {
			close();
			HttpGet request = new HttpGet(uri);
			// Range bounds are inclusive, so start 0 and end 1023 ask for the first 1024 bytes.
			String v = "bytes=" + start + "-" + end;
			request.addHeader("Range", v);
			entity = client.execute(request).getEntity();
			return entity.getContentLength();
		} catch (final Exception e) {
			LogUtil.e(e);

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "## 네트워크 에러 : " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		return 0;
	}

	@Override
	@KeepName
	public int readFromOpened(byte[] buf) {
		int read = 0;

		try {
			// On the first read after an open, the entity is swapped for its content stream, and
			// later reads continue from that same stream.
			if (is == null && entity != null) {
				is = entity.getContent();
				entity = null;
			}

			// Keeps reading until the array is full or the stream ends, because one read may
			// return fewer bytes than asked; a 4096-byte array filled by reads of 1500, 1500 and
			// 1096 returns 4096.
			while (true) {
				int r = is.read(buf, read, buf.length - read);

				if (r < 0) {
					break;
				} else {
					read += r;

					if (read >= buf.length) break;
				}
			}

		} catch (final Exception e) {
			LogUtil.e(e);

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "## 네트워크 에러 : " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		// After an exception this is the number of bytes read before it happened.
		return read;
	}

	/**
	 * Each instance gets its own DefaultHttpClient.
	 */
	public ByteServingProcessorImpl(Context context) {
		this.context = context;
		client = new DefaultHttpClient();
	}
}
