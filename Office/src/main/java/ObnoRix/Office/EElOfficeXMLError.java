package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;

/**
 * Errors of the Office XML parts: a part holds what its schema does not allow.
 */
public class EElOfficeXMLError extends EElOfficeError
{
	public EElOfficeXMLError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeXMLError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeXMLError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	/**
	 * The message is AMessageFormat filled with Params as Pascal's Format does.
	 */
	public EElOfficeXMLError(int AErrorCode, String AMessageFormat, Object[] Params)
	{
		super(AErrorCode, SBStrUtils.format(AMessageFormat, Params));
	}
}
