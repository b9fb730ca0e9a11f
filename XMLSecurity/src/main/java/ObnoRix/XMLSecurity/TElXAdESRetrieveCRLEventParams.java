package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;

import org.freepascal.rtl.TObject;

/**
 * What a CRL retrieval handler answers: the CRL, and whether the processor frees it once copied into its cache.
 */
public class TElXAdESRetrieveCRLEventParams extends TObject
{
	public TElCertificateRevocationList CRL;
	public boolean ReleaseObj;
}
