/*
 * Encrypts strings with AES under a key chosen by the same environment preference that
 * Request.getUrl reads, returning Base64 text. It also offers plain Base64 encoding of a string.
 */
package org.fendarel.satellite.security;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.fendarel.satellite.debug.L;
import org.fendarel.satellite.utils.AppPreferences;

public class Encryptor {

	private static final String ALGORITHM = "AES/ECB/PKCS7Padding";
	private static final String KEY_REAL = "<AES_KEY_REAL>";
	private static final String KEY_DEV = "<AES_KEY_DEV>";

	public static String encrypt(String data) {
		String result = null;
		try {
			Key key = generateKey();
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] bytes = cipher.doFinal(data.getBytes());
			result = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			L.e(Encryptor.class, e.getMessage());
		}
		return result;
	}

	public static String encodeBase64(String data) {
		// NO_WRAP keeps the output on one line; encrypt's DEFAULT flag inserts line breaks.
		return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
	}

	private static Key generateKey() {
		boolean env = AppPreferences.getInstance().getBoolean(
				"environment", true);
		String key = env ? KEY_REAL : KEY_DEV;
		return new SecretKeySpec(key.getBytes(), ALGORITHM);
	}

}
