package ObnoRix.Cloud;

/**
 * The OAuth 1.0 signature method of Dropbox requests.
 */
public enum TSBDropboxSignatureMethod
{
	dsmHMACSHA1;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
