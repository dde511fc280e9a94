package unnamed;

/**
 * The bytes of a product key do not hold a valid key.
 */
public class ProductKeyException extends Exception
{

	public ProductKeyException(String message)
	{
		super(message);
	}

}
