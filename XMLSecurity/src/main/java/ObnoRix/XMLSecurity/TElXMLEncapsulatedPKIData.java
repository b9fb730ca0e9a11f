/*
 * Reads and writes one base64 element of PKI data with its optional Id and Encoding attributes.
 * loadFromXML resets the object and then fills the fields from the element. saveToXML builds a new
 * element from the fields, and both methods record the element in FXMLElement.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES EncapsulatedPKIDataType element (EncapsulatedX509Certificate, EncapsulatedCRLValue,
 * EncapsulatedOCSPValue, EncapsulatedTimeStamp...): base64 data with its Id and Encoding
 * (FEncoding: 0 none stated, 1 DER, 2 BER, 3 CER, 4 PER, 5 XER).
 */
public class TElXMLEncapsulatedPKIData extends TElXMLAdESElement
{
	/**
	 * The index into this array is the FEncoding value, and entry 0 stands for no Encoding
	 * attribute.
	 */
	static final String[] EncodingNames = { "", "DER", "BER", "CER", "PER", "XER" };

	protected String FID = SBXMLDefs.EmptyXMLString;
	protected byte[] FData = new byte[0];
	protected int FEncoding;

	public TElXMLEncapsulatedPKIData(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FData = new byte[0];
		FEncoding = 0;
	}

	@Override
	public boolean isEmpty()
	{
		return FData == null || FData.length == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means attributes missing from the element leave their defaults rather
		// than values from an earlier load.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		String Encoding = Element.getAttribStrings("Encoding");
		// A value matches either a bare name or one ending in "#" plus the name; e.g. a URI ending
		// in "#BER" gives 2. If several names match, the highest index wins, and an unmatched
		// value leaves 0.
		for (int i = 1; i < EncodingNames.length; i++)
			if (Encoding.endsWith("#" + EncodingNames[i]) || Encoding.equals(EncodingNames[i]))
				FEncoding = i;
		FData = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(Element));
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
		// Values outside 1 to 5 write no Encoding attribute. A written one is the XAdES_v1_2_2
		// constant followed by the name.
		if (FEncoding > 0 && FEncoding < EncodingNames.length)
			result.setAttribStrings("Encoding", SBXMLAdES.XAdES_v1_2_2 + EncodingNames[FEncoding]);
		String s = SBXMLUtils.convertToBase64String(FData);
		if (Formatter == null)
			SBXMLUtils.addTextToXMLElement(s, result);
		else
			Formatter.appendText(result, s, (short) 1);
		return result;
	}

	public byte[] getData()
	{
		// Returns the field itself, so changes to the array change the element's data.
		return FData;
	}
}
