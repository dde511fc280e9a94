package unnamed;

/**
 * A line of the product key list file lacks what the command needs.
 */
public class KeyFormatException extends Exception
{

	public KeyFormatException(String message)
	{
		super(message);
	}

}
