package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

/**
 * The EC domain parameters known to the PKCS#11 crypto provider (SBCryptoProvPKCS11.pkcs11ECParamsDirectory).
 */
public class TElPKCS11ECParamsDirectory extends TSBBaseObject
{
	public TElPKCS11ECParamsDirectory()
	{
		super();
	}
}
