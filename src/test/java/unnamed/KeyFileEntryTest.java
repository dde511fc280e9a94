/*
 * Feeds KeyFileEntry.parse both line forms, plus one line for each failing check, and matches each
 * exception message by its prefix.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class KeyFileEntryTest
{

	/**
	 * 256 bytes, the only length parse accepts.
	 */
	private static final byte[] BYTES = new byte[256];
	private static final String KEY = Base64.getEncoder().encodeToString(BYTES);

	@Test
	public void parsesBothLineForms()
	{
		// The spaces around each part are trimmed away.
		KeyFileEntry k = KeyFileEntry.parse(" 02:00:00:00:00:01 ; 127.0.0.1 ; " + KEY);
		assertEquals("02:00:00:00:00:01", k.mac);
		assertEquals("127.0.0.1", k.ip);
		assertNull(k.ipmiId);
		assertNull(k.ipmiPassword);
		assertArrayEquals(BYTES, k.key);

		// A MAC address without separators passes, and the space inside the password is printable,
		// so it is kept.
		k = KeyFileEntry.parse("020000000001;127.0.0.1;OPER;secret 1;" + KEY);
		assertEquals("OPER", k.ipmiId);
		assertEquals("secret 1", k.ipmiPassword);
		assertArrayEquals(BYTES, k.key);
	}

	@Test
	public void refusesEachBadPart()
	{
		// Two parts and four parts both miss 3 or 5. The lone space trims to an empty key, and
		// AAAA decodes to 3 bytes. An empty expected prefix accepts whatever message the decoder
		// gives for !!!!.
		String[][] cases = {
			{ "020000000001;127.0.0.1", "Each product key in list file must contain 3 or 5 parts." },
			{ "020000000001;127.0.0.1;OPER;" + KEY, "Each product key in list file must contain 3 or 5 parts." },
			{ "0200000000;127.0.0.1;" + KEY, "Invalid MAC address:0200000000" },
			{ "020000000001;127.0.0.256;" + KEY, "Invalid IP address:127.0.0.256" },
			{ "020000000001;127.0.0.1;ab;secret1;" + KEY, "Invalid IPMI ID:ab" },
			{ "020000000001;127.0.0.1;OPER;pw;" + KEY, "Invalid IPMI PW:pw" },
			{ "020000000001;127.0.0.1; ", "Product key can not be empty!" },
			{ "020000000001;127.0.0.1;AAAA", "Invalid product key length! [3]" },
			{ "020000000001;127.0.0.1;!!!!", "" },
		};
		for (String[] c : cases) {
			KeyFileFormatException e = assertThrows(KeyFileFormatException.class, () -> KeyFileEntry.parse(c[0]));
			// The line is put in the failure message so a failing case can be found.
			assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[1]));
		}
	}

}
