/*
 * Adds only its type to the text element; each constructor passes its arguments on unchanged.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The wsse:Password element of a UsernameToken.
 */
public class TElXMLWSSEPassword extends TElXMLWSSETextElement
{
	public TElXMLWSSEPassword(String AName)
	{
		super(AName);
	}

	public TElXMLWSSEPassword(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}
}
