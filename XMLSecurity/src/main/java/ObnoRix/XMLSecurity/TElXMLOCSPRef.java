/*
 * Pairs an OCSPIdentifier with a DigestAlgAndValue and owns both; the constructor creates them
 * with the same version, and Destroy frees them. assignResponse fills both from one response,
 * taking the digest over the encoding that TElXMLEncapsulatedOCSPValues.encode produces. isMatch
 * recomputes that encoding to compare against the stored digest. Loading clears first and reads
 * each child only when it is present; saving writes the identifier before the digest.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES OCSPRef element: the identifier of an OCSP response and its digest.
 */
public class TElXMLOCSPRef extends TElXMLAdESElement
{
	protected TElXMLOCSPIdentifier FOCSPIdentifier;
	protected TElXMLDigestAlgAndValue FDigestAlgAndValue;

	public TElXMLOCSPRef(short AVersion)
	{
		super(AVersion, "OCSPRef", false);
		FOCSPIdentifier = new TElXMLOCSPIdentifier(AVersion);
		FDigestAlgAndValue = new TElXMLDigestAlgAndValue(AVersion, "DigestAlgAndValue");
	}

	@Override
	public void Destroy()
	{
		FOCSPIdentifier.Free();
		FDigestAlgAndValue.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FOCSPIdentifier.clear();
		FDigestAlgAndValue.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// The reference is empty only when both of its parts are empty.
		return FOCSPIdentifier.isEmpty() && FDigestAlgAndValue.isEmpty();
	}

	public final void assignResponse(TElOCSPResponse Response, boolean ByKey, short DigestMethod)
	{
		FOCSPIdentifier.assignResponse(Response, ByKey);
		// The digest covers the same encoding that isMatch later checks, so both sides must go
		// through encode for a match to be found.
		FDigestAlgAndValue.calculate(TElXMLEncapsulatedOCSPValues.encode(Response), DigestMethod);
	}

	/**
	 * Whether Response has the digest the reference holds.
	 */
	public final boolean isMatch(TElOCSPResponse Response)
	{
		// A null response never matches, and no exception is raised for it.
		return Response != null && FDigestAlgAndValue.isDigestOf(TElXMLEncapsulatedOCSPValues.encode(Response));
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "OCSPIdentifier", FNamespaceURI);
		// A missing OCSPIdentifier child leaves the identifier cleared instead of failing the
		// load.
		if (T != null)
			FOCSPIdentifier.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "DigestAlgAndValue", FNamespaceURI);
		if (T != null)
			FDigestAlgAndValue.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Without a formatter the children are appended directly; with one, appendElement is given
		// each component and the document so it can build and place it.
		if (Formatter == null)
		{
			result.appendChild(FOCSPIdentifier.saveToXML(Document));
			result.appendChild(FDigestAlgAndValue.saveToXML(Document));
		}
		else
		{
			Formatter.appendElement(result, FOCSPIdentifier, Document);
			Formatter.appendElement(result, FDigestAlgAndValue, Document);
		}
		return result;
	}

	public TElXMLOCSPIdentifier getOCSPIdentifier()
	{
		return FOCSPIdentifier;
	}
}
