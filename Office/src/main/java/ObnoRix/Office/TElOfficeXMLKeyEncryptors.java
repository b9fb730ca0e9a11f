/*
 * Keeps an ordered, owning list of key encryptors and maps it to a keyEncryptors element. Entries
 * are freed when deleted, cleared or when the collection is destroyed. loadFromXML clears the
 * list, then creates a TElOfficeXMLPasswordKeyEncryptor for each keyEncryptor child element, so
 * list order follows document order. saveToXML writes the entries back in index order as children
 * of a new keyEncryptors element.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLKeyEncryptors extends TElXMLCustomElement
{
	/**
	 * The list owns its items: delete, clear and Destroy each call Free on the entries they
	 * remove.
	 */
	protected ArrayList
		 FKeyEncryptors;
	
	//
	// Returns the number of key encryptors in the collection.
	//
	public final int getCount()
	{
		int result = 0;
		result = FKeyEncryptors.getCount();
		return result;
	}
	
	//
	// Returns Key Encryptor from the collection by the given index.
	//
	public final TElOfficeXMLKeyEncryptor getKeyEncryptor(int Index)
	{
		TElOfficeXMLKeyEncryptor result = null;
		// The valid range is 0 to count-1. With two entries, index 2 or -1 throws.
		if((Index < 0) || (getCount() <= Index))
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS,"Index out of bounds (%d)",new Object[]{new Integer(Index)});
		result = (TElOfficeXMLKeyEncryptor)FKeyEncryptors.getItem(Index);
		return result;
	}
	
	public TElOfficeXMLKeyEncryptors()
	{
		super();
		FKeyEncryptors = new ArrayList();
	}
	
	public void Destroy()
	{
		clear();
		Object[] listRef = new Object[1];
		listRef[0] = FKeyEncryptors;
		SBUtils.freeAndNil(listRef);
		FKeyEncryptors = (ArrayList)listRef[0];
		super.Destroy();
	}
	
	public final int add(TElOfficeXMLKeyEncryptor AKeyEncryptor)
	{
		int result = 0;
		// A null argument is not stored and yields -1. Otherwise the result is the new entry's
		// index in the list.
		if(AKeyEncryptor == null)
			result = -1;
		else
			result = FKeyEncryptors.add(AKeyEncryptor);
		return result;
	}
	
	public final void insert(int Index, TElOfficeXMLKeyEncryptor AKeyEncryptor)
	{
		// Unlike add and delete, insert passes the index and item straight to the list.
		FKeyEncryptors.insert(Index,AKeyEncryptor);
	}
	
	public final void delete(int Index)
	{
		if((Index < 0) || (getCount() <= Index))
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS,"Index out of bounds (%d)",new Object[]{new Integer(Index)});
		((TElOfficeXMLKeyEncryptor)FKeyEncryptors.getItem(Index)).Free();
		// The entry is freed before its slot is removed.
		FKeyEncryptors.removeAt(Index);
	}
	
	public void clear()
	{
		int lastIndex;
		super.clear();
		// Each entry is freed and its slot set to null before the list itself is emptied.
		lastIndex = FKeyEncryptors.getCount() - 1;
		for(int i = 0; i <= lastIndex; i++)
		{
			((TElOfficeXMLKeyEncryptor)FKeyEncryptors.getItem(i)).Free();
			FKeyEncryptors.setItem(i,null);
		}
		FKeyEncryptors.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode node = null;
		TElOfficeXMLKeyEncryptor keyEncryptor = null;
		// Existing entries are freed before loading, so a load replaces the collection rather than
		// appending to it.
		clear();
		if(Element != null)
		{
			if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(),"keyEncryptors") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(),"http://schemas.microsoft.com/office/2006/encryption") != 0))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT,"Invalid XML element");
			super.FXMLElement = Element;
			node = ((TElXMLDOMNode)Element).getFirstChild();
			// Only direct children are walked. Text, comments and elements with other local names
			// are skipped.
			while(node != null)
			{
				// node type 1 is an element node
				if((node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(node.getLocalName(),"keyEncryptor") == 0))
				{
					// Every keyEncryptor child is loaded as a password key encryptor, whatever its
					// attributes say.
					keyEncryptor = new TElOfficeXMLPasswordKeyEncryptor();
					try
					{
						((TElXMLCustomElement)keyEncryptor).loadFromXML((TElXMLDOMElement)node);
						FKeyEncryptors.add(keyEncryptor);
					}
					catch(Throwable ee)
					{
						// If loading fails, only the new encryptor is freed before the exception
						// is rethrown. Entries added from earlier siblings stay in the list.
						Object[] encryptorRef = new Object[1];
						encryptorRef[0] = keyEncryptor;
						SBUtils.freeAndNil(encryptorRef);
						keyEncryptor = (TElOfficeXMLKeyEncryptor)encryptorRef[0];
						throw ee;
					}
				}
				node = node.getNextSibling();
			}
			return;
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER,"No XML element available");
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement encryptorElement = null;
		int lastIndex;
		if(Document != null)
		{
			result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption","keyEncryptors");
			super.FXMLElement = result;
			lastIndex = getCount() - 1;
			for(int i = 0; i <= lastIndex; i++)
			{
				// Without a formatter, each child element is built and appended here. With one,
				// the formatter performs the append.
				if(Formatter == null)
				{
					encryptorElement = ((TElXMLCustomElement)getKeyEncryptor(i)).saveToXML(Document);
					((TElXMLDOMNode)result).appendChild(encryptorElement);
				}
				else
					Formatter.appendElement(result,(TElXMLCustomElement)getKeyEncryptor(i),Document);
			}
		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER,"No XML document available");
		return result;
	}
	
}
