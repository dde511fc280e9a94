package unnamed;

/**
 * A line of the product key list file is not well formed. The line itself is left out of the message,
 * as it may hold an IPMI password.
 */
public class KeyFileFormatException extends RuntimeException
{

	public KeyFileFormatException(String keyString, String message)
	{
		super(message);
	}

}
