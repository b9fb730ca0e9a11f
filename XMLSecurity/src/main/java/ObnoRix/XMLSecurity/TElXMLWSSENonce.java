/*
 * Adds only its type to the text element; both constructors hand the name and any parent straight
 * through.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The wsse:Nonce element of a UsernameToken.
 */
public class TElXMLWSSENonce extends TElXMLWSSETextElement
{
	public TElXMLWSSENonce(String AName)
	{
		super(AName);
	}

	public TElXMLWSSENonce(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}
}
