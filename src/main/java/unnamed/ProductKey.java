package unnamed;

/**
 * The product key held in SW FRU 255: its raw bytes XOR the board ID's bytes in turn, as upper-case hex.
 */
public class ProductKey
{

	private ProductKey(String value)
	{
		this.value = value;
	}

	public static ProductKey create(byte[] boardID, byte[] raw)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < raw.length; i++) {
			sb.append(String.format("%02X", (raw[i] ^ boardID[i % boardID.length]) & 0xff));
		}
		return new ProductKey(sb.toString());
	}

	public String value = null;

}
