package ObnoRix.Cloud;

/**
 * The public access level of an Azure container (x-ms-blob-public-access): none (private), read
 * access to blobs, or read access to blobs and to the container's listing.
 */
public enum TSBWinAzureContainerAccessLevel
{
	calUnknown,
	calPrivate,
	calBlob,
	calContainer;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
