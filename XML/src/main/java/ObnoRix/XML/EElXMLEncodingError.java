package ObnoRix.XML;

/**
 * Raised by the codecs for bytes that don't decode, a read past the end, and an output encoding
 * that the canonical form doesn't allow.
 */
public class EElXMLEncodingError extends EElXMLError
{
	public EElXMLEncodingError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLEncodingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
}
