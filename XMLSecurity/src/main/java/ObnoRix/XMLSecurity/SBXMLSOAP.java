package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * Picks the signature handler for a signature found in a SOAP message.
 */
public final class SBXMLSOAP
{
	private SBXMLSOAP()
	{
	}

	/** The handler classes, asked in this order. */
	static final Class[] HandlerClasses = { TElXMLWSSSignatureHandler.class, TElXMLSOAPSignatureHandler.class };

	/**
	 * A new handler of the first class that supports SignatureElement (a WS-Security or SOAP-SEC
	 * signature); null when none does.
	 */
	public static TElXMLSOAPCustomSignatureHandler getSOAPSignatureHandler(TElXMLDOMElement SignatureElement)
	{
		for (Class Handler : HandlerClasses)
			if (TElXMLSOAPCustomSignatureHandler.isSignatureSupported(Handler, SignatureElement))
				return TElXMLSOAPCustomSignatureHandler.create(Handler);
		return null;
	}
}
