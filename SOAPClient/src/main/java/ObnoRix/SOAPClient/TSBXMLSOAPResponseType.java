package ObnoRix.SOAPClient;

/**
 * How far a SOAP client parses a reply, in stage order: nothing received, the raw stream, the XML
 * document, the SOAP message. The client stops at the expected type, so the order matters.
 */
public enum TSBXMLSOAPResponseType
{
	None,
	Stream,
	XMLDocument,
	SOAPMessage;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBXMLSOAPResponseType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
