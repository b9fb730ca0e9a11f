package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

/**
 * A session context of a TElPKCS11CertStorage, found again by its Hash (the hash field of the
 * storage name of the certificates it holds).
 */
public class TElPKCS11StgCtx extends TObject
{
	public String Hash = "";
}
