/*
 * Models a SAML 2.0 SubjectConfirmationData element. loadFromXML reads the optional xsi:type,
 * NotBefore, NotOnOrAfter, Recipient, InResponseTo and Address attributes into fields, and keeps
 * attributes from other namespaces and child elements in two lists. saveToXML rebuilds an element
 * from those fields and lists. The fields and lists can also be edited through the accessors and
 * the add/remove methods. loadFromXML calls clear first, so a second load discards what the first
 * one read. clear and Destroy share cleanup, and Destroy also frees the two lists.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLSubjectConfirmationDataElement extends TElSAMLElement 
{
	/**
	 * Holds the xsi:type value; when it is empty, saveToXML omits the attribute, and its exact
	 * text decides which children loadFromXML keeps.
	 */
	protected String FType;
	/**
	 * Holds TElXMLCustomElement wrappers; loadFromXML fills it with TElSAMLElement objects that
	 * point at nodes of the source document rather than copies.
	 */
	protected ArrayList FArbitraryElements;
	/**
	 * Holds TElXMLDOMAttr nodes; loadFromXML stores clones of source attributes, and saveToXML
	 * attaches these stored nodes themselves to the output element.
	 */
	protected ArrayList FArbitraryAttributes;
	protected Date FNotBefore;
	protected Date FNotOnOrAfter;
	protected String FRecipient;
	protected String FInResponseTo;
	protected String FAddress;
	
	/**
	 * Shared by clear and Destroy: hands both lists to freeList, drops the two dates, and passes
	 * each string field through releaseString, writing back whatever that call leaves in the
	 * one-element array.
	 */
	private void cleanup() 
	{
		SBXMLSAMLCore.freeList(FArbitraryElements);
		SBXMLSAMLCore.freeList(FArbitraryAttributes);
		FNotBefore = null;
		FNotOnOrAfter = null;
		String[] typeRef = new String[1];
String[] typeInit = new String[1];
if (true) {
  system.fpc_initialize_array_unicodestring(typeInit, 0);
}
typeRef = typeInit;
typeRef[0] = FType;
SBUtils.releaseString(typeRef);
FType = typeRef[0];
		String[] recipientRef = new String[1];
String[] recipientInit = new String[1];
if (true) {
  system.fpc_initialize_array_unicodestring(recipientInit, 0);
}
recipientRef = recipientInit;
recipientRef[0] = FRecipient;
SBUtils.releaseString(recipientRef);
FRecipient = recipientRef[0];
		String[] inResponseToRef = new String[1];
String[] inResponseToInit = new String[1];
if (true) {
  system.fpc_initialize_array_unicodestring(inResponseToInit, 0);
}
inResponseToRef = inResponseToInit;
inResponseToRef[0] = FInResponseTo;
SBUtils.releaseString(inResponseToRef);
FInResponseTo = inResponseToRef[0];
		String[] addressRef = new String[1];
String[] addressInit = new String[1];
if (true) {
  system.fpc_initialize_array_unicodestring(addressInit, 0);
}
addressRef = addressInit;
addressRef[0] = FAddress;
SBUtils.releaseString(addressRef);
FAddress = addressRef[0];
	}
	/**
	 * Returns null rather than throwing when Index is negative or not below the count, e.g. Index
	 * 2 when the list holds two items.
	 */
	protected final TElXMLCustomElement getArbitraryElement(int Index)
	{
		TElXMLCustomElement result = null;
		if ((Index < 0) || (FArbitraryElements.getCount() <= Index)) 
		{
			result = null;
			return result;
		}
		else
		{
			result = (TElXMLCustomElement)FArbitraryElements.getItem(Index);
			return result;
		}
	}

   
	protected final TElXMLDOMAttr getArbitraryAttribute(int Index)
	{
		TElXMLDOMAttr result = null;
		if ((Index < 0) || (FArbitraryAttributes.getCount() <= Index)) 
		{
			result = null;
			return result;
		}
		else
		{
			result = (TElXMLDOMAttr)FArbitraryAttributes.getItem(Index);
			return result;
		}
	}


	public final int getArbitraryElementCount() 
	{
		int result =0;
		result = FArbitraryElements.getCount();
		return result;
	}

	
	public final int getArbitraryAttributeCount() 
	{
		int result =0;
		result = FArbitraryAttributes.getCount();
		return result;
	}

	/**
	 * String fields start empty, so saveToXML on a fresh object skips the Type, Recipient,
	 * InResponseTo and Address attributes.
	 */
	public TElSAMLSubjectConfirmationDataElement() 
	{
		super();
		FArbitraryElements = new ArrayList();
		FArbitraryAttributes = new ArrayList();
		FType = SBStrUtils.EmptyString;
		FRecipient = SBStrUtils.EmptyString;
		FInResponseTo = SBStrUtils.EmptyString;
		FAddress = SBStrUtils.EmptyString;
	}

	/**
	 * Runs cleanup first, then frees the list objects themselves and stores back what freeAndNil
	 * leaves in the reference, before the base class tears down its own state.
	 */
	@Override
	public void Destroy() 
	{
		cleanup();
		Object[] elementsRef = new Object[1];
elementsRef[0] = FArbitraryElements;
SBUtils.freeAndNil(elementsRef);
FArbitraryElements = (elementsRef[0] instanceof ArrayList)?(ArrayList) elementsRef[0]:null;
		Object[] attributesRef = new Object[1];
attributesRef[0] = FArbitraryAttributes;
SBUtils.freeAndNil(attributesRef);
FArbitraryAttributes = (attributesRef[0] instanceof ArrayList)?(ArrayList) attributesRef[0]:null;
		super.Destroy();
	}


	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}
	
@Override
	public void loadFromXML(TElXMLDOMElement Element) 
	{
		TElXMLCustomElement Elem = null;
		TElXMLDOMNode Node = null;
		int i;
		// Throws EElSAMLError when Element is null or its local name is not
		// SubjectConfirmationData; the namespace of Element itself is not checked.
		if (Element != null) 
		{
			if (system.fpc_unicodestr_compare_equal((Element).getLocalName(), "SubjectConfirmationData") == 0) 
			{
				// Discards fields and list entries from any earlier load before new values are
				// read.
				clear();
				FXMLElement = Element;
				Node = (Element).getAttributes().getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "type");
				if (Node != null) 
				{
					FType = ((TElXMLDOMAttr) Node).getValue();					
				}
				// The fixed attributes are looked up by plain name, so only unqualified NotBefore,
				// NotOnOrAfter, Recipient, InResponseTo and Address attributes are read.
				Node = (Element).getAttributes().getNamedItem("NotBefore");
				if (Node != null) 
				{
					FNotBefore = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Node).getValue());					
				}
				Node = (Element).getAttributes().getNamedItem("NotOnOrAfter");
				if (Node != null) 
				{
					FNotOnOrAfter = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Node).getValue());					
				}
				Node = (Element).getAttributes().getNamedItem("Recipient");
				if (Node != null) 
				{
					FRecipient = ((TElXMLDOMAttr) Node).getValue();					
				}
				Node = (Element).getAttributes().getNamedItem("InResponseTo");
				if (Node != null) 
				{
					FInResponseTo = ((TElXMLDOMAttr) Node).getValue();					
				}
				Node = (Element).getAttributes().getNamedItem("Address");
				if (Node != null) 
				{
					FAddress = ((TElXMLDOMAttr) Node).getValue();					
				}
				// Attributes from any namespace other than the SAML assertion one are kept as arbitrary attributes
				for (i = 0; i <= ((Element).getAttributes().getCount() - 1); i++)
				{
					// An attribute with a null or empty namespace URI, such as Recipient, is
					// skipped; xsi:type has a namespace, so it lands in this list as well as in
					// FType.
					if ((( ((Element).getAttributes().getItem(i).getNamespaceURI() == null) ? 0 : ((Element).getAttributes().getItem(i).getNamespaceURI().length()) ) > 0) && (system.fpc_unicodestr_compare_equal((Element).getAttributes().getItem(i).getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") != 0)) 
					{
						// Cloned so the stored node is separate from the attribute still attached
						// to the source element.
						Node = ((Element).getAttributes().getItem(i)).cloneNode(true);
						FArbitraryAttributes.add(Node);
					}
				}
				// For KeyInfoConfirmationDataType only ds:KeyInfo children are taken, otherwise every child element
				boolean CheckType = SBStrUtils.stringEquals(FType, "saml:KeyInfoConfirmationDataType");
				// The type test compares exact text, so it matches only with the saml prefix; with
				// any other prefix every child element is kept.
				Node = (Element).getFirstChild();
				while (Node != null)
				{
					// Evaluates as: element node and (CheckType false, or local name KeyInfo in
					// the xmldsig namespace). Text and comment nodes never pass. Example: with
					// CheckType true, a ds:KeyInfo child is kept and a ds:Signature child is
					// skipped.
					if (((Node) instanceof TElXMLDOMElement) && (CheckType && (system.fpc_unicodestr_compare_equal((Node).getLocalName(), "KeyInfo") == 0) && (system.fpc_unicodestr_compare_equal((Node).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || !CheckType)) 
					{
						// Wraps the live child node through setXMLElement; the child is not parsed
						// into typed fields here.
						Elem = new TElSAMLElement();
						Elem.setXMLElement(((Node) instanceof TElXMLDOMElement) ? (TElXMLDOMElement) (Node) : null);
						FArbitraryElements.add(Elem);
					}
					Node = (Node).getNextSibling();
				}
			}
			else
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
	}


	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int i;
		// Writes fixed attributes first, and only those with a non-empty string or date, then the
		// arbitrary attributes, then each arbitrary element rendered by its own saveToXML, in list
		// order.
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmationData");
		if (system.fpc_unicodestr_compare_equal(FType, SBStrUtils.EmptyString) != 0) 
		{
			(result).setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type", FType);
		}
		if (!SBUtils.isEmptyDateTime(FNotBefore)) 
		{
			(result).setAttribute("NotBefore", SBXMLSAMLCore.dateTimeToString(FNotBefore));
		}
		if (!SBUtils.isEmptyDateTime(FNotOnOrAfter)) 
		{
			(result).setAttribute("NotOnOrAfter", SBXMLSAMLCore.dateTimeToString(FNotOnOrAfter));
		}
		if (system.fpc_unicodestr_compare_equal(FRecipient, SBStrUtils.EmptyString) != 0) 
		{
			(result).setAttribute("Recipient", FRecipient);
		}
		if (system.fpc_unicodestr_compare_equal(FInResponseTo, SBStrUtils.EmptyString) != 0) 
		{
			(result).setAttribute("InResponseTo", FInResponseTo);
		}
		if (system.fpc_unicodestr_compare_equal(FAddress, SBStrUtils.EmptyString) != 0) 
		{
			(result).setAttribute("Address", FAddress);
		}
		// Runs after the fixed attributes, so after a load round trip xsi:type is set twice: once
		// from FType and once from the stored clone.
		for (i = 0; i <= (FArbitraryAttributes.getCount() - 1); i++)
		{
			(result).setAttributeNode((TElXMLDOMAttr) FArbitraryAttributes.getItem(i));
		}
		for (i = 0; i <= (FArbitraryElements.getCount() - 1); i++)
		{
			Elem = ((TElXMLCustomElement) FArbitraryElements.getItem(i)).saveToXML(Document, Formatter);
			(result).appendChild(Elem);
		}
		return result;
	}

	
	/**
	 * Returns the index the list reports for the new item; Elem is stored as given and is later
	 * passed to freeList by cleanup.
	 */
	public final int addArbitraryElement(TElXMLCustomElement Elem) 
	{
		int result =0;
		result = FArbitraryElements.add(Elem);
		return result;
	}

	
	public final int addArbitraryAttribute(TElXMLDOMAttr Attr) 
	{
		int result =0;
		result = FArbitraryAttributes.add(Attr);
		return result;
	}

	
	/**
	 * Out-of-range indices are ignored without an error, so a stale index does nothing.
	 */
	public final void removeArbitraryElement(int Index) 
	{
		if ((Index < 0) || (FArbitraryElements.getCount() <= Index)) 
		{
			return;
		}
		FArbitraryElements.removeAt(Index);
	}

	public final void removeArbitraryAttribute(int Index) 
	{
		if ((Index < 0) || (FArbitraryAttributes.getCount() <= Index)) 
		{
			return;
		}
		FArbitraryAttributes.removeAt(Index);
	}

	
	public String getAType() 
	{
		String result = "";
		result = FType;
		return result;
	}

	public void setAType(String value) 
	{
		FType = value;
	}

	
	public Date getNotBefore() 
	{
		Date result = null;
		result = FNotBefore;
		return result;
	}

	public void setNotBefore(Date value) 
	{
		FNotBefore = value;
	}

	
	public Date getNotOnOrAfter() 
	{
		Date result = null;
		result = FNotOnOrAfter;
		return result;
	}

	public void setNotOnOrAfter(Date value) 
	{
		FNotOnOrAfter = value;
	}

	
	public String getRecipient() 
	{
		String result = "";
		result = FRecipient;
		return result;
	}

	public void setRecipient(String value) 
	{
		FRecipient = value;
	}

	
	public String getInResponseTo() 
	{
		String result = "";
		result = FInResponseTo;
		return result;
	}

	public void setInResponseTo(String value) 
	{
		FInResponseTo = value;
	}

	
	public String getAddress() 
	{
		String result = "";
		result = FAddress;
		return result;
	}

	public void setAddress(String value) 
	{
		FAddress = value;
	}


	/**
	 * Public indexed access with the same null-on-out-of-range rule as getArbitraryElement.
	 */
	public final TElXMLCustomElement getArbitraryElements(int Index) 
	{
		TElXMLCustomElement result = null;
		result = getArbitraryElement(Index);
		return result;
	}

	public final TElXMLDOMAttr getArbitraryAttributes(int Index) 
	{
		TElXMLDOMAttr result = null;
		result = getArbitraryAttribute(Index);
		return result;
	}
}
