package udk.android.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks for strings, arrays, collections and maps, and membership tests.
 */
public class AssignChecker {

	/**
	 * Null, an empty char sequence, array, collection or map is empty; any other object is not.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) return true;
		if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
		if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
		if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
		if (value.getClass().isArray()) return Array.getLength(value) == 0;
		return false;
	}

	/**
	 * A string array is empty when it is null or has no elements, or when any of its strings is
	 * empty, so isEmpty(new String[] { a, b }) is true when a or b is missing.
	 */
	public static boolean isEmpty(String[] values) {
		if (values == null || values.length == 0) return true;
		for (String value : values) {
			if (isEmpty(value)) return true;
		}
		return false;
	}

	public static boolean isAssigned(Object value) {
		return !isEmpty(value);
	}

	public static boolean in(int value, int[] values) {
		for (int v : values) {
			if (v == value) return true;
		}
		return false;
	}

	public static boolean in(Object value, Object[] values) {
		for (Object v : values) {
			if (v == null ? value == null : v.equals(value)) return true;
		}
		return false;
	}

	/**
	 * Case-sensitive; false for a null value or array.
	 */
	public static boolean inSilently(String value, String[] values) {
		return inSilently(value, values, true);
	}

	/**
	 * False for a null value or array; otherwise whether any element equals value, ignoring case
	 * unless caseSensitive.
	 */
	public static boolean inSilently(String value, String[] values, boolean caseSensitive) {
		if (value == null || values == null) return false;
		for (String v : values) {
			if (caseSensitive ? value.equals(v) : value.equalsIgnoreCase(v)) return true;
		}
		return false;
	}

	public static boolean inSilently(String value, Collection<String> values, boolean caseSensitive) {
		return values != null && inSilently(value, values.toArray(new String[0]), caseSensitive);
	}
}
