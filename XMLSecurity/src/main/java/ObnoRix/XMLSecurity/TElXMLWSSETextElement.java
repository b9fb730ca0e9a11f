/*
 * Reads and writes the text of the wsse element held in FXMLElement, once that element has been
 * created under a parent or loaded.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A WS-Security element holding text (wsse:Username...).
 */
public class TElXMLWSSETextElement extends TElXMLWSSEElement
{
	public TElXMLWSSETextElement(String AName)
	{
		super(AName);
	}

	public TElXMLWSSETextElement(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}

	public String getValue()
	{
		// The name-only constructor leaves FXMLElement null, so loadFromXML must run before any
		// text is read or set.
		if (FXMLElement == null)
			throw new EElXMLWSSError(729346, "Token is not loaded");
		return SBXMLUtils.getTextFromXMLElement(FXMLElement);
	}

	public void setValue(String Value)
	{
		if (FXMLElement == null)
			throw new EElXMLWSSError(729346, "Token is not loaded");
		FXMLElement.setTextContent(Value);
	}
}
