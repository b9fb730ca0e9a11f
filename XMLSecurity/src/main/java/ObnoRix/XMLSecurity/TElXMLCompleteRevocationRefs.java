/*
 * Reads and writes a revocation-references element with an optional Id attribute, a CRLRefs
 * section of CRLRef items and an OCSPRefs section of OCSPRef items. loadFromXML clears everything,
 * then fills the two lists, each from its own section. saveToXML writes the Id, then each
 * non-empty list through saveRefs, CRL references before OCSP references. Both lists belong to
 * this object: clear empties them and Destroy frees them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES CompleteRevocationRefs (or AttributeRevocationRefs) element: its Id, the CRLRefs and
 * the OCSPRefs.
 */
public class TElXMLCompleteRevocationRefs extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	/**
	 * Created with the object and never replaced; the getters return these same instances.
	 */
	protected TElXMLCRLRefList FCRLRefs = new TElXMLCRLRefList();
	protected TElXMLOCSPRefList FOCSPRefs = new TElXMLOCSPRefList();

	public TElXMLCompleteRevocationRefs(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void Destroy()
	{
		FCRLRefs.Free();
		FOCSPRefs.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCRLRefs.clear();
		FOCSPRefs.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Empty only when the Id is null or blank and both reference lists have no items.
		return (FID == null || FID.length() == 0) && FCRLRefs.getCount() == 0 && FOCSPRefs.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		TElXMLDOMElement Section = SBXMLSec.findChildElementXAdES(Element, "CRLRefs", FNamespaceURI);
		// A missing CRLRefs section is allowed; inside it, children match CRLRef by local name in
		// any letter case.
		if (Section != null)
			for (TElXMLDOMNode Node = Section.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "CRLRef".equalsIgnoreCase(Node.getLocalName()))
				{
					TElXMLCRLRef Ref = new TElXMLCRLRef(FVersion);
					// Added to the list before loading, so if loading throws, the list still holds
					// the reference.
					FCRLRefs.add(Ref);
					Ref.loadFromXML((TElXMLDOMElement) Node);
				}
		// Looked up on its own, so either section may be missing without affecting the other.
		Section = SBXMLSec.findChildElementXAdES(Element, "OCSPRefs", FNamespaceURI);
		if (Section != null)
			for (TElXMLDOMNode Node = Section.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "OCSPRef".equalsIgnoreCase(Node.getLocalName()))
				{
					TElXMLOCSPRef Ref = new TElXMLOCSPRef(FVersion);
					FOCSPRefs.add(Ref);
					Ref.loadFromXML((TElXMLDOMElement) Node);
				}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		saveRefs(Document, Formatter, result, "CRLRefs", FCRLRefs);
		saveRefs(Document, Formatter, result, "OCSPRefs", FOCSPRefs);
		return result;
	}

	/**
	 * Writes one reference section named Name under Parent, with each reference in list order.
	 * With a formatter, Parent is pushed while the section's children are appended, and popped
	 * before the section itself is appended to Parent.
	 */
	protected final void saveRefs(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent, String Name,
		TElXMLAdESList Refs)
	{
		// An empty list writes no section at all; for example, with no OCSP references the element
		// has no OCSPRefs child.
		if (Refs.getCount() == 0)
			return;
		TElXMLDOMElement Section = Document.createElementNS(FNamespaceURI, Name);
		if (Formatter != null)
			Formatter.push(Parent);
		for (int i = 0; i < Refs.getCount(); i++)
		{
			TElXMLCustomElement Ref = Refs.item(i);
			if (Formatter == null)
				Section.appendChild(Ref.saveToXML(Document));
			else
				Formatter.appendElement(Section, Ref, Document);
		}
		if (Formatter == null)
			Parent.appendChild(Section);
		else
		{
			Formatter.pop();
			// The section goes under Parent only after it has been filled, in both the formatter
			// and the direct branch.
			Formatter.appendElement(Parent, Section);
		}
	}

	public TElXMLCRLRefList getCRLRefs()
	{
		return FCRLRefs;
	}

	public TElXMLOCSPRefList getOCSPRefs()
	{
		return FOCSPRefs;
	}
}
