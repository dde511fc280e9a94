package unnamed;

/**
 * The BMC that holds the product keys can not be logged in.
 */
public class IPMILoginException extends Exception
{

	public IPMILoginException(String message)
	{
		super(message);
	}

}
