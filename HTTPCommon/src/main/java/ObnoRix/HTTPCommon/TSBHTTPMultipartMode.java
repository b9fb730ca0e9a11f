package ObnoRix.HTTPCommon;

/**
 * The subtype of a multipart request body: multipart/form-data, multipart/mixed or
 * multipart/related (RFC 2387).
 */
public enum TSBHTTPMultipartMode
{
	hmpFormData,
	hmpMixed,
	hmpRelated;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
