package udk.android.util;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * Quietly closes streams and other closeables, and disconnects HTTP connections; null and other
 * objects are skipped.
 */
public class CloseUtil {

	public static void close(Object... targets) {
		for (Object target : targets) {
			try {
				if (target instanceof Closeable) ((Closeable) target).close();
				else if (target instanceof HttpURLConnection) ((HttpURLConnection) target).disconnect();
			}
			catch (Throwable t) {
				LogUtil.e(t);
			}
		}
	}
}
