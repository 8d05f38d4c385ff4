/*
 * A static field, null until something assigns it.
 */
package talvabex.QNK.util;

/**
 * Holds the DES key that Cryptos encrypts with; the app sets it before it encrypts.
 */
public class DesEncrypt {
	public static String defaultKey;
}
