package unnamed;

/**
 * The system does not support SW product keys, or they can not be accessed.
 */
public class VerificationException extends RuntimeException
{

	public VerificationException(String message)
	{
		super(message);
	}

}
