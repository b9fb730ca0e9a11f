package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.TObject;

/**
 * What an OCSP response retrieval handler answers: the response, and whether the processor frees it once copied into its cache.
 */
public class TElXAdESRetrieveOCSPResponseEventParams extends TObject
{
	public TElOCSPResponse OCSPResponse;
	public boolean ReleaseObj;
}
