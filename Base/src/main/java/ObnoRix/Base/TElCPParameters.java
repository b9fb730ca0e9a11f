package ObnoRix.Base;

/**
 * Parameters handed to a cryptographic provider with an operation (hash functions and the like);
 * none of the providers here reads any.
 */
public class TElCPParameters extends TSBBaseObject
{
	public TElCPParameters()
	{
		super();
	}
}
