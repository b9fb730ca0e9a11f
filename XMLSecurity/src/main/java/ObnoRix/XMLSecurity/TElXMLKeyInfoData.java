package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * Base of the KeyInfo items that carry a key (symmetric key, HMAC key, RSA and GOST key values,
 * X.509 and PGP data). With OwnResources set the item frees the key objects it was given.
 */
public class TElXMLKeyInfoData extends TElXMLKeyInfoItem
{
	protected boolean FOwnResources;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected TElCustomCryptoProvider FCryptoProvider;

	public TElXMLKeyInfoData()
	{
	}

	public TElXMLKeyInfoData(boolean AOwnResources)
	{
		FOwnResources = AOwnResources;
	}

	public TElXMLKeyInfoData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		FOwnResources = AOwnResources;
		FCryptoProviderManager = Manager;
		FCryptoProvider = Prov;
	}

	/**
	 * Brings the values the item writes in line with its key (the subclasses that keep such values
	 * do this); TElXMLKeyInfo calls it when the item is set as the key data.
	 */
	public void update()
	{
	}

	/**
	 * A key that is not written into KeyInfo (a symmetric or HMAC key) reads nothing.
	 */
	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
	}

	/**
	 * A key that is not written into KeyInfo writes nothing (null).
	 */
	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		return null;
	}

	public boolean getOwnResources()
	{
		return FOwnResources;
	}
}
