/*
 * Collects the unsigned signature properties of a XAdES signature and maps them to and from XML.
 * The single-valued properties and most of the time-stamp lists are exposed as fixed-order arrays
 * by properties() and timestampLists(). Destroy, clear, isEmpty, loading and saving all iterate
 * those arrays, so a property must be added there to be freed, cleared, loaded and written.
 * loadFromXML routes each child by namespace and local name to the counter signatures, the XAdES
 * 1.4.1 elements, a time-stamp list or a single property. getXAdESForm derives a form code from
 * which members hold data.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * The XAdES UnsignedSignatureProperties element: counter signatures, the time-stamps, the
 * references to and values of the validation data (with their V2 forms of EN 319 132 and the
 * TimeStampValidationData of XAdES 1.4.1). The form of the signature follows from what it holds.
 */
public class TElXMLUnsignedSignatureProperties extends TElXMLAdESElement
{
	protected TElXMLCounterSignatureList FCounterSignatures = new TElXMLCounterSignatureList();
	/**
	 * Built in the constructor by SBXMLAdES.newTimestampList with this object's version, like the
	 * SigAndRefs, RefsOnly and archive lists. The V2 and 1.4.1 lists are always
	 * TElXMLGenericTimestampList.
	 */
	protected TElXMLCustomTimestampList FSignatureTimestamps;
	protected TElXMLCompleteCertificateRefs FCompleteCertificateRefs;
	protected TElXMLCertIDListV2 FCompleteCertificateRefsV2;
	protected TElXMLCompleteRevocationRefs FCompleteRevocationRefs;
	protected TElXMLCompleteCertificateRefs FAttributeCertificateRefs;
	protected TElXMLCertIDListV2 FAttributeCertificateRefsV2;
	protected TElXMLCompleteRevocationRefs FAttributeRevocationRefs;
	protected TElXMLCustomTimestampList FSigAndRefsTimestamps;
	protected TElXMLCustomTimestampList FRefsOnlyTimestamps;
	protected TElXMLCustomTimestampList FSigAndRefsTimestampsV2 = new TElXMLGenericTimestampList();
	protected TElXMLCustomTimestampList FRefsOnlyTimestampsV2 = new TElXMLGenericTimestampList();
	protected TElXMLCertificateValues FCertificateValues;
	protected TElXMLRevocationValues FRevocationValues;
	protected TElXMLCertificateValues FAttrAuthoritiesCertValues;
	protected TElXMLRevocationValues FAttributeRevocationValues;
	protected TElXMLCustomTimestampList FArchiveTimestamps;
	/**
	 * Holds archive time-stamps read from the XAdES 1.4.1 namespace while this element is in
	 * another namespace. It shares the element name ArchiveTimeStamp with FArchiveTimestamps.
	 */
	protected TElXMLCustomTimestampList FArchiveTimestampsV141 = new TElXMLGenericTimestampList();
	protected TElXMLTimeStampValidationDataList FTimeStampValidationDataList = new TElXMLTimeStampValidationDataList();

	public TElXMLUnsignedSignatureProperties(short AVersion)
	{
		super(AVersion, "UnsignedSignatureProperties", false);
		FSignatureTimestamps = SBXMLAdES.newTimestampList(AVersion);
		FSigAndRefsTimestamps = SBXMLAdES.newTimestampList(AVersion);
		FRefsOnlyTimestamps = SBXMLAdES.newTimestampList(AVersion);
		FArchiveTimestamps = SBXMLAdES.newTimestampList(AVersion);
		// Each property is given its element name explicitly because one type serves two roles;
		// for example, TElXMLCompleteCertificateRefs is used for both CompleteCertificateRefs and
		// AttributeCertificateRefs. loadFromXML matches children against these names.
		FCompleteCertificateRefs = new TElXMLCompleteCertificateRefs(AVersion, "CompleteCertificateRefs");
		FCompleteCertificateRefsV2 = new TElXMLCertIDListV2(AVersion, "CompleteCertificateRefsV2");
		FCompleteRevocationRefs = new TElXMLCompleteRevocationRefs(AVersion, "CompleteRevocationRefs");
		FAttributeCertificateRefs = new TElXMLCompleteCertificateRefs(AVersion, "AttributeCertificateRefs");
		FAttributeCertificateRefsV2 = new TElXMLCertIDListV2(AVersion, "AttributeCertificateRefsV2");
		FAttributeRevocationRefs = new TElXMLCompleteRevocationRefs(AVersion, "AttributeRevocationRefs");
		FCertificateValues = new TElXMLCertificateValues(AVersion, "CertificateValues");
		FRevocationValues = new TElXMLRevocationValues(AVersion, "RevocationValues");
		FAttrAuthoritiesCertValues = new TElXMLCertificateValues(AVersion, "AttrAuthoritiesCertValues");
		FAttributeRevocationValues = new TElXMLRevocationValues(AVersion, "AttributeRevocationValues");
	}

	/** The single-valued properties, in the order they are written. */
	protected final TElXMLAdESElement[] properties()
	{
		// The FName of each entry is what loadFromXML matches children against; with duplicate
		// names, only the first entry would ever be loaded.
		return new TElXMLAdESElement[] { FCompleteCertificateRefs, FCompleteCertificateRefsV2, FCompleteRevocationRefs,
			FAttributeCertificateRefs, FAttributeCertificateRefsV2, FAttributeRevocationRefs, FCertificateValues, FRevocationValues,
			FAttrAuthoritiesCertValues, FAttributeRevocationValues };
	}

	/** The time-stamp lists with the element names of their time-stamps, in the order they are written. */
	protected final Object[][] timestampLists()
	{
		// Each row is {list, element name, 1.4.1 flag}. Row 0 must stay the signature time-stamps,
		// because saveToXML writes it before the properties and its loop starts at the second row.
		// The last two rows share a name and are told apart only by the flag.
		return new Object[][] { { FSignatureTimestamps, "SignatureTimeStamp", false },
			{ FSigAndRefsTimestamps, "SigAndRefsTimeStamp", false }, { FRefsOnlyTimestamps, "RefsOnlyTimeStamp", false },
			{ FSigAndRefsTimestampsV2, "SigAndRefsTimeStampV2", false }, { FRefsOnlyTimestampsV2, "RefsOnlyTimeStampV2", false },
			{ FArchiveTimestamps, "ArchiveTimeStamp", false }, { FArchiveTimestampsV141, "ArchiveTimeStamp", true } };
	}

	@Override
	public void Destroy()
	{
		FCounterSignatures.Free();
		FTimeStampValidationDataList.Free();
		for (TElXMLAdESElement Property : properties())
			Property.Free();
		for (Object[] List : timestampLists())
			((TElXMLCustomTimestampList) List[0]).Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FCounterSignatures.clear();
		FTimeStampValidationDataList.clear();
		for (TElXMLAdESElement Property : properties())
			Property.clear();
		for (Object[] List : timestampLists())
			((TElXMLCustomTimestampList) List[0]).clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Any counter signature, validation data entry, non-empty property or non-empty time-stamp
		// list makes the whole element non-empty.
		if (FCounterSignatures.getCount() > 0 || FTimeStampValidationDataList.getCount() > 0)
			return false;
		for (TElXMLAdESElement Property : properties())
			if (!Property.isEmpty())
				return false;
		for (Object[] List : timestampLists())
			if (((TElXMLCustomTimestampList) List[0]).getCount() > 0)
				return false;
		return true;
	}

	/**
	 * The XAdES form the properties make: A with archive time-stamps, X-L with validation values,
	 * X with SigAndRefs or RefsOnly time-stamps, C with validation references, T with signature
	 * time-stamps, else BES.
	 */
	public short getXAdESForm()
	{
		// The checks run from the highest form down, and the first match wins; for example,
		// archive plus signature time-stamps give 8, not 4. Attribute references, attribute values
		// and counter signatures never affect the result.
		if (FArchiveTimestamps.getCount() > 0 || FArchiveTimestampsV141.getCount() > 0)
			return 8;
		if (!FCertificateValues.isEmpty() || !FRevocationValues.isEmpty())
			return 7;
		if (FSigAndRefsTimestamps.getCount() > 0 || FRefsOnlyTimestamps.getCount() > 0 || FSigAndRefsTimestampsV2.getCount() > 0
			|| FRefsOnlyTimestampsV2.getCount() > 0)
			return 6;
		if (!FCompleteCertificateRefs.isEmpty() || !FCompleteCertificateRefsV2.isEmpty() || !FCompleteRevocationRefs.isEmpty())
			return 5;
		if (FSignatureTimestamps.getCount() > 0)
			return 4;
		return 2;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// This namespace URI marks the children handled by the 1.4.1 branch below.
		String V141 = SBXMLAdES.getXAdESNamespaceURI((short) 4, true);
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			if (!(Node instanceof TElXMLDOMElement))
				continue;
			TElXMLDOMElement Child = (TElXMLDOMElement) Node;
			String Name = Child.getLocalName();
			// A child counts as 1.4.1 only when this element is not itself in that namespace;
			// otherwise it goes through the normal matching. Children in any other foreign
			// namespace are skipped.
			boolean InV141 = V141.equals(Child.getNamespaceURI()) && !V141.equals(FNamespaceURI);
			if (!InV141 && !FNamespaceURI.equals(Child.getNamespaceURI()))
				continue;
			if (InV141)
			{
				// Only ArchiveTimeStamp and TimeStampValidationData are read from the 1.4.1
				// namespace; any other name there is dropped.
				if (Name.equals("ArchiveTimeStamp"))
					loadTimestamp(FArchiveTimestampsV141, (short) 4, Name, true, Child);
				else if (Name.equals("TimeStampValidationData"))
				{
					// This is always built with version 4, whatever this object's version is, and
					// it is listed before it loads.
					TElXMLTimeStampValidationData Data = new TElXMLTimeStampValidationData((short) 4);
					FTimeStampValidationDataList.add(Data);
					Data.loadFromXML(Child);
				}
				continue;
			}
			if (Name.equals("CounterSignature"))
			{
				TElXMLCounterSignature CounterSignature = new TElXMLCounterSignature(FVersion);
				FCounterSignatures.add(CounterSignature);
				CounterSignature.loadFromXML(Child);
				continue;
			}
			boolean Found = false;
			// The name test skips rows flagged as 1.4.1, so an ArchiveTimeStamp in this element's
			// own namespace goes to FArchiveTimestamps.
			for (Object[] List : timestampLists())
				if (Name.equals(List[1]) && !((Boolean) List[2]))
				{
					// A V2 time-stamp is loaded with at least version 3. With FVersion 2 and
					// SigAndRefsTimeStampV2, version 3 is used; with FVersion 4 it stays 4; a name
					// without V2 keeps FVersion.
					boolean V2 = Name.endsWith("V2");
					loadTimestamp((TElXMLCustomTimestampList) List[0], V2 && FVersion < 3 ? 3 : FVersion, Name, false, Child);
					Found = true;
					break;
				}
			// Only names that match no time-stamp row are tried against the properties, and the
			// first property with that name reads the child. Unknown names are ignored, and a
			// repeated element loads into the same property again.
			if (!Found)
				for (TElXMLAdESElement Property : properties())
					if (Name.equals(Property.FName))
					{
						Property.loadFromXML(Child);
						break;
					}
		}
	}

	protected final void loadTimestamp(TElXMLCustomTimestampList List, short Version, String Name, boolean V141, TElXMLDOMElement Element)
	{
		// The time-stamp is listed before it loads, so it stays in the list even if its load
		// throws.
		TElXMLCustomTimestamp Timestamp = SBXMLAdES.newTimestamp(Version, Name, V141);
		List.add(Timestamp);
		Timestamp.loadFromXML(Element);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Unlike the single-valued properties, counter signatures, time-stamps and validation data
		// entries are written without any isEmpty check.
		for (int i = 0; i < FCounterSignatures.getCount(); i++)
			save(Document, Formatter, result, FCounterSignatures.getCounterSignature(i));
		for (int i = 0; i < FSignatureTimestamps.getCount(); i++)
			save(Document, Formatter, result, FSignatureTimestamps.getTimestamp(i));
		for (TElXMLAdESElement Property : properties())
			if (!Property.isEmpty())
				save(Document, Formatter, result, Property);
		Object[][] Lists = timestampLists();
		// The loop starts past row 0 because the signature time-stamps were already written above;
		// the remaining lists follow in timestampLists() order.
		for (int k = 1; k < Lists.length; k++)
		{
			TElXMLCustomTimestampList List = (TElXMLCustomTimestampList) Lists[k][0];
			for (int i = 0; i < List.getCount(); i++)
				save(Document, Formatter, result, List.getTimestamp(i));
		}
		// Validation data entries are written last, after every time-stamp list.
		for (int i = 0; i < FTimeStampValidationDataList.getCount(); i++)
			save(Document, Formatter, result, FTimeStampValidationDataList.getTimeStampValidationData(i));
		return result;
	}

	/**
	 * Without a formatter, Child's own XML is appended directly; otherwise the formatter is left
	 * to build and append it.
	 */
	static void save(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent, TElXMLCustomElement Child)
	{
		if (Formatter == null)
			Parent.appendChild(Child.saveToXML(Document));
		else
			Formatter.appendElement(Parent, Child, Document);
	}

	public TElXMLCounterSignatureList getCounterSignatures()
	{
		return FCounterSignatures;
	}

	public TElXMLCustomTimestampList getSignatureTimestamps()
	{
		return FSignatureTimestamps;
	}

	public TElXMLCompleteCertificateRefs getCompleteCertificateRefs()
	{
		return FCompleteCertificateRefs;
	}

	public TElXMLCertIDListV2 getCompleteCertificateRefsV2()
	{
		return FCompleteCertificateRefsV2;
	}

	public TElXMLCompleteRevocationRefs getCompleteRevocationRefs()
	{
		return FCompleteRevocationRefs;
	}

	public TElXMLCompleteCertificateRefs getAttributeCertificateRefs()
	{
		return FAttributeCertificateRefs;
	}

	public TElXMLCertIDListV2 getAttributeCertificateRefsV2()
	{
		return FAttributeCertificateRefsV2;
	}

	public TElXMLCompleteRevocationRefs getAttributeRevocationRefs()
	{
		return FAttributeRevocationRefs;
	}

	public TElXMLCustomTimestampList getSigAndRefsTimestamps()
	{
		return FSigAndRefsTimestamps;
	}

	public TElXMLCustomTimestampList getRefsOnlyTimestamps()
	{
		return FRefsOnlyTimestamps;
	}

	public TElXMLCustomTimestampList getSigAndRefsTimestampsV2()
	{
		return FSigAndRefsTimestampsV2;
	}

	public TElXMLCustomTimestampList getRefsOnlyTimestampsV2()
	{
		return FRefsOnlyTimestampsV2;
	}

	public TElXMLCertificateValues getCertificateValues()
	{
		return FCertificateValues;
	}

	public TElXMLRevocationValues getRevocationValues()
	{
		return FRevocationValues;
	}

	public TElXMLCertificateValues getAttrAuthoritiesCertValues()
	{
		return FAttrAuthoritiesCertValues;
	}

	public TElXMLRevocationValues getAttributeRevocationValues()
	{
		return FAttributeRevocationValues;
	}

	public TElXMLCustomTimestampList getArchiveTimestamps()
	{
		return FArchiveTimestamps;
	}

	public TElXMLCustomTimestampList getArchiveTimestampsV141()
	{
		return FArchiveTimestampsV141;
	}

	public TElXMLTimeStampValidationDataList getTimeStampValidationDataList()
	{
		return FTimeStampValidationDataList;
	}
}
