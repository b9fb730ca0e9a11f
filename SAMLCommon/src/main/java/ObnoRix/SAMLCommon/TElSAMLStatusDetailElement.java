/*
 * Holds the children of a SAML StatusDetail as an ordered list of generic TElSAMLElement wrappers.
 * The list owns its items: cleanup frees each one and empties the list, and clear, assign and
 * Destroy call it. loadFromXML wraps every element child in document order. saveToXML serializes
 * the items back in list order under a new protocol-namespace StatusDetail.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLStatusDetailElement extends TElSAMLElement 
{
	protected ArrayList FList;

    private void cleanup()
	{
		TElSAMLElement Elem;
        int iterator;
        // Each item is freed before the list is emptied, so no entry refers to a freed object
        // afterwards.
        for(iterator=0;iterator<FList.getCount();iterator++)
	    {
		    Elem = (TElSAMLElement)FList.getItem(iterator);
            Object[] elemHolder = new Object[1];
            elemHolder[0] = Elem;
            SBUtils.freeAndNil(elemHolder);
            Elem = (TElSAMLElement)elemHolder[0];
	    }

	    FList.clear();		
	}

    /**
     * An out-of-range index returns null instead of throwing. For example, with a count of 3,
     * Index 3 or -1 gives null.
     */
    protected final TElSAMLElement getElement(int Index)
	{
		TElSAMLElement result = null;
		if ((Index < 0) || (FList.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLElement)FList.getItem(Index);

        return result;
	}

    public final int getElementCount()
	{
		int result;
        result = FList.getCount();
		return result;
	}

    public void Destroy()
	{
		cleanup();
        Object[] listHolder = new Object[1];
        listHolder[0] = FList;
        SBUtils.freeAndNil(listHolder);
        FList = (ArrayList)listHolder[0];
		super.Destroy();
	}

    public void assign(TElSAMLElement Other)
	{
		TElSAMLStatusDetailElement typedOther;
		TElSAMLElement Item;
        int iterator;
		if (!(Other instanceof TElSAMLStatusDetailElement))
			throw new EElSAMLError("Invalid type cast");

		super.assign(Other);
		cleanup();

		typedOther = (TElSAMLStatusDetailElement) Other;
		// Each source item is copied into a new wrapper, so the two lists never share item
		// objects.
		for(iterator=0;iterator<typedOther.FList.getCount();iterator++)
			{
				Item = new TElSAMLElement();
				Item.assign((TElSAMLElement)typedOther.FList.getItem(iterator));
				FList.add(Item);
			}
	}

	public void clear()
	{
		cleanup();
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		TElSAMLElement Elem;

		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "StatusDetail") == 0)
			{
				// Earlier items are freed before new ones are loaded, so loading twice does not
				// append to the old list.
				clear();

				FXMLElement = Element;
				Node = Element.getFirstChild();
				while(Node != null)
				{
					// Only element nodes are wrapped. Text, whitespace and other node kinds
					// between children are skipped.
					if (Node instanceof TElXMLDOMElement)
					{
						Elem = new TElSAMLElement();
						Elem.loadFromXML((TElXMLDOMElement)Node);
						FList.add(Elem);
					}
					Node = Node.getNextSibling();
				}
			}
			else throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else throw new EElSAMLError(725003, "No XML element available.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;

		TElXMLDOMElement Elem;
        int iterator;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "StatusDetail");
		for(iterator=0;iterator<FList.getCount();iterator++)
		{
			Elem = ((TElSAMLElement)FList.getItem(iterator)).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}

		return result;
	}

    /**
     * Returns the position given by FList.add. From then on, the element is freed by this object's
     * cleanup.
     */
    public final int addElement(TElSAMLElement Elem)
	{
		int result;
        result = FList.add(Elem);
		return result;
	}

   	/**
   	 * An out-of-range index is ignored. The removed object is taken off the list but is not freed
   	 * here.
   	 */
   	public final void removeElement(int Index)
	{
		if ((Index >= 0) && (FList.getCount() > Index))
			FList.removeAt(Index);
	}

   public final TElSAMLElement getElements(int Index)
	{
		TElSAMLElement result;
		result = getElement(Index);
        return result;
	}

  	public TElSAMLStatusDetailElement()
	{
		super();

		// Every other method relies on the list existing from construction until Destroy.
		FList = new ArrayList();
	}
}
