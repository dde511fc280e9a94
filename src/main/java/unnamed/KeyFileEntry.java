/*
 * Turns one line of a product key list into a checked entry. parse splits the line on semicolons,
 * trims each part and checks the MAC address, the IP address, the optional IPMI ID and password,
 * and the Base64 key, which must decode to exactly 256 bytes. The first failed check throws
 * KeyFileFormatException. Entries are built only through parse, and toString writes one back in
 * the same semicolon form.
 */
package unnamed;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyFileEntry
{

	static private Logger logger = LoggerFactory.getLogger(KeyFileEntry.class);

	private KeyFileEntry(String mac, String ip, String ipmiId, String ipmiPassword, byte[] key)
	{
		this.mac = mac;
		this.ip = ip;
		this.ipmiId = ipmiId;
		this.ipmiPassword = ipmiPassword;
		this.key = key;

		// the IPMI password and the key are left out of the log
		logger.debug("{};{}", this.mac, this.ip);
	}

	public static KeyFileEntry parse(String keyString)
	{
		String mac = null, ip = null, ipmiId = null, ipmiPassword = null, key = null;

		// KeyScript input format. 'MAC;IP;KEY' or 'MAC;IP;ID;PASSWORD;KEY'
		String[] parts = keyString.split(";");
		// split drops trailing empty strings, so 'MAC;IP;' yields 2 parts and fails here rather
		// than at the empty-key check, while 'MAC;IP; ' yields 3 parts and reaches that check.
		if (parts.length == 3) {
			mac = parts[0].trim();
			ip = parts[1].trim();
			key = parts[2].trim();
		} else if (parts.length == 5) {
			mac = parts[0].trim();
			ip = parts[1].trim();
			ipmiId = parts[2].trim();
			ipmiPassword = parts[3].trim();
			key = parts[4].trim();
		} else {
			throw new KeyFileFormatException(keyString, "Each product key in list file must contain 3 or 5 parts. 1)MAC;IP;KEY, or 2)MAC;IP;ID;PW;KEY.");
		}

		// check mac address
		if (!mac.matches("^([0-9A-Fa-f]{2}[\\.:-]|[0-9A-Fa-f]{2}){5}([0-9A-Fa-f]{2})$")) {
			// Each of the five leading hex pairs may be followed by '.', ':' or '-' or by nothing,
			// so both 020000000001 and 02:00:00:00:00:01 pass.
			throw new KeyFileFormatException(keyString, "Invalid MAC address:" + mac);
		}

		// check IP address
		if (!ip.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")) {
			throw new KeyFileFormatException(keyString, "Invalid IP address:" + ip);
		}

		// check IPMI ID & password
		if (ipmiId != null) {
			// The ID and the password must each be 3 to 20 printable ASCII characters, space
			// included, and each is checked only when the 5-part form set it.
			if (!ipmiId.matches("\\p{Print}{3,20}")) {
				throw new KeyFileFormatException(keyString, "Invalid IPMI ID:" + ipmiId);
			}
		}
		if (ipmiPassword != null) {
			if (!ipmiPassword.matches("\\p{Print}{3,20}")) {
				throw new KeyFileFormatException(keyString, "Invalid IPMI PW:" + ipmiPassword);
			}
		}

		// check product key
		if (key.length() == 0) {
			throw new KeyFileFormatException(keyString, "Product key can not be empty!");
		}
		byte[] keyBytes = null;
		try {
			keyBytes = Base64.decode(key.getBytes("UTF-8"));
			// 256 bytes take 344 Base64 characters; a short string such as AAAA decodes to 3 bytes
			// and is refused here with that count.
			if (keyBytes.length != 256) {
				throw new KeyFileFormatException(keyString, "Invalid product key length! [" + keyBytes.length + "]");
			}
		} catch (Base64DecodingException e) {
			e.printStackTrace();
			throw new KeyFileFormatException(keyString, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this branch is not expected to run.
			e.printStackTrace();
			throw new KeyFileFormatException(keyString, e.getMessage());
		}
		return new KeyFileEntry(mac, ip, ipmiId, ipmiPassword, keyBytes);
	}

	/**
	 * Rebuilds the line form, leaving out the ID and the password when they are absent and
	 * Base64-encoding the key again.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(mac).append(";");
		sb.append(ip).append(";");
		if (ipmiId != null)
			sb.append(ipmiId).append(";");
		if (ipmiPassword != null)
			sb.append(ipmiPassword).append(";");
		sb.append(Base64.encode(key));
		return sb.toString();
	}

	public String mac = null;
	public String ip = null;
	public String ipmiId = null;
	public String ipmiPassword = null;
	public byte[] key = null;

}
