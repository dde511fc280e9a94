package unnamed;

/**
 * A MAC address is not 12 hex digits.
 */
public class MacAddressException extends Exception
{

	public MacAddressException(String message)
	{
		super(message);
	}

}
