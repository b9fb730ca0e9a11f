/*
 * Holds the XAdES QualifyingProperties of one signature and owns its signed and unsigned property
 * containers; both are created with the same version and freed in Destroy. Loading clears the
 * fields, checks the element, and reads Id, Target and each properties child that is present.
 * Saving writes them back into a new element of the target document. isEmpty looks only at the two
 * containers, so Id and Target alone make no difference.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * The XAdES QualifyingProperties element: the Target (the Id of the signature it qualifies),
 * its Id, and the signed and unsigned properties.
 */
public class TElXMLQualifyingProperties extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FTarget = SBXMLDefs.EmptyXMLString;
	protected TElXMLSignedProperties FSignedProperties;
	protected TElXMLUnsignedProperties FUnsignedProperties;

	public TElXMLQualifyingProperties(short AVersion)
	{
		super(AVersion, "QualifyingProperties", false);
		FSignedProperties = new TElXMLSignedProperties(AVersion);
		FUnsignedProperties = new TElXMLUnsignedProperties(AVersion);
	}

	@Override
	public void Destroy()
	{
		FSignedProperties.Free();
		FUnsignedProperties.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FTarget = SBXMLDefs.EmptyXMLString;
		FSignedProperties.clear();
		FUnsignedProperties.clear();
	}

	@Override
	public boolean isEmpty()
	{
		return FSignedProperties.isEmpty() && FUnsignedProperties.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear() resets both containers, so a child missing from Element leaves that container
		// empty instead of holding earlier data.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FTarget = Element.getAttribStrings("Target");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "SignedProperties", FNamespaceURI);
		if (T != null)
			FSignedProperties.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "UnsignedProperties", FNamespaceURI);
		if (T != null)
			FUnsignedProperties.loadFromXML(T);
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
		// Target is written even when it is empty, unlike Id, which is left out when blank.
		result.setAttribStrings("Target", FTarget);
		// Empty containers are left out; e.g. with no unsigned properties, only SignedProperties
		// is written, and both kinds go through TElXMLSignedDataObjectProperties.save.
		if (!FSignedProperties.isEmpty())
			TElXMLSignedDataObjectProperties.save(Document, Formatter, result, FSignedProperties);
		if (!FUnsignedProperties.isEmpty())
			TElXMLSignedDataObjectProperties.save(Document, Formatter, result, FUnsignedProperties);
		// usePrefix receives the finished element, with both containers already appended, together
		// with the xades prefix and this element's namespace.
		SBXMLSec.usePrefix(result, "xades", FNamespaceURI);
		return result;
	}

	public TElXMLSignedProperties getSignedProperties()
	{
		return FSignedProperties;
	}

	public TElXMLUnsignedProperties getUnsignedProperties()
	{
		return FUnsignedProperties;
	}

	public String getTarget()
	{
		return FTarget;
	}

	public void setTarget(String Value)
	{
		FTarget = Value;
	}
}
