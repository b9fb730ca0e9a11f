/*
 * Stores where a signature spot sits on a page, as a page URI and a start point of two doubles,
 * and converts it to and from a SpotLocation XML element. loadFromXML resets the fields, checks
 * the element name, and checks that its namespace is accepted by the signature-definitions
 * namespace object. It then reads three attributes. saveToXML writes the same attributes under
 * that namespace's default version. The constructor and clear both leave an empty URI and the
 * point 0,0.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOfficeXMLSpotLocation extends TElXMLCustomElement
{
    
	String FPageURI = SBXMLDefs.EmptyXMLString;
	double FStartX;
	double FStartY;

public TElOfficeXMLSpotLocation() 
{
		super();
		FStartX = 0.0d;
		FStartY = 0.0d;
		FPageURI = SBXMLDefs.EmptyXMLString;
	}

public     void Destroy() 
{
		{String stringHolder[] = new String[1];
		system.fpc_initialize_array_unicodestring(stringHolder, 0);
		stringHolder[0] =  FPageURI; SBUtils.releaseString(stringHolder);  FPageURI = stringHolder[0];}
		super.Destroy();
	}

public     void clear() 
{
		super.clear();
		FPageURI = SBXMLDefs.EmptyXMLString;
		FStartX = 0.0d;
		FStartY = 0.0d;
	}

public     void loadFromXML(TElXMLDOMElement Element) 
{
		int ErrorPos = 0;
		clear();
		if (Element == null) 
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
		}
		if (! (Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SpotLocation")  != 0 || SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Element.getNamespaceURI()) != true) 
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		}
		super.FXMLElement = Element;
		// PageURI is copied as it is, with no check of its form.
		FPageURI = Element.getAttribStrings("PageURI");
		int[] errorPosHolder = new int[1];
		// fpc_val_real_unicodestr reports failure by putting a nonzero error position in the
		// holder; for example, "12.5" parses to 12.5 with position 0, while "abc" gives a nonzero
		// position and the load fails.
		FStartX = system.fpc_val_real_unicodestr(Element.getAttribStrings("StartX"), errorPosHolder);
		ErrorPos = errorPosHolder[0];
		if (ErrorPos != 0) 
		{
			// Clearing again discards values already read: with StartX="12.5" and StartY="abc",
			// the URI and 12.5 are wiped before the exception, so no half-loaded location remains.
			clear();
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		}
		// A fresh holder keeps StartY's error position apart from the one recorded for StartX.
		errorPosHolder = new int[1];
		FStartY = system.fpc_val_real_unicodestr(Element.getAttribStrings("StartY"), errorPosHolder);
		ErrorPos = errorPosHolder[0];
		if (ErrorPos != 0) 
		{
			clear();
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		}
	}

public     TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
{
		TElXMLDOMElement result = null;
		if (Document == null) 
		{
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		}
		result = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SpotLocation");
		super.FXMLElement = result;
		result.setAttribStrings("PageURI", FPageURI);
		// Coordinates are written as doubles in their shortest exact decimal form.
		result.setAttribStrings("StartX", String.valueOf(FStartX));
		result.setAttribStrings("StartY", String.valueOf(FStartY));
		return result;
	}

public     String getPageURI() 
{
		String result = "";
		result = FPageURI;
		return result;
	}

public     void setPageURI(String value) 
{
		FPageURI = value;
	}

public     double getStartX() 
{
		double result = 0.0d;
		result = FStartX;
		return result;
	}

public     void setStartX(double value) 
{
		FStartX = value;
	}

public     double getStartY() 
{
		double result = 0.0d;
		result = FStartY;
		return result;
	}

public     void setStartY(double value) 
{
		FStartY = value;
	}

}
