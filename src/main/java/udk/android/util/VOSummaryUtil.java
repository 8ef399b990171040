package udk.android.util;

import java.util.Map;

public class VOSummaryUtil {

	/**
	 * One "key = value" line per entry, in the map's iteration order.
	 */
	public static String getSummaryStr(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
			}
		}
		return sb.toString();
	}
}
