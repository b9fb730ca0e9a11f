package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;

/**
 * The key of an HMAC signature method. It is never written into KeyInfo; the item owns and frees
 * its key material.
 */
public class TElXMLKeyInfoHMACData extends TElXMLKeyInfoData
{
	protected TElHMACKeyMaterial FKey;

	public TElXMLKeyInfoHMACData(boolean AOwnResources)
	{
		super(AOwnResources);
		FKey = new TElHMACKeyMaterial(null);
	}

	public TElXMLKeyInfoHMACData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		FKey = new TElHMACKeyMaterial(Manager, Prov);
	}

	@Override
	public void Destroy()
	{
		Object[] os = new Object[] { FKey };
		SBUtils.freeAndNil(os);
		FKey = (TElHMACKeyMaterial) os[0];
		super.Destroy();
	}

	public TElHMACKeyMaterial getKey()
	{
		return FKey;
	}
}
