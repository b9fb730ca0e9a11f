/*
 * Models a KeyInfo-like element as an ordered list of items plus an Id and a key name. loadFromXML
 * rebuilds the list from child elements, choosing an item class for each child. saveToXML writes
 * the key name and then each item in list order. FOwnItems runs parallel to FItems and records
 * which items the KeyInfo frees: add marks them owned, setKeyData marks the caller's key data not
 * owned, and delete, clear and Destroy follow the flag.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A ds:KeyInfo element (or an element of the same content under another name, such as
 * xenc:RecipientKeyInfo): the key name and the list of items. Items read from XML, added with add
 * and generated key values belong to the KeyInfo; key data set with setKeyData stays the
 * caller's.
 */
public class TElXMLKeyInfo extends TElXMLCustomElement
{
	/**
	 * Name, namespace and prefix are what loadFromXML accepts; saveToXML writes the name and
	 * namespace but not the prefix.
	 */
	protected String FName = "KeyInfo";
	protected String FNamespaceURI = SBXMLSec.xmlDSigNamespace;
	protected String FPrefix = "ds";
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FKeyName = SBXMLDefs.EmptyXMLString;
	/**
	 * Every change keeps this list and FOwnItems the same length, index for index.
	 */
	protected ArrayList FItems = new ArrayList();
	/** The items the KeyInfo frees itself (parallel to FItems). */
	protected java.util.ArrayList<Boolean> FOwnItems = new java.util.ArrayList<Boolean>();
	/**
	 * Passed to the key value, X.509 and agreement items created on load or in setKeyData.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		// Deleting from the end keeps the remaining indices valid. Owned items are freed, while
		// the caller's are only removed.
		for (int i = FItems.getCount() - 1; i >= 0; i--)
			delete(i);
		FID = SBXMLDefs.EmptyXMLString;
		FKeyName = SBXMLDefs.EmptyXMLString;
	}

	public final int getCount()
	{
		return FItems.getCount();
	}

	public final TElXMLKeyInfoItem getItem(int Index)
	{
		if (Index < 0 || Index >= FItems.getCount())
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLKeyInfoItem) FItems.getItem(Index);
	}

	/**
	 * Adds Item, which the KeyInfo then frees; returns its index.
	 */
	public final int add(TElXMLKeyInfoItem Item)
	{
		// The flag is added before the item so both lists grow together.
		FOwnItems.add(true);
		return FItems.add(Item);
	}

	public final void delete(int Index)
	{
		TElXMLKeyInfoItem Item = getItem(Index);
		// The flag is read before removal because both lists shift down afterwards.
		boolean Own = FOwnItems.get(Index);
		FItems.removeAt(Index);
		FOwnItems.remove(Index);
		if (Own)
			Item.Free();
	}

	public final boolean isEmpty()
	{
		// An Id or a key name alone makes the KeyInfo non-empty.
		if ((FKeyName != null && FKeyName.length() > 0) || (FID != null && FID.length() > 0))
			return false;
		return FItems.getCount() == 0;
	}

	/**
	 * Makes KeyData the key the KeyInfo writes, in place of key data set before; KeyData stays the
	 * caller's. X.509 data asked to include the key value gets a KeyValue written before it.
	 */
	public final void setKeyData(TElXMLKeyInfoData KeyData)
	{
		// Removes any earlier key data items from the end, freeing only the owned ones. Passing
		// null just removes them.
		for (int i = FItems.getCount() - 1; i >= 0; i--)
			if (FItems.getItem(i) instanceof TElXMLKeyInfoData)
				delete(i);
		if (KeyData == null)
			return;
		KeyData.update();
		if (KeyData instanceof TElXMLKeyInfoX509Data)
		{
			TElXMLKeyInfoX509Data X509Data = (TElXMLKeyInfoX509Data) KeyData;
			// Forgets a key value generated by an earlier call before deciding whether to make a
			// new one.
			X509Data.FGeneratedKeyValue = null;
			TElX509Certificate Cert = X509Data.getCertificate();
			// Without its own certificate, the X.509 data falls back to the first certificate in
			// its storage.
			if (Cert == null && X509Data.getCertStorage() != null && X509Data.getCertStorage().getCount() > 0)
				Cert = X509Data.getCertStorage().getCertificate(0);
			// A key value is generated only for an RSA key, and only when IncludeKeyValue is set.
			if (X509Data.getIncludeKeyValue() && Cert != null && Cert.getKeyMaterial() instanceof TElRSAKeyMaterial)
			{
				TElXMLKeyInfoRSAData KeyValue = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
				KeyValue.getRSAKeyMaterial().assign(Cert.getKeyMaterial());
				KeyValue.update();
				X509Data.FGeneratedKeyValue = KeyValue;
				// Added as owned before KeyData is appended, so the KeyValue comes before the
				// X509Data in the list and in the output.
				add(KeyValue);
			}
		}
		// Not owned, so delete and clear remove KeyData without freeing it.
		FOwnItems.add(false);
		FItems.add(KeyData);
	}

	/**
	 * Adds the certificates of the X.509 data items to Certs.
	 */
	public final void extractAllCertificates(TElCustomCertStorage Certs)
	{
		for (int i = 0; i < FItems.getCount(); i++)
			if (FItems.getItem(i) instanceof TElXMLKeyInfoX509Data)
			{
				TElXMLKeyInfoX509Data X509Data = (TElXMLKeyInfoX509Data) FItems.getItem(i);
				// indexOf keeps a certificate out of Certs if it is already there, including one
				// that is both set directly and held in the storage.
				if (X509Data.getCertificate() != null && Certs.indexOf(X509Data.getCertificate()) < 0)
					Certs.add(X509Data.getCertificate(), false);
				if (X509Data.getCertStorage() != null)
					for (int j = 0; j < X509Data.getCertStorage().getCount(); j++)
						if (Certs.indexOf(X509Data.getCertStorage().getCertificate(j)) < 0)
							Certs.add(X509Data.getCertStorage().getCertificate(j), false);
			}
	}

	/**
	 * Reads the key name and the items: RSA and GOST key values, X.509 data and retrieval and
	 * agreement methods are read into their items, any other child is kept as a node item.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The local name must equal FName, and either the namespace URI or the prefix must match.
		if (!FName.equals(Element.getLocalName())
			|| (!FNamespaceURI.equals(Element.getNamespaceURI()) && !FPrefix.equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			if (!(Node instanceof TElXMLDOMElement))
				continue;
			TElXMLDOMElement Child = (TElXMLDOMElement) Node;
			// A child counts as XML Signature by its namespace URI or, failing that, by the ds
			// prefix.
			boolean Sig = SBXMLSec.xmlDSigNamespace.equals(Child.getNamespaceURI()) || "ds".equals(Child.getPrefix());
			String Name = Child.getLocalName();
			TElXMLKeyInfoItem Item;
			if (Sig && Name.equals("KeyName"))
			{
				// KeyName is stored as text, not as an item; if there are several, the last one
				// read wins.
				FKeyName = SBXMLUtils.getTextFromXMLElement(Child);
				continue;
			}
			// A KeyValue is read as RSA or GOST by its child. A KeyValue holding neither falls
			// through to a plain node item.
			if (Sig && Name.equals("KeyValue") && SBXMLSec.findChildElementSig(Child, "RSAKeyValue") != null)
				Item = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
			else if (Sig && Name.equals("KeyValue")
				&& SBXMLUtils.findChildElement(Child, "GOSTKeyValue", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec") != null)
				Item = new TElXMLKeyInfoGOST2001Data(true, FCryptoProviderManager, null);
			else if (Sig && Name.equals("X509Data"))
				Item = new TElXMLKeyInfoX509Data(true, FCryptoProviderManager, null);
			else if (Sig && Name.equals("RetrievalMethod"))
				Item = new TElXMLKeyInfoRetrievalMethod();
			else if ((SBXMLSec.xmlEncNamespace.equals(Child.getNamespaceURI()) || "xenc".equals(Child.getPrefix()))
				&& Name.equals("AgreementMethod"))
			{
				Item = new TElXMLKeyInfoAgreementMethod();
				((TElXMLKeyInfoAgreementMethod) Item).setCryptoProviderManager(FCryptoProviderManager);
			}
			else
				Item = new TElXMLKeyInfoNode();
			// The item is added before loading, so if loading throws it is already owned and a
			// later clear frees it.
			add(Item);
			Item.loadFromXML(Child);
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		// Only the namespace and local name are used; FPrefix is not applied here.
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (FKeyName != null && FKeyName.length() > 0)
		{
			TElXMLDOMElement T = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "KeyName");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FKeyName, T);
				result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(result, T, FKeyName, (short) 0);
		}
		for (int i = 0; i < FItems.getCount(); i++)
		{
			TElXMLKeyInfoItem Item = (TElXMLKeyInfoItem) FItems.getItem(i);
			// The KeyInfo element is pushed while the item builds its element. The finally block
			// pops it even when saving throws, which keeps the formatter stack balanced.
			if (Formatter != null)
				Formatter.push(result);
			TElXMLDOMNode Node;
			try
			{
				Node = Item.saveToXML(Document, Formatter);
			}
			finally
			{
				if (Formatter != null)
					Formatter.pop();
			}
			// Items that produce no node are skipped.
			if (Node == null)
				continue;
			// Only element nodes go through the formatter; other nodes are appended directly.
			if (Formatter != null && Node instanceof TElXMLDOMElement)
				Formatter.appendElement(result, (TElXMLDOMElement) Node);
			else
				result.appendChild(Node);
		}
		return result;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

	public String getKeyName()
	{
		return FKeyName;
	}

	public void setKeyName(String Value)
	{
		FKeyName = Value;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		return FCryptoProviderManager;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}
}
