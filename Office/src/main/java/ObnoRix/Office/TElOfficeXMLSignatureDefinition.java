package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;

import org.freepascal.rtl.system;

/**
 * This class represents a SignatureDefinition element.
 */
public class TElOfficeXMLSignatureDefinition extends TElXMLCustomElement 
{
	/**
	 * The spot location is created once by the constructor and owned by this object. clear()
	 * resets it in place, and Destroy frees it.
	 */
	TElOfficeXMLSpotLocation FSpotLocation;
	String FIntent;
	String FSignBy;
	String FSigningLocation;
	String FSignerName;
	String FSpotID;
	/**
	 * Points to the datetime when the signature should be created in UTC.
	 */
	public final Date getSignByUTC()
	{
		// FSignBy is parsed on every call, while getSignBy returns the same text unparsed.
		Date result = null;
		result = SBXMLUtils.xmlStringToDateTime(FSignBy);
		return result;
	}

	public final void setSignByUTC(Date value)
	{
		// The date is stored as text with fractional seconds, so getSignBy afterwards returns that
		// formatted string.
		FSignBy = SBXMLUtils.dateTimeToXMLString(
			value, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
	}

	/**
	 * Creates a new TElOfficeXMLSignatureDefinition instance.
	 */
	public TElOfficeXMLSignatureDefinition() 
	{
		super();
		// This instance is never replaced. getSpotLocation hands out this same object, and callers
		// edit it in place.
		FSpotLocation = new TElOfficeXMLSpotLocation();
		FIntent = SBXMLDefs.EmptyXMLString;
		FSignBy = SBXMLDefs.EmptyXMLString;
		FSignerName = SBXMLDefs.EmptyXMLString;
		FSigningLocation = SBXMLDefs.EmptyXMLString;
		FSpotID = SBXMLDefs.EmptyXMLString;
	}

	
	@Override
	public void Destroy()
	{
		// freeAndNil releases the spot location and leaves null in obj[0], which then becomes the
		// field's value.
		Object[] obj = new Object[1];
		obj[0] = FSpotLocation;
		SBUtils.freeAndNil(obj);
		FSpotLocation = (TElOfficeXMLSpotLocation) obj[0];
		String[] str = new String[1];
		str[0] = FIntent;
		SBUtils.releaseString(str);
		FIntent = str[0];
		str = new String[1];
		str[0] = FSignBy;
		SBUtils.releaseString(str);
		FSignBy = str[0];
		str = new String[1];
		str[0] = FSignerName;
		SBUtils.releaseString(str);
		FSignerName = str[0];
		str = new String[1];
		str[0] = FSigningLocation;
		SBUtils.releaseString(str);
		FSigningLocation = str[0];
		str = new String[1];
		str[0] = FSpotID;
		SBUtils.releaseString(str);
		FSpotID = str[0];
		super.Destroy();
	}

	
	/**
	 * Clears the representation to the default state.
	 * @see TElXMLCustomElement#clear() 
	 */
	@Override
	public void clear()
	{
		super.clear();
		// The spot location is cleared in place rather than recreated, so references obtained from
		// getSpotLocation stay valid.
		FSpotLocation.clear();
		FIntent = SBXMLDefs.EmptyXMLString;
		FSignBy = SBXMLDefs.EmptyXMLString;
		FSignerName = SBXMLDefs.EmptyXMLString;
		FSigningLocation = SBXMLDefs.EmptyXMLString;
		FSpotID = SBXMLDefs.EmptyXMLString;
	}

	
	/**
	 * Loads the representation from a DOM element.
	 * @see TElXMLCustomElement#loadFromXML(TElXMLDOMElement) 
	 * @param element  
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement element)
	{
		TElXMLDOMElement el;
		// Clearing first leaves the defaults in place if validation throws or child elements are
		// absent.
		this.clear();
		// Verify that element is assigned
		if (element != null)
		{
			// Check if node has proper name and namespace
			if (!(element instanceof TElXMLDOMElement) || 
				((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(element)).getLocalName(), "SignatureDefinition") != 0)) || 
				(!SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(((TElXMLDOMNode)(element)).getNamespaceURI())))
			{
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
			}

		}
		else
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
		}

		// Set our reference to the element
		super.FXMLElement = element;
		// Extract attributes
		FSpotID = element.getAttribStrings("SpotID");
		FSignerName = element.getAttribStrings("SignerName");
		// Children are looked up in the element's own namespace, whichever accepted version that
		// is. A missing child leaves its field at the cleared default.
		el = null;
		// Extract spot location element
		el = SBXMLUtils.findChildElement(element, "SpotLocation", ((TElXMLDOMNode)(element)).getNamespaceURI(), "");
		if (el != null)
		{
			FSpotLocation.loadFromXML(el);
		}

		// Extract intent element
		el = SBXMLUtils.findChildElement(element, "Intent", ((TElXMLDOMNode)(element)).getNamespaceURI(), "");
		if (el != null)
		{
			FIntent = SBXMLUtils.getStrictTextFromXMLElement(el);
		}

		// Extract signature date element
		el = SBXMLUtils.findChildElement(element, "SignBy", ((TElXMLDOMNode)(element)).getNamespaceURI(), "");
		if (el != null)
		{
			FSignBy = SBXMLUtils.getStrictTextFromXMLElement(el);
		}

		// Extract signing location element
		el = SBXMLUtils.findChildElement(element, "SigningLocation", ((TElXMLDOMNode)(element)).getNamespaceURI(), "");
		if (el != null)
		{
			FSigningLocation = SBXMLUtils.getStrictTextFromXMLElement(el);
		}

	}

	
	/**
	 * Saves the representation of contained in this wrapper signature to a DOM element.
	 * @see TElXMLCustomElement#saveToXML(TElXMLDOMDocument) 
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter)
	{
		// Output always uses the default namespace version, so a definition loaded under another
		// accepted version is saved under the default one.
		TElXMLDOMElement result = null;
		TElXMLDOMElement el;
		int str_len;
		el = null;
		// Handling arguments
		if (document == null)
		{
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		}

		// Construct the root element
		result = document.createElementNS(
			SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SignatureDefinition");
		// Set reference to the element
		super.FXMLElement = result;
		// Set attributes of the DOM element
		result.setAttribStrings("SpotID", FSpotID);
		result.setAttribStrings("SignerName", FSignerName);
		// Construct and set spot location element
		str_len = 0;
		// SpotLocation is written only when its page URI is non-null and non-empty. Intent, SignBy
		// and SigningLocation are always written, even with empty text.
		if (FSpotLocation.getPageURI() != null)
		{
			str_len = (FSpotLocation.getPageURI()).length();
		}

		if (str_len > 0)
		{
			if (formatter == null)
			{
				// Without a formatter the spot location builds its own element and it is appended
				// here; with one, the formatter builds and inserts it.
				el = ((TElXMLCustomElement)FSpotLocation).saveToXML(document);
				result.appendChild(el);
			}
			else
			{
				formatter.appendElement(result, FSpotLocation, document);
			}

		}

		// Construct the Intent element
		el = document.createElementNS(
			SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "Intent");
		if (formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FIntent, el);
			result.appendChild(el);
		}
		else
		{
			formatter.appendElementWithText(result, el, FIntent, (short) 0);
		}

		// Construct the SignBy element
		el = document.createElementNS(
			SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SignBy");
		if (formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FSignBy, el);
			result.appendChild(el);
		}
		else
		{
			formatter.appendElementWithText(result, el, FSignBy, (short) 0);
		}

		// Construct the SigningLocation element
		el = document.createElementNS(
			SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SigningLocation");
		if (formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FSigningLocation, el);
			result.appendChild(el);
		}
		else
		{
			formatter.appendElementWithText(result, el, FSigningLocation, (short) 0);
		}

		return result;
	}

	/**
	 * Intent of the signature.
	 */
	public String getIntent()
	{
		String result = "";
		result = FIntent;
		return result;
	}

	public void setIntent(String value)
	{
		FIntent = value;
	}

	/**
	 * Points to the datetime when the signature should be created in the original format.
	 */
	public String getSignBy()
	{
		String result = "";
		result = FSignBy;
		return result;
	}

	public void setSignBy(String value)
	{
		FSignBy = value;
	}

	public String getSigningLocation()
	{
		String result = "";
		result = FSigningLocation;
		return result;
	}

	public void setSigningLocation(String value)
	{
		FSigningLocation = value;
	}

	public String getSignerName()
	{
		String result = "";
		result = FSignerName;
		return result;
	}

	public void setSignerName(String value)
	{
		FSignerName = value;
	}

	public String getSpotID()
	{
		String result = "";
		result = FSpotID;
		return result;
	}

	public void setSpotID(String value)
	{
		FSpotID = value;
	}

	public TElOfficeXMLSpotLocation getSpotLocation()
	{
		TElOfficeXMLSpotLocation result = null;
		result = FSpotLocation;
		return result;
	}
}
