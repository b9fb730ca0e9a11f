/*
 * Maps a SAML metadata endpoint element, whose local name must equal FElementName, to its Binding,
 * Location and optional ResponseLocation attributes and back. loadFromXML checks the element name
 * before clearing, then reads the attributes in order and throws if Binding or Location is absent.
 * saveToXML always writes the two required attributes and adds ResponseLocation only when it is
 * set. clear and Destroy both call cleanup, so both release the same three strings.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLEndpointType extends TElSAMLElement
{
	protected String FElementName;
	protected String FBinding;
	protected String FLocation;
	protected String FResponseLocation;
	
	public TElSAMLEndpointType()
	{
		super();
		FBinding = SBStrUtils.EmptyString;
		FLocation = SBStrUtils.EmptyString;
		FResponseLocation = SBStrUtils.EmptyString;
	}
	
	private final void cleanup()
	{
		String[] ss = new String[] { FBinding };
		SBUtils.releaseString(ss);
		FBinding = ss[0];
		String[] ss1 = new String[] { FLocation };
		SBUtils.releaseString(ss1);
		FLocation = ss1[0];
		String[] ss2 = new String[] { FResponseLocation };
		SBUtils.releaseString(ss2);
		FResponseLocation = ss2[0];
	}
	
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}
	
	public void clear()
	{
		// The strings are released before the base class clears its own state.
		cleanup();
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMAttr Attr = null;
		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FElementName) == 0)
			{
				// Clearing happens only after the name matches, so a null or mismatched element
				// throws with the previous values intact; a missing Binding or Location throws
				// after clearing, with FXMLElement already pointing at the element and, for a
				// missing Location, FBinding already filled.
				clear();
				FXMLElement = Element;
				Attr = (TElXMLDOMAttr)Element.getAttributes().getNamedItem("Binding");
				if (Attr != null)
				{
					FBinding = Attr.getValue();
				}
				else
				{
					throw new EElSAMLError(725009, (String)(("Invalid XML element.")));
				}
				Attr = (TElXMLDOMAttr)Element.getAttributes().getNamedItem("Location");
				if (Attr != null)
				{
					FLocation = Attr.getValue();
				}
				else
				{
					throw new EElSAMLError(725009, (String)(("Invalid XML element.")));
				}
				Attr = (TElXMLDOMAttr)Element.getAttributes().getNamedItem("ResponseLocation");
				if (Attr != null)
				{
					FResponseLocation = Attr.getValue();
				}
			}
			else
			{
				throw new EElSAMLError(725009, (String)(("Invalid XML element.")));
			}
		}
		else
		{
			throw new EElSAMLError(725003, (String)(("No XML element available.")));
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", FElementName);
		result.setAttribute("Binding", FBinding);
		result.setAttribute("Location", FLocation);
		// ResponseLocation is written only when it differs from SBStrUtils.EmptyString, while
		// Binding and Location are written even when empty.
		if (system.fpc_unicodestr_compare_equal(FResponseLocation, SBStrUtils.EmptyString) != 0)
		{
			result.setAttribute("ResponseLocation", FResponseLocation);
		}
		return result;
	}
	
	public String getBinding()
	{
		return FBinding;
	}
	
	public void setBinding(String Value)
	{
		FBinding = Value;
	}
	
	public String getLocation()
	{
		return FLocation;
	}
	
	public void setLocation(String Value)
	{
		FLocation = Value;
	}
	
	public String getResponseLocation()
	{
		return FResponseLocation;
	}
	
	public void setResponseLocation(String Value)
	{
		FResponseLocation = Value;
	}
	
	
	
}
