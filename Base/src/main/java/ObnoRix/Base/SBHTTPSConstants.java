package ObnoRix.Base;

/**
 * The protocol names of the HTTP versions, as they stand in request and status lines.
 */
public final class SBHTTPSConstants
{
	private SBHTTPSConstants()
	{
	}

	public static final TByteArrayConst HTTP10ByteArray = TByteArrayConst.assign("HTTP/1.0");
	public static final TByteArrayConst HTTP11ByteArray = TByteArrayConst.assign("HTTP/1.1");

	/** By TSBHTTPVersion ordinal. */
	public static final String[] HTTPVersionStrings = { "HTTP/1.0", "HTTP/1.1" };
}
