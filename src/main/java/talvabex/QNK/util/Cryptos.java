/*
 * desCrypto only encrypts. DESKeySpec takes the key's UTF-8 bytes and throws when there are fewer
 * than eight, and each call builds a new cipher.
 */
package talvabex.QNK.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption (ECB, PKCS5 padding) with a key given as text; its first 8 bytes are the key.
 */
public class Cryptos {
	public static byte[] desCrypto(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}
}
