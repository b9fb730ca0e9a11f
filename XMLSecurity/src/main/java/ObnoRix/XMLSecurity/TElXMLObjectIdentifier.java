/*
 * Converts a XAdES ObjectIdentifierType element, whose name is given at construction, between the
 * DOM and plain fields. Loading clears the fields, checks the element, and reads Identifier with
 * its Qualifier attribute, then Description, then the text of each DocumentationReference. Saving
 * creates a fresh element in the target document and always writes Identifier. Description and
 * DocumentationReferences are added only when they hold something. The created element becomes the
 * current XML element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES ObjectIdentifierType element (ObjectIdentifier, SigPolicyId...): the identifier (with
 * its Qualifier, OIDAsURI or OIDAsURN), a description and documentation references.
 */
public class TElXMLObjectIdentifier extends TElXMLAdESElement
{
	protected String FIdentifier = SBXMLDefs.EmptyXMLString;
	protected String FQualifier = SBXMLDefs.EmptyXMLString;
	protected String FDescription = SBXMLDefs.EmptyXMLString;
	protected TElStringList FDocumentationReferences = new TElStringList();

	public TElXMLObjectIdentifier(short AVersion)
	{
		this(AVersion, "ObjectIdentifier");
	}

	public TElXMLObjectIdentifier(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FIdentifier = SBXMLDefs.EmptyXMLString;
		FQualifier = SBXMLDefs.EmptyXMLString;
		FDescription = SBXMLDefs.EmptyXMLString;
		FDocumentationReferences.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// The qualifier is not consulted, so an identifier holding only a Qualifier counts as
		// empty.
		return FIdentifier.length() == 0 && FDescription.length() == 0 && FDocumentationReferences.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "Identifier", FNamespaceURI);
		if (T != null)
		{
			// Identifier and each documentation reference are trimmed, while Description is kept
			// exactly as read.
			FIdentifier = SBXMLUtils.getTextFromXMLElement(T).trim();
			FQualifier = T.getAttribStrings("Qualifier");
		}
		FDescription = TElXMLAdESText.read(Element, FNamespaceURI, "Description");
		T = SBXMLSec.findChildElementXAdES(Element, "DocumentationReferences", FNamespaceURI);
		// Only element children named DocumentationReference are taken, in any namespace and in
		// document order; all other nodes are skipped.
		if (T != null)
			for (TElXMLDOMNode Node = T.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "DocumentationReference".equals(Node.getLocalName()))
					FDocumentationReferences.add(SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement) Node).trim());
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		TElXMLDOMElement T = Document.createElementNS(FNamespaceURI, "Identifier");
		// The Qualifier attribute is written only when it is non-empty.
		if (FQualifier.length() > 0)
			T.setAttribStrings("Qualifier", FQualifier);
		// Identifier is written even when it is empty, either as a text child or through the
		// formatter.
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FIdentifier, T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, FIdentifier, (short) 0);
		if (FDescription.length() > 0)
			TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "Description", FDescription);
		if (FDocumentationReferences.getCount() > 0)
		{
			T = Document.createElementNS(FNamespaceURI, "DocumentationReferences");
			// While the references are added to T, the formatter's stack holds result; it is
			// popped before T itself is appended to result.
			if (Formatter != null)
				Formatter.push(result);
			for (int i = 0; i < FDocumentationReferences.getCount(); i++)
				TElXMLAdESText.append(Document, Formatter, T, FNamespaceURI, "DocumentationReference", FDocumentationReferences.getString(i));
			if (Formatter == null)
				result.appendChild(T);
			else
			{
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		return result;
	}
}
