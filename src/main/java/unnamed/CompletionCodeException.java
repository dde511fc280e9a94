package unnamed;

/**
 * An IPMI command returned a completion code other than 0.
 */
public class CompletionCodeException extends RuntimeException
{

	public CompletionCodeException(int completionCode, String message)
	{
		super(message);
		this.completionCode = completionCode;
	}

	public int completionCode;

}
