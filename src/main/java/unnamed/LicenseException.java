package unnamed;

/**
 * A product key can not be activated, read or cleared at the index asked for.
 */
public class LicenseException extends RuntimeException
{

	public LicenseException(String message)
	{
		super(message);
	}

}
