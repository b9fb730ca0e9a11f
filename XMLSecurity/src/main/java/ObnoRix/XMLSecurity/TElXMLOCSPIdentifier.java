/*
 * Moves the data of a XAdES OCSPIdentifier between an OCSP response object, the fields here and
 * the DOM. assignResponse fills the fields from a response. loadFromXML reads them after clear()
 * and a check of the element. saveToXML rebuilds the element in the target document and keeps it
 * as the current XML element. The shape of ResponderID depends on the version: version 1 holds the
 * responder as plain text, while later versions nest either ByKey or ByName inside it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

/**
 * A XAdES OCSPIdentifier element: the responder (by name or by key hash) and production time of
 * an OCSP response, and where it can be found.
 */
public class TElXMLOCSPIdentifier extends TElXMLAdESElement
{
	protected String FURI = SBXMLDefs.EmptyXMLString;
	protected String FResponderName = SBXMLDefs.EmptyXMLString;
	protected byte[] FResponderKey = new byte[0];
	/**
	 * Holds the library's empty date-time until a response or a ProducedAt element sets it.
	 */
	protected Date FProducedAt = SBUtils.emptyDateTime();

	public TElXMLOCSPIdentifier(short AVersion)
	{
		super(AVersion, "OCSPIdentifier", false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		FResponderName = SBXMLDefs.EmptyXMLString;
		FResponderKey = new byte[0];
		FProducedAt = SBUtils.emptyDateTime();
	}

	@Override
	public boolean isEmpty()
	{
		// The production time is not consulted, so an identifier holding only ProducedAt still
		// counts as empty.
		return (FURI == null || FURI.length() == 0) && FResponderName.length() == 0 && FResponderKey.length == 0;
	}

	/**
	 * Identifies Response, its responder by key hash (ByKey) or by name.
	 */
	public final void assignResponse(TElOCSPResponse Response, boolean ByKey)
	{
		// A missing or zero-length key hash falls back to the responder name, even when ByKey is
		// set.
		if (ByKey && Response.getResponderKeyHash() != null && Response.getResponderKeyHash().length > 0)
			FResponderKey = SBUtils.cloneArray(Response.getResponderKeyHash());
		else
		{
			FResponderName = SBXMLSec.formatRDN(Response.getResponderName());
			// The key is emptied because saveToXML writes ByKey whenever the key has bytes;
			// emptying it makes the name the one that gets written.
			FResponderKey = new byte[0];
		}
		FProducedAt = Response.getProducedAt();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first keeps values of an earlier load from surviving when a child is absent
		// here.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "ResponderID", FNamespaceURI);
		if (T != null)
		{
			if (FVersion == 1)
				FResponderName = SBXMLUtils.getTextFromXMLElement(T);
			else
			{
				FResponderName = TElXMLAdESText.read(T, FNamespaceURI, "ByName");
				// Both forms are read as they stand; on saving only one is written, and ByKey wins
				// when it holds bytes.
				FResponderKey = SBXMLUtils.convertFromBase64String(TElXMLAdESText.read(T, FNamespaceURI, "ByKey"));
			}
		}
		// A blank or whitespace-only ProducedAt leaves the empty date-time in place.
		String s = TElXMLAdESText.read(Element, FNamespaceURI, "ProducedAt").trim();
		if (s.length() > 0)
			FProducedAt = SBXMLUtils.xmlStringToDateTime(s);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FURI != null && FURI.length() > 0)
			result.setAttribStrings("URI", FURI);
		if (FVersion == 1)
			TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "ResponderID", FResponderName);
		else
		{
			TElXMLDOMElement T = Document.createElementNS(FNamespaceURI, "ResponderID");
			// While the ByKey or ByName child is added to T, the formatter's stack holds result;
			// it is popped before T itself is appended to result.
			if (Formatter != null)
				Formatter.push(result);
			if (FResponderKey.length > 0)
				TElXMLAdESText.append(Document, Formatter, T, FNamespaceURI, "ByKey", SBXMLUtils.convertToBase64String(FResponderKey));
			else
				TElXMLAdESText.append(Document, Formatter, T, FNamespaceURI, "ByName", FResponderName);
			if (Formatter == null)
				result.appendChild(T);
			else
			{
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		// ProducedAt is always written, even when it still holds the empty date-time.
		TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "ProducedAt", SBXMLUtils.dateTimeToXMLString(FProducedAt));
		return result;
	}

	public String getURI()
	{
		return FURI;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}
}
