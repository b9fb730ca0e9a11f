package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

/**
 * Maps the library's algorithms to PKCS#11 mechanisms (SBPKCS11Base.pkcs11AlgorithmConverter).
 */
public class TElPKCS11AlgorithmConverter extends TSBBaseObject
{
	public TElPKCS11AlgorithmConverter()
	{
		super();
	}
}
