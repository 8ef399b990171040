package udk.android.util;

public class BitUtil {

	/**
	 * Clears the given bits: unset(0x7, 0x2) gives 0x5.
	 */
	public static int unset(int flags, int bits) {
		return flags & ~bits;
	}
}
