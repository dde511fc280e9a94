/*
 * Parses hand-built key bytes through SWProductKey.parseProductKey and parseDate, checking every
 * field, unsigned dates and truncated input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Parsing a decrypted product key, fed plain bytes.
 */
public class SWProductKeyTest
{

	// key id 1, SWID 0x2A, created 2014-09-24 00:00 UTC, no expiration, version "1.0", invoice "INV7", property 01 02
	private static final byte[] KEY = { 1, 0x2A, (byte) 0x80, 0x09, 0x22, 0x54, 0, 0, 0, 0,
		3, '1', '.', '0', 4, 'I', 'N', 'V', '7', 2, 1, 2 };

	private static byte[] withSecret(byte... secret)
	{
		// Appends the secret as its length byte followed by its bytes, the last field
		// parseProductKey reads.
		byte[] key = new byte[KEY.length + 1 + secret.length];
		System.arraycopy(KEY, 0, key, 0, KEY.length);
		key[KEY.length] = (byte) secret.length;
		System.arraycopy(secret, 0, key, KEY.length + 1, secret.length);
		return key;
	}

	@Test
	public void parsesEveryField() throws ProductKeyException
	{
		SWProductKey k = SWProductKey.parseProductKey(withSecret((byte) 0xA5, (byte) 0xFF));
		assertEquals(1, k.getKeyId());
		assertEquals(0x2A, k.getSwidCode());
		assertEquals(0x2A, k.softwareId.code);
		// The creation bytes 80 09 22 54, read least significant first, are 0x54220980 =
		// 1411516800 seconds, so 1411516800000 ms.
		assertEquals(1411516800000L, k.keyCreationDate.getTime());
		assertEquals(0, k.expirationDate.getTime());
		assertEquals("1.0", k.softwareVersion);
		assertEquals("INV7", k.invoiceNumber);
		assertArrayEquals(new byte[] { 1, 2 }, k.keyProperty);
		assertArrayEquals(new byte[] { (byte) 0xA5, (byte) 0xFF }, k.secretData);

		// A zero length byte gives an empty secret, which parseProductKey turns into null.
		assertNull(SWProductKey.parseProductKey(withSecret()).secretData);
	}

	@Test
	public void parsesDatesAsUnsignedSeconds()
	{
		// As a signed int 0xF0000000 would be negative; the 0xffffffffL mask keeps it at
		// 4026531840 seconds.
		assertEquals(0xF0000000L * 1000, SWProductKey.parseDate(new byte[] { 0, 0, 0, (byte) 0xF0 }).getTime());
	}

	@Test
	public void refusesAKeyCutShort()
	{
		// KEY alone lacks the secret's length byte, and the second array has 1 byte where the
		// creation date needs 4, so both underflow.
		assertThrows(ProductKeyException.class, () -> SWProductKey.parseProductKey(KEY));
		assertThrows(ProductKeyException.class, () -> SWProductKey.parseProductKey(new byte[] { 1, 0x2A, 0 }));
	}

}
