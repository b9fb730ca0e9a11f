/*
 * Reads and writes an element that has an optional Id and two lists of encapsulated PKI data,
 * taken from its CRLValues and OCSPValues sections. loadFromXML clears the object, checks the
 * element and fills each list through loadValues. saveToXML rebuilds the element and writes each
 * non-empty list through saveValues, CRLs before OCSP responses. The element name comes from the
 * constructor, and FVersion is passed to every PKI data item made while loading.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES RevocationValues (or AttributeRevocationValues) element: the CRLs and OCSP responses
 * of the signature, encapsulated.
 */
public class TElXMLRevocationValues extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected TElXMLEncapsulatedCRLValues FCRLValues = new TElXMLEncapsulatedCRLValues();
	protected TElXMLEncapsulatedOCSPValues FOCSPValues = new TElXMLEncapsulatedOCSPValues();

	public TElXMLRevocationValues(short AVersion)
	{
		this(AVersion, "RevocationValues");
	}

	public TElXMLRevocationValues(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void Destroy()
	{
		FCRLValues.Free();
		FOCSPValues.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCRLValues.clear();
		FOCSPValues.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// The element is empty only when it has no Id and both lists hold nothing; FID is tested
		// for null as well as for length.
		return (FID == null || FID.length() == 0) && FCRLValues.getCount() == 0 && FOCSPValues.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first keeps a second load from adding to the items of the first.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		loadValues(SBXMLSec.findChildElementXAdES(Element, "CRLValues", FNamespaceURI), "EncapsulatedCRLValue", FCRLValues);
		loadValues(SBXMLSec.findChildElementXAdES(Element, "OCSPValues", FNamespaceURI), "EncapsulatedOCSPValue", FOCSPValues);
	}

	protected final void loadValues(TElXMLDOMElement Section, String Name, TElXMLEncapsulatedPKIDataList List)
	{
		// A missing section is not an error; the list is left untouched.
		if (Section == null)
			return;
		for (TElXMLDOMNode Node = Section.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && Name.equalsIgnoreCase(Node.getLocalName()))
			{
				TElXMLEncapsulatedPKIData Data = new TElXMLEncapsulatedPKIData(FVersion, Name);
				// Each child that matches (local name compared without case) is added to the list
				// before it is loaded.
				List.add(Data);
				Data.loadFromXML((TElXMLDOMElement) Node);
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
		saveValues(Document, Formatter, result, "CRLValues", FCRLValues);
		saveValues(Document, Formatter, result, "OCSPValues", FOCSPValues);
		return result;
	}

	protected final void saveValues(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent,
		String Name, TElXMLEncapsulatedPKIDataList List)
	{
		// No section element is written for an empty list.
		if (List.getCount() == 0)
			return;
		TElXMLDOMElement Section = Document.createElementNS(FNamespaceURI, Name);
		if (Formatter != null)
			Formatter.push(Parent);
		for (int i = 0; i < List.getCount(); i++)
			if (Formatter == null)
				Section.appendChild(List.getPKIData(i).saveToXML(Document));
			else
				Formatter.appendElement(Section, List.getPKIData(i), Document);
		if (Formatter == null)
			Parent.appendChild(Section);
		else
		{
			// The formatter is popped before the section itself is appended to Parent, which pairs
			// this pop with the push made before the children.
			Formatter.pop();
			Formatter.appendElement(Parent, Section);
		}
	}

	public TElXMLEncapsulatedCRLValues getCRLValues()
	{
		return FCRLValues;
	}

	public TElXMLEncapsulatedOCSPValues getOCSPValues()
	{
		return FOCSPValues;
	}
}
