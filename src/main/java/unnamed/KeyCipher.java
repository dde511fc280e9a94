package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyCipher
{

	/**
	 * @detail: The 32 bytes that a product key is bound to: SHA-256 of the key id byte followed by the secret
	 *		(a MAC address or a product key), upper-cased, in UTF-8.
	 */
	public static byte[] deriveBytes(String secret, int keyId) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update((byte) keyId);
		return digest.digest(secret.toUpperCase().getBytes("UTF-8"));
	}

}
