package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;

/**
 * What a certificate retrieval handler answers: the certificate, and whether the processor frees it once copied into its cache.
 */
public class TElXAdESRetrieveCertificateEventParams extends TObject
{
	public TElX509Certificate Certificate;
	public boolean ReleaseObj;
}
