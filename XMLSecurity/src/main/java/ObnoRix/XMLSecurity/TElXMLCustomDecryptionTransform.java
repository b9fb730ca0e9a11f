/*
 * Base transform that selects EncryptedData elements to decrypt and keeps the list of dcrpt:Except
 * entries that exempt some of them by URI. loadFromXML replaces the excepts with the Except
 * children of the transform element. saveToXML writes them after what the base class writes.
 * collect walks a subtree, gathering XML Encryption EncryptedData elements except those named by
 * an Except. The key data is only referenced here; subclasses use it to decrypt.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

/**
 * Base of the decryption transforms (Decryption Transform for XML Signature): they decrypt the
 * EncryptedData elements of their input, but those that a dcrpt:Except names, with the key data
 * set (or that an OnKeyData handler gives).
 */
public abstract class TElXMLCustomDecryptionTransform extends TElXMLTransform
{
	/**
	 * Namespace of the decryption-transform elements; Except children are matched and written
	 * under it.
	 */
	public static final String DecryptNamespace = "http://www.w3.org/2002/07/decrypt#";

	protected TElXMLKeyInfoData FKeyData;
	protected TSBXMLDecryptKeyDataEvent FOnKeyData = new TSBXMLDecryptKeyDataEvent();
	/**
	 * Holds TElXMLDecryptionExcept objects that clearExcepts and Destroy free, so add takes over
	 * the one it is given.
	 */
	protected ArrayList FExcepts = new ArrayList();

	@Override
	public void Destroy()
	{
		clearExcepts();
		super.Destroy();
	}

	protected final void clearExcepts()
	{
		for (int i = 0; i < FExcepts.getCount(); i++)
			((TElXMLDecryptionExcept) FExcepts.getItem(i)).Free();
		FExcepts.clear();
	}

	public final int add(TElXMLDecryptionExcept Except)
	{
		return FExcepts.add(Except);
	}

	public final TElXMLDecryptionExcept getExcept(int Index)
	{
		if (Index < 0 || Index >= FExcepts.getCount())
			throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLDecryptionExcept) FExcepts.getItem(Index);
	}

	/**
	 * The EncryptedData elements at and below Node (not below one found), but those an Except
	 * names by "#id"; the caller frees the set.
	 */
	protected final TElXMLNodeSet getEncryptedDataElements(TElXMLDOMNode Node)
	{
		// The set is created here and returned to the caller, who must free it.
		TElXMLNodeSet result = new TElXMLNodeSet(false);
		collect(Node, result);
		return result;
	}

	protected final void collect(TElXMLDOMNode Node, TElXMLNodeSet Result)
	{
		// Only elements are searched, so text, comments and other node kinds end the walk at once.
		if (!(Node instanceof TElXMLDOMElement))
			return;
		// Matched by exact local name and the XML Encryption namespace URI, so a prefixed or
		// differently cased name in another namespace is ignored.
		if ("EncryptedData".equals(Node.getLocalName()) && SBXMLSec.xmlEncNamespace.equals(Node.getNamespaceURI()))
		{
			String Id = SBXMLUtils.getElementId((TElXMLDOMElement) Node);
			// An element without an id is never exempted; one with id ed1 is skipped when some
			// Except has URI #ed1.
			for (int i = 0; i < FExcepts.getCount(); i++)
				if (Id.length() > 0 && ("#" + Id).equals(getExcept(i).getURI()))
					return;
			Result.add(Node);
			// The children of a found EncryptedData are not searched, so EncryptedData nested
			// inside it is not added on its own.
			return;
		}
		for (TElXMLDOMNode Child = Node.getFirstChild(); Child != null; Child = Child.getNextSibling())
			collect(Child, Result);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Previous excepts are freed first, so reloading replaces them rather than adding to them.
		clearExcepts();
		super.loadFromXML(Element);
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "Except".equals(Node.getLocalName()) && DecryptNamespace.equals(Node.getNamespaceURI()))
			{
				TElXMLDecryptionExcept Except = new TElXMLDecryptionExcept();
				Except.setID(((TElXMLDOMElement) Node).getAttribStrings("Id"));
				Except.setURI(((TElXMLDOMElement) Node).getAttribStrings("URI"));
				add(Except);
			}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = super.saveToXML(Document, Formatter);
		for (int i = 0; i < FExcepts.getCount(); i++)
		{
			TElXMLDOMElement T = Document.createElementNS(DecryptNamespace, "dcrpt:Except");
			// The Id attribute is written only when non-empty, while URI is always written.
			if (getExcept(i).getID().length() > 0)
				T.setAttribStrings("Id", getExcept(i).getID());
			T.setAttribStrings("URI", getExcept(i).getURI());
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
		}
		return result;
	}

	public TElXMLKeyInfoData getKeyData()
	{
		return FKeyData;
	}

	/**
	 * The key data stays the caller's.
	 */
	public void setKeyData(TElXMLKeyInfoData Value)
	{
		FKeyData = Value;
	}
}
