/*
 * The first three forms pass through EElXMLSecurityError. The Object[] form calls formatMessage
 * itself, so any number of parameters can fill the placeholders.
 */
package ObnoRix.XML;

/**
 * Raised by the XML signature transforms.
 */
public class EElXMLTransformError extends EElXMLSecurityError
{
	public EElXMLTransformError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLTransformError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLTransformError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * The array is passed as the varargs of formatMessage, so {0}, {1}... are replaced by
	 * Params[0], Params[1]... in order.
	 */
	public EElXMLTransformError(int AErrorCode, String AMessageFormat, Object[] Params)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Params));
	}
}
