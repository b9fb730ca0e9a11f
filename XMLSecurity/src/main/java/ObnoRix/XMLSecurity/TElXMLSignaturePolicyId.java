/*
 * Reads and writes a SignaturePolicyIdentifier element. The element is either an implied-policy
 * marker or a SignaturePolicyId holding a policy identifier, optional transforms, a policy digest
 * and a list of qualifiers. The sub-objects are made with the object using its version, emptied by
 * clear and freed only in Destroy. loadFromXML clears first and stops at the implied marker.
 * saveToXML writes either that marker or the full SignaturePolicyId, nesting formatter push and
 * pop calls to match the element nesting.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES SignaturePolicyIdentifier element: an implied policy, or the identifier of the policy
 * with the transforms and digest of its document and its qualifiers.
 */
public class TElXMLSignaturePolicyId extends TElXMLAdESElement
{
	protected boolean FImplied;
	protected TElXMLObjectIdentifier FSigPolicyId;
	/**
	 * The transforms live in the XML-DSig namespace, unlike the other children.
	 */
	protected TElXMLTransformChain FTransforms = new TElXMLTransformChain(SBXMLSec.xmlDSigNamespace);
	protected TElXMLDigestAlgAndValue FSigPolicyHash;
	protected TElXMLAnyTypeList FSigPolicyQualifiers = new TElXMLAnyTypeList();

	public TElXMLSignaturePolicyId(short AVersion)
	{
		super(AVersion, "SignaturePolicyIdentifier", false);
		FSigPolicyId = new TElXMLObjectIdentifier(AVersion, "SigPolicyId");
		FSigPolicyHash = new TElXMLDigestAlgAndValue(AVersion, "SigPolicyHash");
	}

	@Override
	public void Destroy()
	{
		FSigPolicyId.Free();
		FTransforms.Free();
		FSigPolicyHash.Free();
		FSigPolicyQualifiers.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FImplied = false;
		FSigPolicyId.clear();
		FTransforms.clear();
		FSigPolicyHash.clear();
		FSigPolicyQualifiers.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Transforms and qualifiers do not count, so an object holding only those is still empty.
		return !FImplied && FSigPolicyId.isEmpty() && FSigPolicyHash.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// When the implied marker is present, nothing else is read, even if a SignaturePolicyId is
		// also there.
		if (SBXMLSec.findChildElementXAdES(Element, "SignaturePolicyImplied", FNamespaceURI) != null)
		{
			FImplied = true;
			return;
		}
		TElXMLDOMElement Id = SBXMLSec.findChildElementXAdES(Element, "SignaturePolicyId", FNamespaceURI);
		// Without the marker, SignaturePolicyId is required, but each of its children is optional.
		if (Id == null)
			throw new EElXMLAdESError(725010, "XML element 'SignaturePolicyId' not found.");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Id, "SigPolicyId", FNamespaceURI);
		if (T != null)
			FSigPolicyId.loadFromXML(T);
		// Transforms are looked up with the signature-namespace helper, not the XAdES one.
		T = SBXMLSec.findChildElementSig(Id, "Transforms");
		if (T != null)
			FTransforms.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Id, "SigPolicyHash", FNamespaceURI);
		if (T != null)
			FSigPolicyHash.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Id, "SigPolicyQualifiers", FNamespaceURI);
		if (T != null)
			for (TElXMLDOMNode Node = T.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "SigPolicyQualifier".equalsIgnoreCase(Node.getLocalName()))
				{
					TElXMLSigPolicyQualifier Qualifier = new TElXMLSigPolicyQualifier(FVersion);
					FSigPolicyQualifiers.add(Qualifier);
					Qualifier.loadFromXML((TElXMLDOMElement) Node);
				}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FImplied)
		{
			TElXMLDOMElement T = Document.createElementNS(FNamespaceURI, "SignaturePolicyImplied");
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
			// An implied policy writes only the marker; the identifier, hash, transforms and
			// qualifiers are ignored.
			return result;
		}
		TElXMLDOMElement Id = Document.createElementNS(FNamespaceURI, "SignaturePolicyId");
		if (Formatter != null)
			Formatter.push(result);
		// SigPolicyId and SigPolicyHash are written even when empty; the transforms and the
		// qualifiers section are written only when they have items.
		if (Formatter == null)
			Id.appendChild(FSigPolicyId.saveToXML(Document));
		else
			Formatter.appendElement(Id, FSigPolicyId, Document);
		if (FTransforms.getCount() > 0)
			if (Formatter == null)
				Id.appendChild(FTransforms.saveToXML(Document));
			else
				Formatter.appendElement(Id, FTransforms, Document);
		if (Formatter == null)
			Id.appendChild(FSigPolicyHash.saveToXML(Document));
		else
			Formatter.appendElement(Id, FSigPolicyHash, Document);
		if (FSigPolicyQualifiers.getCount() > 0)
		{
			TElXMLDOMElement Q = Document.createElementNS(FNamespaceURI, "SigPolicyQualifiers");
			if (Formatter != null)
				Formatter.push(Id);
			for (int i = 0; i < FSigPolicyQualifiers.getCount(); i++)
				if (Formatter == null)
					Q.appendChild(FSigPolicyQualifiers.getItem(i).saveToXML(Document));
				else
					Formatter.appendElement(Q, FSigPolicyQualifiers.getItem(i), Document);
			if (Formatter == null)
				Id.appendChild(Q);
			else
			{
				Formatter.pop();
				Formatter.appendElement(Id, Q);
			}
		}
		if (Formatter == null)
			result.appendChild(Id);
		else
		{
			Formatter.pop();
			Formatter.appendElement(result, Id);
		}
		return result;
	}
}
