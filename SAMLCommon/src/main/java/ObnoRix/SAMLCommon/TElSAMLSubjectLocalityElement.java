/*
 * Holds the Address and DNSName attributes of a SAML 2.0 SubjectLocality element. loadFromXML
 * checks the local name, clears both fields, then copies whichever attributes are present.
 * saveToXML always creates the element but writes each attribute only when its field differs from
 * the empty string, so an empty value does not survive a save.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLSubjectLocalityElement extends TElSAMLElement
{
	protected String FAddress;
	protected String FDNSName;

	/**
	 * releaseString takes a one-element array, so the result is read back from the slot into the
	 * field.
	 */
	private void cleanup()
	{
		String[] ss = new String[] { FAddress };
		SBUtils.releaseString(ss);
		FAddress = ss[0];
		String[] ss1 = new String[] { FDNSName };
		SBUtils.releaseString(ss1);
		FDNSName = ss1[0];
	}

	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;

		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SubjectLocality") == 0)
			{
				clear();

				FXMLElement = Element;

				// An absent attribute leaves its field as cleanup left it.
				Node = Element.getAttributes().getNamedItem("Address");
				if (Node != null)
				{
					FAddress = ((TElXMLDOMAttr)Node).getValue();
				}

				Node = Element.getAttributes().getNamedItem("DNSName");
				if (Node != null)
				{
					FDNSName = ((TElXMLDOMAttr)Node).getValue();
				}
			}
			else
			{
				throw new ObnoRix.SAMLCommon.EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new ObnoRix.SAMLCommon.EElSAMLError(725003, "No XML element available.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;

		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "SubjectLocality");

		// Skipping empty values means setting Address to an empty string removes the attribute
		// from the output.
		if (system.fpc_unicodestr_compare_equal(FAddress, SBStrUtils.EmptyString) != 0)
		{
			result.setAttribute("Address", FAddress);
		}

		if (system.fpc_unicodestr_compare_equal(FDNSName, SBStrUtils.EmptyString) != 0)
		{
			result.setAttribute("DNSName", FDNSName);
		}

		return result;
	}

	public String getAddress()
	{
		String result = "";
		result = FAddress;
		return result;
	}

	public void setAddress(String value)
	{
		FAddress = value;
	}

	public String getDNSName()
	{
		String result = "";
		result = FDNSName;
		return result;
	}

	public void setDNSName(String value)
	{
		FDNSName = value;
	}
}
