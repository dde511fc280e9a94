/*
 * Recovers the plain bytes of a product key that is bound to one MAC address. The MAC address is
 * checked, the Base64 text is decoded, and KeyCipher.deriveBytes supplies the 32 bytes that serve
 * as the AES key and IV.
 */
package unnamed;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacKeyDecryptor
{

	static private Logger logger = LoggerFactory.getLogger(MacKeyDecryptor.class);

	/**
	 * @detail: Decodes a Base64 product key and decrypts it with AES/CBC/PKCS5Padding under the bytes
	 *		derived from the MAC address (the first 16 the key, the last 16 the IV).
	 *		A wrong key fails with BadPaddingException("Given final block not properly padded").
	 */
	public static byte[] decodeAndDecrypt(int keyId, String macAddress, String base64) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException, Base64DecodingException, MacAddressException
	{
		// Only 12 bare hex digits pass, so a form with separators such as 02:00:00:00:00:01 is
		// refused. Because deriveBytes upper-cases its input, lower-case and upper-case digits
		// give the same key.
		if (macAddress == null || !macAddress.matches("[0-9A-Fa-f]{12}")) {
			throw new MacAddressException("Invalid MAC address:" + macAddress);
		}
		byte[] encrypted = Base64.decode(base64.getBytes("UTF-8"));
		byte[] derived = KeyCipher.deriveBytes(macAddress, keyId);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key bytes 0-15 and IV bytes 16-31 do not overlap, and a 16-byte key selects AES-128.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derived, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(derived, derived.length - 16, derived.length)));
		try {
			// A 256-byte ciphertext decrypts to 240 to 255 bytes, since PKCS5 padding removes 1 to
			// 16. A length that is not a multiple of 16 fails with IllegalBlockSizeException
			// instead.
			return cipher.doFinal(encrypted);
		} catch (BadPaddingException e) {
			logger.debug("Product key does not decrypt with key id {}: {}", keyId, e.getMessage());
			// Callers and tests compare against this fixed message; the underlying message is only
			// logged at debug level.
			throw new BadPaddingException("Given final block not properly padded");
		}
	}

}
