/*
 * Models an AssertionIDRequest: the base request class reads and writes the shared request parts,
 * and this class adds the list of AssertionIDRef children. loadFromXML parses each such child into
 * an owned TElSAMLAssertionIDRefElement. saveToXML appends the references after the base content
 * and then calls doAfterSave. cleanup releases the references and runs from clear and Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElSAMLAssertionIDRequestElement extends TElSAMLRequestAbstractType
{
	/**
	 * Releases each held reference, visiting indexes 0 through count-1, then empties the list so
	 * it can be refilled.
	 */
	private final void cleanup()
	{
		TElSAMLAssertionIDRefElement Elem = null;
		int n = 0;
		n = FReferences.getCount() - 1;
		int forVar0 = 0;
		if (n >= forVar0)
		{
			forVar0--;
			do 
			{
				forVar0++;
				Elem = (TElSAMLAssertionIDRefElement) FReferences.getItem(forVar0);
				Object[] oa15 = new Object[1];
				oa15[0] = Elem;
				SBUtils.freeAndNil(oa15);
				Elem = (TElSAMLAssertionIDRefElement) oa15[0];
			} while (n > forVar0);
		}
		FReferences.clear();
	}

	/**
	 * Returns null for any index outside 0..count-1 rather than failing.
	 */
	protected final TElSAMLAssertionIDRefElement getReference(int Index)
	{
		TElSAMLAssertionIDRefElement result = null;
		if ((Index < 0) || (FReferences.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLAssertionIDRefElement) FReferences.getItem(Index);
		return result;
	}

	public final int getReferenceCount()
	{
		int result = 0;

		result = FReferences.getCount();
		return result;
	}

 
	protected ArrayList FReferences = new ArrayList();

	
	public TElSAMLAssertionIDRequestElement()
	{
		// Set in the constructor so the inherited load and save code works with the
		// AssertionIDRequest name.
		super.FElementName = "AssertionIDRequest";
	}

	public void Destroy()
	{
		cleanup();

		Object[] oa1 = new Object[1];
		oa1[0] = FReferences;
		SBUtils.freeAndNil(oa1);
		FReferences = (ArrayList) oa1[0];
		super.Destroy();
	}

	public void clear()
	{
		cleanup();
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElSAMLAssertionIDRefElement Elem = null;
		TElXMLNodeSet Nodes = null;
		TElXMLNamespaceMap NSMap = null;
		int n = 0;
		int forVar0 = 0;

		super.loadFromXML(Element);
		NSMap = new TElXMLNamespaceMap();
		try
		{
			// Binding the saml prefix to the assertion namespace makes the query match only
			// AssertionIDRef children in that namespace. The matches are appended after any
			// references already held.
			NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
			Nodes = Element.selectNodes("saml:AssertionIDRef", NSMap);
			if (Nodes != null)
			{
				n = Nodes.getCount() - 1;
				forVar0 = 0;
				if (n >= forVar0)
				{
					forVar0--;
					do 
					{
						forVar0++;
						Elem = new TElSAMLAssertionIDRefElement();
						Elem.loadFromXML((TElXMLDOMElement) Nodes.getNode(forVar0));
						FReferences.add(Elem);
					} while (n > forVar0);
				}
			}
		}
		finally
		{
			// Runs even when a child fails to load, so the node set and the namespace map are
			// released on every path.
			Object[] oa2 = new Object[1];
			oa2[0] = Nodes;
			SBUtils.freeAndNil(oa2);
			Nodes = (TElXMLNodeSet) oa2[0];
			Object[] oa3 = new Object[1];
			oa3[0] = NSMap;
			SBUtils.freeAndNil(oa3);
			NSMap = (TElXMLNamespaceMap) oa3[0];
		}
	}

	// Serializes the class into a XMLNode element.
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int n = 0;
		int forVar0 = 0;

		result = super.saveToXML(Document, Formatter);
		n = FReferences.getCount() - 1;
		forVar0 = 0;
		if (n >= forVar0)
		{
			forVar0--;
			do 
			{
				forVar0++;
				Elem = ((TElSAMLAssertionIDRefElement) FReferences.getItem(forVar0)).saveToXML(Document, Formatter);
				result.appendChild(Elem);
			} while (n > forVar0);
		}
		// Called only after all references are appended, so it receives the complete element.
		doAfterSave(Document, result);
		return result;
	}




	/**
	 * Appends an empty reference and returns its index; fill it in through getReferences.
	 */
	public final int addReference()
	{
		int result = FReferences.add(new TElSAMLAssertionIDRefElement());
		return result;
	}

	public final void removeReference(int Index)
	{

		if ((Index >= 0) && (FReferences.getCount() > Index))
			FReferences.removeAt(Index);
	}

	public final TElSAMLAssertionIDRefElement getReferences(int Index)
	{
		TElSAMLAssertionIDRefElement result = getReference(Index);
		return result;
	}
	
	
	
}
