package unnamed;

/**
 * The BMC that holds the product keys can not be logged in.
 */
public class KeyDecodeException extends Exception
{

	public KeyDecodeException(String message)
	{
		super(message);
	}

}
