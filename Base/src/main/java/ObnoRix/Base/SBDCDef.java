package ObnoRix.Base;

/**
 * The request factory that the signing classes use for asynchronous (distributed) signing.
 */
public final class SBDCDef
{
	static TElDCRequestFactory DefaultFactory;

	public static synchronized TElDCRequestFactory defaultDCRequestFactory()
	{
		if (DefaultFactory == null)
			DefaultFactory = new TElDCRequestFactory();
		return DefaultFactory;
	}
}
