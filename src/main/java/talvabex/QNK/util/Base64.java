/*
 * Uses the basic java.util.Base64 encoder, so the output has no line breaks and no URL-safe
 * characters.
 */
package talvabex.QNK.util;

/**
 * Standard Base64 text of bytes, on one line.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
