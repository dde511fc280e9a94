/*
 * Checks the two refusals of MacKeyDecryptor.decodeAndDecrypt: a key that does not decrypt, and a
 * malformed MAC address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Base64;

import javax.crypto.BadPaddingException;

import org.junit.Test;

public class MacKeyDecryptorTest
{

	// 256 bytes that are not a product key for this MAC address
	private static final String NOT_A_KEY = Base64.getEncoder().encodeToString(new byte[256]);

	@Test
	public void refusesAWrongKeyWithTheMessageTheCallersCheck()
	{
		// NOT_A_KEY is 256 bytes, a multiple of the 16-byte AES block, so decryption gets as far
		// as the padding check.
		BadPaddingException e = assertThrows(BadPaddingException.class,
				() -> MacKeyDecryptor.decodeAndDecrypt(1, "020000000001", NOT_A_KEY));
		assertEquals("Given final block not properly padded", e.getMessage());
	}

	@Test
	public void refusesAMacAddressThatIsNot12HexDigits()
	{
		// Separators and a non-hex digit are both refused before any decoding.
		assertThrows(MacAddressException.class, () -> MacKeyDecryptor.decodeAndDecrypt(1, "02:00:00:00:00:01", NOT_A_KEY));
		assertThrows(MacAddressException.class, () -> MacKeyDecryptor.decodeAndDecrypt(1, "02000000000G", NOT_A_KEY));
	}

}
