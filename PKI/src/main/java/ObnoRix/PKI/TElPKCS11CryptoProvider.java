package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoProvider;

/**
 * The crypto provider that computes on PKCS#11 tokens (SBCryptoProvPKCS11.pkcs11CryptoProvider).
 */
public class TElPKCS11CryptoProvider extends TElCustomCryptoProvider
{
	public TElPKCS11CryptoProvider()
	{
		super();
	}
}
