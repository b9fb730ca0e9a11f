package ObnoRix.Cloud;

/**
 * The condition an Azure blob operation is made on: the HTTP conditional headers on the date or the
 * ETag, or (page blobs) the blob's sequence number.
 */
public enum TSBWinAzureObjectAccessCondition
{
	msoaNone,
	msoaIfModifiedSince,
	msoaIfUnmodifiedSince,
	msoaIfMatch,
	msoaIfNoneMatch,
	msoaIfSequenceNumberLessOrEqual,
	msoaIfSequenceNumberLess,
	msoaIfSequenceNumberEqual;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
