/*
 * Models a whole XML signature and moves it between objects and the DOM. loadFromXML clears the
 * object, requires SignedInfo and SignatureValue and reads KeyInfo when it is present. It then
 * walks every Object child, keeping the first XAdES QualifyingProperties and all
 * QualifyingPropertiesReference elements found in them. saveToXML writes SignedInfo,
 * SignatureValue, a non-empty KeyInfo and the other Objects, then puts the qualifying properties
 * and the references each into a new Object of their own. FOwnQualifyingProperties and
 * FOwnQualifyingPropertiesReferences track ownership of those two parts; only loadFromXML sets
 * them true.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * The ds:Signature element: SignedInfo, SignatureValue, KeyInfo and the Objects, with the XAdES
 * QualifyingProperties (written into an Object of their own) and QualifyingPropertiesReference
 * elements. The qualifying properties read from XML belong to the signature; those set with
 * setQualifyingProperties stay the caller's (the XAdES processor's).
 */
public class TElXMLSignature extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FSignaturePrefix = "ds";
	protected short FSignatureCompliance;
	/**
	 * These parts are made with the signature and freed only in Destroy; clear only empties them.
	 */
	protected TElXMLSignedInfo FSignedInfo = new TElXMLSignedInfo();
	protected TElXMLSignatureValue FSignatureValue = new TElXMLSignatureValue();
	protected TElXMLKeyInfo FKeyInfo = new TElXMLKeyInfo();
	protected TElXMLObjectList FObjects = new TElXMLObjectList();
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected boolean FOwnQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
	protected boolean FOwnQualifyingPropertiesReferences;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	@Override
	public void Destroy()
	{
		// clear runs first so that any qualifying properties and references the signature owns are
		// freed through the setters.
		clear();
		FSignedInfo.Free();
		FSignatureValue.Free();
		FKeyInfo.Free();
		FObjects.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FSignedInfo.clear();
		FSignatureValue.clear();
		FKeyInfo.clear();
		FObjects.clear();
		setQualifyingProperties(null);
		setQualifyingPropertiesReferences(null);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The element is accepted when its local name is Signature and either its namespace is the
		// XML-DSig one or its prefix is ds.
		if (!"Signature".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// saveToXML reuses the prefix read here, so a signature read without a prefix is written
		// without one.
		FSignaturePrefix = Element.getPrefix();
		TElXMLDOMElement T = SBXMLSec.findChildElementSig(Element, "SignedInfo");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "Signature\\SignedInfo");
		FSignedInfo.loadFromXML(T);
		T = SBXMLSec.findChildElementSig(Element, "SignatureValue");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "Signature\\SignatureValue");
		FSignatureValue.loadFromXML(T);
		// This is set before KeyInfo loads, so KeyInfo loads with the current provider manager.
		FKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
		T = SBXMLSec.findChildElementSig(Element, "KeyInfo");
		if (T != null)
			FKeyInfo.loadFromXML(T);
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			// Objects are recognised by local name alone.
			if (!(Node instanceof TElXMLDOMElement) || !"Object".equals(Node.getLocalName()))
				continue;
			TElXMLObject Obj = new TElXMLObject();
			// Each Object is added to the list before it is loaded; its element children are then
			// searched for XAdES content.
			FObjects.add(Obj);
			Obj.loadFromXML((TElXMLDOMElement) Node);
			for (TElXMLDOMNode Child = Node.getFirstChild(); Child != null; Child = Child.getNextSibling())
			{
				if (!(Child instanceof TElXMLDOMElement))
					continue;
				short Version = SBXMLAdES.getXAdESVersion(Child.getNamespaceURI());
				// When getXAdESVersion returns zero, the child is skipped.
				if (Version == 0)
					continue;
				if (FQualifyingProperties == null && "QualifyingProperties".equals(Child.getLocalName()))
				{
					TElXMLQualifyingProperties QP = new TElXMLQualifyingProperties(Version);
					// The setter resets the ownership flag, so the flag is set after the call. The
					// object is handed over before loading, so if loading throws, clear still
					// frees it.
					setQualifyingProperties(QP);
					FOwnQualifyingProperties = true;
					QP.loadFromXML((TElXMLDOMElement) Child);
				}
				else if ("QualifyingPropertiesReference".equals(Child.getLocalName()))
				{
					if (FQualifyingPropertiesReferences == null)
					{
						// The list is made on the first reference met; later references from any
						// Object go into the same list.
						setQualifyingPropertiesReferences(new TElXMLQualifyingPropertiesReferenceList());
						FOwnQualifyingPropertiesReferences = true;
					}
					FQualifyingPropertiesReferences.loadItemFromXML((TElXMLDOMElement) Child, Version);
				}
			}
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		// getPrefix turns null or #default into no prefix, which gives the plain name Signature; a
		// prefix such as ds gives ds:Signature.
		String Prefix = getPrefix();
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace,
			Prefix.length() == 0 ? "Signature" : Prefix + ":Signature");
		FXMLElement = result;
		SBXMLUtils.addPrefixes(result, Prefix, SBXMLSec.xmlDSigNamespace);
		// the qualifying properties name the signature they qualify by its Id
		if (FQualifyingProperties != null && !FQualifyingProperties.isEmpty()
			&& (FQualifyingProperties.getTarget() == null || FQualifyingProperties.getTarget().length() == 0))
		{
			// Example: with no Id and an empty target, the signature gets an Id such as
			// Signature-42 and the target becomes #Signature-42. An Id already set is kept, and a
			// target already set is never changed.
			if (FID == null || FID.length() == 0)
				FID = "Signature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);
			FQualifyingProperties.setTarget("#" + FID);
		}
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (Formatter == null)
			result.appendChild(FSignedInfo.saveToXML(Document));
		else
			Formatter.appendElement(result, FSignedInfo, Document);
		if (Formatter == null)
			result.appendChild(FSignatureValue.saveToXML(Document));
		else
			Formatter.appendElement(result, FSignatureValue, Document);
		// KeyInfo is left out when empty, while SignedInfo and SignatureValue are always written.
		if (!FKeyInfo.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FKeyInfo.saveToXML(Document));
			else
				Formatter.appendElement(result, FKeyInfo, Document);
		}
		// This is the Object element that the loaded qualifying properties sit in, or null when
		// they have no element. It is taken before those properties are written below.
		TElXMLDOMNode LoadedQPObject = FQualifyingProperties == null || FQualifyingProperties.getXMLElement() == null ? null
			: FQualifyingProperties.getXMLElement().getParentNode();
		for (int i = 0; i < FObjects.getCount(); i++)
		{
			TElXMLObject Obj = FObjects.getObject(i);
			// the object read with the qualifying properties is written with them below
			if (LoadedQPObject != null && Obj.getXMLElement() == LoadedQPObject)
				continue;
			// so is the object read with the qualifying properties references
			boolean HoldsQPRefs = false;
			// Objects with no element, and signatures without references, never match.
			for (int j = 0; Obj.getXMLElement() != null && FQualifyingPropertiesReferences != null && j < FQualifyingPropertiesReferences.getCount(); j++)
			{
				TElXMLDOMElement RefElement = FQualifyingPropertiesReferences.getReference(j).getXMLElement();
				HoldsQPRefs |= RefElement != null && RefElement.getParentNode() == Obj.getXMLElement();
			}
			if (HoldsQPRefs)
				continue;
			if (Formatter == null)
				result.appendChild(Obj.saveToXML(Document));
			else
				Formatter.appendElement(result, Obj, Document);
		}
		// Empty qualifying properties produce no Object at all.
		if (FQualifyingProperties != null && !FQualifyingProperties.isEmpty())
		{
			TElXMLDOMElement Obj = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "Object");
			if (Formatter == null)
			{
				Obj.appendChild(FQualifyingProperties.saveToXML(Document));
				result.appendChild(Obj);
			}
			else
			{
				// The signature element is pushed while the properties go into the new Object;
				// after the pop, the Object itself is appended.
				Formatter.push(result);
				Formatter.appendElement(Obj, FQualifyingProperties, Document);
				Formatter.pop();
				Formatter.appendElement(result, Obj);
			}
			// When SignedInfo has a SignedProperties reference, its URI node is pointed at the
			// signed properties element, which is read after the properties are written.
			if (FSignedInfo.getSigPropRef() != null)
				FSignedInfo.getSigPropRef().setURINode(FQualifyingProperties.getSignedProperties().getXMLElement());
		}
		// All references go into one new Object, which is written last.
		if (FQualifyingPropertiesReferences != null && FQualifyingPropertiesReferences.getCount() > 0)
		{
			TElXMLDOMElement Obj = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "Object");
			for (int i = 0; i < FQualifyingPropertiesReferences.getCount(); i++)
				if (Formatter == null)
					Obj.appendChild(FQualifyingPropertiesReferences.getReference(i).saveToXML(Document));
				else
					Formatter.appendElement(Obj, FQualifyingPropertiesReferences.getReference(i), Document);
			if (Formatter == null)
				result.appendChild(Obj);
			else
				Formatter.appendElement(result, Obj);
		}
		SBXMLSec.usePrefix(result, Prefix, SBXMLSec.xmlDSigNamespace);
		return result;
	}

	/**
	 * The prefix of the signature elements: "ds" by default, none for "#default" or an empty
	 * prefix.
	 */
	protected final String getPrefix()
	{
		if (FSignaturePrefix == null || FSignaturePrefix.equals("#default"))
			return "";
		return FSignaturePrefix;
	}

	/**
	 * Makes the SignedInfo carry (Value set, and signed properties to point at) or drop the
	 * reference to the XAdES SignedProperties; a SignedProperties element without an Id gets one.
	 */
	public void setSignaturePropertiesReference(boolean Value, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		// The reference is dropped in any of three cases: Value is false, there are no qualifying
		// properties, or the signed properties are empty.
		if (!Value || FQualifyingProperties == null || FQualifyingProperties.getSignedProperties().isEmpty())
		{
			FSignedInfo.setSigPropRef(null);
			return;
		}
		TElXMLSignedProperties SignedProperties = FQualifyingProperties.getSignedProperties();
		String id = SignedProperties.getID();
		if (id == null || id.length() == 0)
		{
			// Example: SignedProperties without an Id gets one such as SignedProperties-7, and the
			// reference URI then becomes #SignedProperties-7.
			id = "SignedProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);
			SignedProperties.setID(id);
		}
		TElXMLReference Ref = FSignedInfo.getSigPropRef();
		// An existing reference is reused, and its type and URI are set again on each call.
		if (Ref == null)
		{
			Ref = new TElXMLReference();
			FSignedInfo.setSigPropRef(Ref);
		}
		Ref.setRefType(TElXMLSignedInfo.SignedPropertiesType);
		Ref.setURI("#" + id);
	}

	public TElXMLSignedInfo getSignedInfo()
	{
		return FSignedInfo;
	}

	public TElXMLSignatureValue getSignatureValue()
	{
		return FSignatureValue;
	}

	public TElXMLKeyInfo getKeyInfo()
	{
		return FKeyInfo;
	}

	public TElXMLObjectList getObjects()
	{
		return FObjects;
	}

	public TElXMLQualifyingProperties getQualifyingProperties()
	{
		return FQualifyingProperties;
	}

	/**
	 * Qualifying properties set here stay the caller's; those the signature read are freed.
	 */
	public void setQualifyingProperties(TElXMLQualifyingProperties Value)
	{
		// The held object is freed only when it is owned and is being replaced. Setting the owned
		// object again keeps it but makes it the caller's, since the flag is always cleared.
		if (FQualifyingProperties != Value && FOwnQualifyingProperties && FQualifyingProperties != null)
			FQualifyingProperties.Free();
		FQualifyingProperties = Value;
		FOwnQualifyingProperties = false;
	}

	public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences()
	{
		return FQualifyingPropertiesReferences;
	}

	public void setQualifyingPropertiesReferences(TElXMLQualifyingPropertiesReferenceList Value)
	{
		// This follows the same ownership rule as setQualifyingProperties.
		if (FQualifyingPropertiesReferences != Value && FOwnQualifyingPropertiesReferences && FQualifyingPropertiesReferences != null)
			FQualifyingPropertiesReferences.Free();
		FQualifyingPropertiesReferences = Value;
		FOwnQualifyingPropertiesReferences = false;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

	public void setSignaturePrefix(String Value)
	{
		FSignaturePrefix = Value;
	}

	public void setSignatureCompliance(short Value)
	{
		FSignatureCompliance = Value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
		// The manager is applied to KeyInfo at once and is set on it again before each KeyInfo
		// load.
		FKeyInfo.setCryptoProviderManager(Value);
	}
}
