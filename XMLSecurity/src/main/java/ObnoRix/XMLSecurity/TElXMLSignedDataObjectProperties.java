/*
 * Models a XAdES SignedDataObjectProperties: an optional Id, a list of DataObjectFormat entries
 * and two time-stamp lists, one for all data objects and one for individual ones. The constructor
 * builds both time-stamp lists through SBXMLAdES for the given version, and Destroy frees all
 * three lists. Loading walks the direct children in this element's namespace and sorts them into
 * the lists. Saving writes them back grouped: formats first, then all-object time-stamps, then
 * individual ones. The static save helper is also used by TElXMLSignedProperties to append any
 * child with or without a formatter.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES SignedDataObjectProperties element: the formats of the signed data objects and the
 * time-stamps over all of them or over some.
 */
public class TElXMLSignedDataObjectProperties extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected TElXMLDataObjectFormatList FDataObjectFormats = new TElXMLDataObjectFormatList();
	protected TElXMLCustomTimestampList FAllDataObjectsTimestamps;
	protected TElXMLCustomTimestampList FIndividualDataObjectsTimestamps;

	public TElXMLSignedDataObjectProperties(short AVersion)
	{
		super(AVersion, "SignedDataObjectProperties", false);
		// The list objects come from SBXMLAdES.newTimestampList with the version, rather than from
		// a fixed constructor.
		FAllDataObjectsTimestamps = SBXMLAdES.newTimestampList(AVersion);
		FIndividualDataObjectsTimestamps = SBXMLAdES.newTimestampList(AVersion);
	}

	@Override
	public void Destroy()
	{
		FDataObjectFormats.Free();
		FAllDataObjectsTimestamps.Free();
		FIndividualDataObjectsTimestamps.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FDataObjectFormats.clear();
		FAllDataObjectsTimestamps.clear();
		FIndividualDataObjectsTimestamps.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// A null Id counts as absent here, the same way saveToXML treats it.
		return (FID == null || FID.length() == 0) && FDataObjectFormats.getCount() == 0 && FAllDataObjectsTimestamps.getCount() == 0
			&& FIndividualDataObjectsTimestamps.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			// Text nodes, comments and elements from any other namespace are skipped.
			if (!(Node instanceof TElXMLDOMElement) || !FNamespaceURI.equals(Node.getNamespaceURI()))
				continue;
			String Name = Node.getLocalName();
			if (Name.equals("DataObjectFormat"))
			{
				// The format is added before it loads, so if loading throws it is still in the
				// list that clear empties.
				TElXMLDataObjectFormat Format = new TElXMLDataObjectFormat(FVersion);
				FDataObjectFormats.add(Format);
				Format.loadFromXML((TElXMLDOMElement) Node);
			}
			else if (Name.equals("AllDataObjectsTimeStamp") || Name.equals("IndividualDataObjectsTimeStamp"))
			{
				// One factory call covers both kinds of time-stamp, with the element name passed
				// in; the "All" prefix of that name then picks the target list.
				TElXMLCustomTimestamp Timestamp = SBXMLAdES.newTimestamp(FVersion, Name, false);
				(Name.startsWith("All") ? FAllDataObjectsTimestamps : FIndividualDataObjectsTimestamps).add(Timestamp);
				Timestamp.loadFromXML((TElXMLDOMElement) Node);
			}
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
		// Output is grouped by kind, so an input with an IndividualDataObjectsTimeStamp before a
		// DataObjectFormat is written back with the format first.
		for (int i = 0; i < FDataObjectFormats.getCount(); i++)
			save(Document, Formatter, result, FDataObjectFormats.getDataObjectFormat(i));
		for (int i = 0; i < FAllDataObjectsTimestamps.getCount(); i++)
			save(Document, Formatter, result, FAllDataObjectsTimestamps.getTimestamp(i));
		for (int i = 0; i < FIndividualDataObjectsTimestamps.getCount(); i++)
			save(Document, Formatter, result, FIndividualDataObjectsTimestamps.getTimestamp(i));
		return result;
	}

	/**
	 * Appends Child's element under Parent: when there is no formatter the child builds its own
	 * element, otherwise Formatter.appendElement is used.
	 */
	static void save(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent, TElXMLAdESElement Child)
	{
		if (Formatter == null)
			Parent.appendChild(Child.saveToXML(Document));
		else
			Formatter.appendElement(Parent, Child, Document);
	}

	public TElXMLCustomTimestampList getAllDataObjectsTimestamps()
	{
		return FAllDataObjectsTimestamps;
	}

	public TElXMLCustomTimestampList getIndividualDataObjectsTimestamps()
	{
		return FIndividualDataObjectsTimestamps;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}
}
