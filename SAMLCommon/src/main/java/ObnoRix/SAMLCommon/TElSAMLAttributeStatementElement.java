/*
 * Models a SAML 2.0 AttributeStatement holding an ordered mix of plain and encrypted attributes
 * under their shared TElSAMLAttributeType. loadFromXML walks the element's direct children and
 * builds the matching object for each. saveToXML rebuilds the statement by asking each stored item
 * to serialise itself. cleanup frees every item and empties the list, and both clear and Destroy
 * run it.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLAttributeStatementElement extends TElSAMLStatementAbstractType
{
	protected ArrayList FAttributes;
	
	/**
	 * Each entry is freed through a local variable, which only nils that local, so the list is
	 * cleared afterwards to drop the freed references.
	 */
	private void cleanup()
	{
		TElSAMLAttributeType Attr = null;
		int I = 0;
		for (I = 0;I <= FAttributes.getCount() - 1; I ++)
		{
			Attr = (TElSAMLAttributeType)(FAttributes.getItem(I));
			{
				Object[] stempVar1 = new Object[] {Attr};
				SBUtils.freeAndNil(stempVar1);
				Attr = (TElSAMLAttributeType)(stempVar1[0]);
			}
		}
		((java.util.ArrayList)FAttributes).clear();
	}
	
	protected final TElSAMLAttributeType getAttribute(int Index)
	{
		TElSAMLAttributeType result = null;
		if ((Index < 0) || (FAttributes.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLAttributeType)(FAttributes.getItem(Index));
		return result;
	}
	
	public final int getAttributeCount()
	{
		int result = 0;
		result = FAttributes.getCount();
		return result;
	}
	
	public void Destroy()
	{
		cleanup();
		{
			Object[] stempVar1 = new Object[] {FAttributes};
			SBUtils.freeAndNil(stempVar1);
			FAttributes = (ArrayList)(stempVar1[0]);
		}
		super.Destroy();
	}
	
	public void clear()
	{
		cleanup();
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElSAMLAttributeType Attr = null;
		if (Element != null)
		{
			// Only the local name is checked here, not the namespace.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AttributeStatement") == 0)
			{
				clear();
				FXMLElement = Element;
				Node = Element.getFirstChild();
				// Walking the sibling chain keeps plain and encrypted attributes in their document
				// order relative to each other.
				for (;Node !=null; Node = Node.getNextSibling())
				{
					// Text, comments and elements from other namespaces are skipped. An
					// assertion-namespace child other than Attribute or EncryptedAttribute stops
					// the load with an error, and the attributes read before it stay in the list.
					if ((Node instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0)
					{
						if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Attribute") == 0)
							Attr = new TElSAMLAttributeElement();
						else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "EncryptedAttribute") == 0)
							Attr = new TElSAMLEncryptedAttributeElement();
						else
							throw new EElSAMLError(725009, "Invalid XML element.");
						Attr.loadFromXML((TElXMLDOMElement)Node);
						FAttributes.add(Attr);
					}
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
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AttributeStatement");
		for (I = 0;I <= (FAttributes.getCount() - 1); I ++)
		{
			// Each item writes itself through its own saveToXML, so plain and encrypted attributes
			// are each emitted by their own class.
			Elem = ((TElSAMLAttributeType)FAttributes.getItem(I)).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}
		return result;
	}
	
	/**
	 * Accepts any attribute type, stores it as given and returns the list's add result.
	 */
	public final int addAttribute(TElSAMLAttributeType Attr)
	{
		int result = 0;
		result = FAttributes.add(Attr);
		return result;
	}
	
	/**
	 * Ignores out-of-range indexes; unlike cleanup, removal does not free the entry.
	 */
	public final void removeAttribute(int Index)
	{
		if ((Index >= 0) && (FAttributes.getCount() > Index))
		{
			FAttributes.removeAt(Index);
		}
	}
	
	public final TElSAMLAttributeType getAttributes(int index)
	{
		TElSAMLAttributeType result = null;
		result = getAttribute(index);
		return result;
	}
	
	public TElSAMLAttributeStatementElement()
	{
		super();
		FAttributes = new ArrayList();
	}
}
