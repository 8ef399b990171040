package udk.android.util.enc;

import java.security.MessageDigest;

/**
 * Hex string helpers: digests of text written as lowercase hexadecimal.
 */
public class HexStringUtil {

	/**
	 * SHA-1 of the text's bytes in the given charset, as 40 lowercase hex digits.
	 */
	public static String hashWithSHA1(String text, String charset) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(charset));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
