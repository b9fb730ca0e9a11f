/*
 * Holds the ds:SignedInfo: its Id, the canonicalization algorithm with an optional
 * exclusive-canonicalization prefix list, the signature method and the references. On load, the
 * first reference whose Type is the SignedProperties type is held apart in FSigPropRef and the
 * others go to FReferences. On save, the ordinary references are written first and the
 * SignedProperties reference last. FOwnReferences tracks whether the reference list was created
 * here and so must be freed here, while the SignedProperties reference is always owned. After a
 * load or a save, FSigPropRefDigestElement points at that reference's DigestValue element in the
 * current DOM.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * The ds:SignedInfo element: the canonicalization method (a URI, with the InclusiveNamespaces
 * prefix list of the exclusive methods), the signature method and the references. The reference
 * to the XAdES SignedProperties (Type http://uri.etsi.org/01903#SignedProperties) is kept apart
 * from the others (SigPropRef). References read from XML belong to the SignedInfo; a list set with
 * setReferences stays the caller's.
 */
public class TElXMLSignedInfo extends TElXMLCustomElement
{
	/**
	 * Reference Type value that marks the reference to the XAdES SignedProperties.
	 */
	public static final String SignedPropertiesType = "http://uri.etsi.org/01903#SignedProperties";
	/**
	 * Namespace of the InclusiveNamespaces child that carries the prefix list.
	 */
	static final String ExcC14NNamespace = "http://www.w3.org/2001/10/xml-exc-c14n#";

	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
	protected String FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;
	protected TElXMLSignatureMethodType FSignatureMethod = new TElXMLSignatureMethodType();
	protected TElXMLReferenceList FReferences = new TElXMLReferenceList();
	/**
	 * True when FReferences was created by this object and must be freed by it; false after
	 * setReferences installs a caller's list.
	 */
	protected boolean FOwnReferences = true;
	/**
	 * Owned by this object: it is replaced or dropped through setSigPropRef, which frees the
	 * previous reference.
	 */
	protected TElXMLReference FSigPropRef;
	/** The DigestValue element of the SignedProperties reference, as last saved. */
	protected TElXMLDOMElement FSigPropRefDigestElement;

	@Override
	public void Destroy()
	{
		clear();
		// freeAndNil works on the array, which holds only a copy of the reference, so the field
		// itself is nulled on the next line.
		Object[] os = new Object[] { FSignatureMethod };
		SBUtils.freeAndNil(os);
		FSignatureMethod = null;
		// clear has already run, so FOwnReferences is true here and only a list made by this
		// object is freed; a caller's list was replaced, not freed.
		if (FOwnReferences)
			FReferences.Free();
		FReferences = null;
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
		FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;
		FSignatureMethod.clear();
		// A caller's list is not emptied; it is swapped for a fresh owned list, so the caller
		// keeps its references.
		if (FOwnReferences)
			FReferences.clear();
		else
		{
			FReferences = new TElXMLReferenceList();
			FOwnReferences = true;
		}
		// Frees any held SignedProperties reference and forgets its DigestValue element.
		setSigPropRef(null);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		if (!"SignedInfo".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		TElXMLDOMElement T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
		// A missing CanonicalizationMethod or SignatureMethod is an error, while
		// InclusiveNamespaces is optional.
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "SignedInfo\\CanonicalizationMethod");
		FCanonicalizationMethod = T.getAttribStrings("Algorithm");
		// The prefix list is taken only from an InclusiveNamespaces child of
		// CanonicalizationMethod; without one it stays empty.
		T = SBXMLUtils.findChildElement(T, "InclusiveNamespaces", ExcC14NNamespace, "ec");
		if (T != null)
			FInclusiveNamespacesPrefixList = T.getAttribStrings("PrefixList");
		T = SBXMLSec.findChildElementSig(Element, "SignatureMethod");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "SignedInfo\\SignatureMethod");
		FSignatureMethod.loadFromXML(T);
		// References are taken from direct children only, in document order, using the same
		// namespace-or-"ds"-prefix rule as the SignedInfo check.
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "Reference".equals(Node.getLocalName())
				&& (SBXMLSec.xmlDSigNamespace.equals(Node.getNamespaceURI()) || "ds".equals(Node.getPrefix())))
			{
				TElXMLReference Ref = new TElXMLReference();
				try
				{
					Ref.loadFromXML((TElXMLDOMElement) Node);
				}
				catch (RuntimeException e)
				{
					// The reference is in no list yet, so it is freed here before the error
					// propagates.
					Ref.Free();
					throw e;
				}
				// Only the first SignedProperties reference is held apart; a second one with that
				// Type goes into FReferences like any other.
				if (FSigPropRef == null && SignedPropertiesType.equals(Ref.getRefType()))
				{
					FSigPropRef = Ref;
					// Keeps the DigestValue element of this reference as it appears in the parsed
					// document.
					FSigPropRefDigestElement = SBXMLSec.findChildElementSig((TElXMLDOMElement) Node, "DigestValue");
				}
				else
					FReferences.add(Ref);
			}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "SignedInfo");
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		TElXMLDOMElement T = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "CanonicalizationMethod");
		T.setAttribStrings("Algorithm", FCanonicalizationMethod);
		if (FInclusiveNamespacesPrefixList != null && FInclusiveNamespacesPrefixList.length() > 0)
		{
			// The qualified name gives the created element the "ec" prefix.
			TElXMLDOMElement T2 = Document.createElementNS(ExcC14NNamespace, "ec:InclusiveNamespaces");
			T2.setAttribStrings("PrefixList", FInclusiveNamespacesPrefixList);
			T.appendChild(T2);
		}
		// CanonicalizationMethod is added first, then SignatureMethod, then the references, in
		// both the formatter and the direct path.
		if (Formatter == null)
			result.appendChild(T);
		else
			Formatter.appendElement(result, T);
		if (Formatter == null)
			result.appendChild(FSignatureMethod.saveToXML(Document));
		else
			Formatter.appendElement(result, FSignatureMethod, Document);
		for (int i = 0; i < FReferences.getCount(); i++)
			if (Formatter == null)
				result.appendChild(FReferences.getReference(i).saveToXML(Document));
			else
				Formatter.appendElement(result, FReferences.getReference(i), Document);
		// Reset first, so a SignedInfo without a SignedProperties reference does not keep an
		// element left over from an earlier load or save.
		FSigPropRefDigestElement = null;
		if (FSigPropRef != null)
		{
			// Written after all other references, so a loaded SignedInfo that had it first comes
			// back with it last.
			if (Formatter == null)
				result.appendChild(FSigPropRef.saveToXML(Document));
			else
				Formatter.appendElement(result, FSigPropRef, Document);
			// Looks up DigestValue under the element that the reference reports after its own
			// save.
			FSigPropRefDigestElement = SBXMLSec.findChildElementSig(FSigPropRef.getXMLElement(), "DigestValue");
		}
		return result;
	}

	/**
	 * The references are signed from this list, which stays the caller's.
	 */
	public void setReferences(TElXMLReferenceList Value)
	{
		// Guards against freeing the list that is about to be installed.
		if (FReferences == Value)
			return;
		if (FOwnReferences)
			FReferences.Free();
		// Passing null restores an owned empty list; any other list is used as given and is never
		// freed here. For example, setReferences(list) followed by clear() leaves list untouched
		// and gives FReferences a new empty list.
		FReferences = Value == null ? new TElXMLReferenceList() : Value;
		FOwnReferences = Value == null;
	}

	public TElXMLReferenceList getReferences()
	{
		return FReferences;
	}

	public TElXMLReference getSigPropRef()
	{
		return FSigPropRef;
	}

	/**
	 * The SignedProperties reference belongs to the SignedInfo, which frees the one it held.
	 */
	public void setSigPropRef(TElXMLReference Value)
	{
		// Setting the same reference again keeps it alive; setting a different one frees the old
		// one, so a replaced reference must not be used afterwards.
		if (FSigPropRef != null && FSigPropRef != Value)
			FSigPropRef.Free();
		FSigPropRef = Value;
		// The stored DigestValue element belonged to the old reference, so it is forgotten until
		// the next load or save.
		FSigPropRefDigestElement = null;
	}

	public TElXMLSignatureMethodType getSignatureMethod()
	{
		return FSignatureMethod;
	}

	public String getCanonicalizationMethod()
	{
		return FCanonicalizationMethod;
	}

	public void setCanonicalizationMethod(String Value)
	{
		FCanonicalizationMethod = Value;
	}

	public String getInclusiveNamespacesPrefixList()
	{
		return FInclusiveNamespacesPrefixList;
	}

	public void setInclusiveNamespacesPrefixList(String Value)
	{
		FInclusiveNamespacesPrefixList = Value;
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
