package ObnoRix.Base;

/**
 * The OCSP client unit: the OCSP client manager that all certificate validators share, kept while
 * any of them uses it.
 */
public final class SBOCSPClient
{
	private static TElOCSPClientManager FManager;
	private static int FRefCount;

	private SBOCSPClient()
	{
	}

	/** The shared manager; each call must be matched by ocspClientManagerRelease. */
	public static synchronized TElOCSPClientManager ocspClientManagerAddRef()
	{
		if (FManager == null)
			FManager = new TElOCSPClientManager();
		FRefCount++;
		return FManager;
	}

	public static synchronized void ocspClientManagerRelease()
	{
		if (FRefCount > 0 && --FRefCount == 0)
			FManager = null;
	}
}
