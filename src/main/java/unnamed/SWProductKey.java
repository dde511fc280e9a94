package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A decrypted product key. Byte 0 the key id; byte 1 the SWID; bytes 2-5 the creation date; bytes 6-9 the
 * expiration date (0 when the key does not expire); then the software version (ASCII), the invoice number (ASCII),
 * the key property and the secret data, each a length byte and that many bytes.
 */
public class SWProductKey
{

	public static class SoftwareId
	{

		private SoftwareId(byte code)
		{
			this.code = code;
		}

		public byte code;

	}

	private SWProductKey()
	{
	}

	public static SWProductKey parseProductKey(byte[] data) throws ProductKeyException
	{
		SWProductKey key = new SWProductKey();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		try {
			key.keyId = buffer.get() & 0xff;
			key.softwareId = new SoftwareId(buffer.get());
			key.keyCreationDate = parseDate(nextBytes(buffer, 4));
			key.expirationDate = parseDate(nextBytes(buffer, 4));
			key.softwareVersion = new String(nextField(buffer), StandardCharsets.US_ASCII);
			key.invoiceNumber = new String(nextField(buffer), StandardCharsets.US_ASCII);
			key.keyProperty = nextField(buffer);
			key.secretData = nextField(buffer);
		} catch (BufferUnderflowException e) {
			throw new ProductKeyException("Product key is too short! [" + data.length + "]");
		}
		if (key.secretData.length == 0)
			key.secretData = null;
		return key;
	}

	/**
	 * @detail: A date from 4 bytes of seconds since 1970, least significant first.
	 */
	public static Date parseDate(byte[] data)
	{
		long seconds = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
		return new Date(seconds * 1000);
	}

	private static byte[] nextField(ByteBuffer buffer)
	{
		return nextBytes(buffer, buffer.get() & 0xff);
	}

	private static byte[] nextBytes(ByteBuffer buffer, int length)
	{
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	public int getKeyId()
	{
		return keyId;
	}

	public byte getSwidCode()
	{
		return softwareId.code;
	}

	private int keyId;
	public SoftwareId softwareId = null;
	public String softwareVersion = null;
	public String invoiceNumber = null;
	public Date keyCreationDate = null;
	public Date expirationDate = null;
	public byte[] keyProperty = null;
	public byte[] secretData = null;

}
