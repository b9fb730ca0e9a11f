package ObnoRix.PKIPDF;

/**
 * Kind of a PAdES signature, named by the signature dictionary's SubFilter: pastBasic is
 * adbe.pkcs7.detached (or the legacy adbe.pkcs7.sha1), pastEnhanced ETSI.CAdES.detached and
 * pastDocumentTimestamp ETSI.RFC3161.
 */
public enum TSBPAdESSignatureType
{
	pastBasic,
	pastEnhanced,
	pastDocumentTimestamp;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
