/*
 * Holds the text of a SAML protocol StatusMessage element. loadFromXML keeps the element's text
 * content, and saveToXML writes it as the text of a new protocol-namespace StatusMessage. clear,
 * assign and Destroy release the string through cleanup. No constructor sets the field, so it
 * stays null by Java default until it is loaded, assigned or set.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLStatusMessageElement extends TElSAMLElement 
{
	protected String FStatusMessage;

	private void cleanup()
	{
		{
			// The one-element holder lets SBUtils.releaseString work on the field's slot. The
			// field is then reassigned from that slot.
			String[] messageArr = new String[1];
			system.fpc_initialize_array_unicodestring(messageArr ,0);
			String[] messageRef = messageArr;
			messageRef[0] = FStatusMessage;
			SBUtils.releaseString(messageRef);
			FStatusMessage = messageRef[0];
		}
	}
	
	public void Destroy()
	{
		cleanup();

		super.Destroy();
	}
	
	public void assign(TElSAMLElement Other) 
	{
		TElSAMLStatusMessageElement typedOther;
		
		// The wrong-type check runs before super.assign, so a mismatch leaves this object
		// unchanged.
		if (!(Other instanceof TElSAMLStatusMessageElement))
			throw new EElSAMLError("Invalid type cast");

		super.assign(Other);//inherited
		
		cleanup();
		
		typedOther = (TElSAMLStatusMessageElement) Other;
		FStatusMessage = typedOther.getStatusMessage();
	}
		

	public void clear()
	{
		cleanup();
		super.clear();
	}
	
 	public void  loadFromXML(TElXMLDOMElement Element)
	{
		if (Element != null)
		{
			// Only the local name is compared. A null element raises error 725003, and a different
			// name raises 725009.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "StatusMessage") == 0)
			{
				clear();
				FXMLElement = Element;
				FStatusMessage = Element.getTextContent();
			}
			else throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else throw new EElSAMLError(725003, "No XML element available.");
	}
	
 	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
	
	
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "StatusMessage");
		// The whole message becomes the text content, and the element gets no attributes.
		result.setTextContent(FStatusMessage);

		return result;
	}
	
 	public String getStatusMessage()
	{
		return FStatusMessage;
	}

 	public void setStatusMessage(String Value)
	{
		FStatusMessage = Value;
		return;

	}
}
