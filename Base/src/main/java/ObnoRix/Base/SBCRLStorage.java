package ObnoRix.Base;

/**
 * The CRL manager shared by the validators, created on the first reference and dropped after the last.
 */
public final class SBCRLStorage
{
	private SBCRLStorage()
	{
	}

	private static TElCRLManager FManager;
	private static int FRefCount;

	public static synchronized TElCRLManager crlManagerAddRef()
	{
		if (FManager == null)
			FManager = new TElCRLManager();
		FRefCount++;
		return FManager;
	}

	public static synchronized void crlManagerRelease()
	{
		if (FRefCount > 0 && --FRefCount == 0)
			FManager = null;
	}
}
