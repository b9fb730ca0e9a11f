/*
 * Holds a XAdES SignedProperties element: an Id plus one SignedSignatureProperties and one
 * SignedDataObjectProperties child. Both children are built for the same version in the
 * constructor and freed in Destroy. Loading checks the element, reads the Id and loads each child
 * only when it is present. Saving writes the Id and then each child that is not empty, through the
 * shared static save helper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES SignedProperties element: its Id (the signature references it) and the signed
 * signature and data object properties.
 */
public class TElXMLSignedProperties extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected TElXMLSignedSignatureProperties FSignedSignatureProperties;
	protected TElXMLSignedDataObjectProperties FSignedDataObjectProperties;

	public TElXMLSignedProperties(short AVersion)
	{
		super(AVersion, "SignedProperties", false);
		FSignedSignatureProperties = new TElXMLSignedSignatureProperties(AVersion);
		FSignedDataObjectProperties = new TElXMLSignedDataObjectProperties(AVersion);
	}

	@Override
	public void Destroy()
	{
		FSignedSignatureProperties.Free();
		FSignedDataObjectProperties.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FSignedSignatureProperties.clear();
		FSignedDataObjectProperties.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// The Id is not consulted, so an object holding only an Id counts as empty.
		return FSignedSignatureProperties.isEmpty() && FSignedDataObjectProperties.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		// The element is checked before it becomes FXMLElement.
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// A missing child leaves the matching part as clear left it, that is, empty.
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "SignedSignatureProperties", FNamespaceURI);
		if (T != null)
			FSignedSignatureProperties.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "SignedDataObjectProperties", FNamespaceURI);
		if (T != null)
			FSignedDataObjectProperties.loadFromXML(T);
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
		// Empty parts are skipped, so a part that was absent on load stays absent on save.
		if (!FSignedSignatureProperties.isEmpty())
			TElXMLSignedDataObjectProperties.save(Document, Formatter, result, FSignedSignatureProperties);
		if (!FSignedDataObjectProperties.isEmpty())
			TElXMLSignedDataObjectProperties.save(Document, Formatter, result, FSignedDataObjectProperties);
		return result;
	}

	public TElXMLSignedSignatureProperties getSignedSignatureProperties()
	{
		return FSignedSignatureProperties;
	}

	public TElXMLSignedDataObjectProperties getSignedDataObjectProperties()
	{
		return FSignedDataObjectProperties;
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
