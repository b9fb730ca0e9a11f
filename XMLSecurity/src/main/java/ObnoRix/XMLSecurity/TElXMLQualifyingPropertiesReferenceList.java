package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The QualifyingPropertiesReference elements of a signature.
 */
public class TElXMLQualifyingPropertiesReferenceList extends TElXMLAdESList
{
	public final TElXMLQualifyingPropertiesReference getReference(int Index)
	{
		return (TElXMLQualifyingPropertiesReference) item(Index);
	}

	/**
	 * Reads a QualifyingPropertiesReference element of XAdES version AVersion into a new item.
	 */
	public final int loadItemFromXML(TElXMLDOMElement Element, short AVersion)
	{
		TElXMLQualifyingPropertiesReference Ref = new TElXMLQualifyingPropertiesReference(AVersion);
		int result = FItems.add(Ref);
		Ref.loadFromXML(Element);
		return result;
	}
}
