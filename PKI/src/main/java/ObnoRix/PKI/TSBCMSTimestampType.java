package ObnoRix.PKI;

/**
 * What a timestamp of a CMS signature covers: the signature value (generic signature timestamp),
 * the CAdES-C data (ES-C timestamp), the certificate and revocation references, the archived
 * signature (archive timestamps v1, v2, v3), or the signed content (content timestamp).
 */
public enum TSBCMSTimestampType
{
	cvtGeneric,
	cvtESC,
	cvtCertsAndCRLs,
	cvtArchival,
	cvtArchivalV2,
	cvtArchivalV3,
	cvtContent;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
