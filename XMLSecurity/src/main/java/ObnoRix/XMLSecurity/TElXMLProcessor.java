package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

/**
 * Base of the XML signature and encryption processors: the cryptographic provider manager they
 * compute with.
 */
public class TElXMLProcessor extends TSBBaseObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElXMLProcessor()
	{
		this(null);
	}

	/**
	 * AOwner is the component that owns the processor; it plays no part here.
	 */
	public TElXMLProcessor(TObject AOwner)
	{
		super();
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
