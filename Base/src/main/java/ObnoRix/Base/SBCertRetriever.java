package ObnoRix.Base;

/**
 * The certificate retriever unit: the retriever manager that all certificate validators share.
 */
public final class SBCertRetriever
{
	private static TElCertificateRetrieverManager FManager;
	private static int FRefCount;

	private SBCertRetriever()
	{
	}

	/** The shared manager; each call must be matched by certificateRetrieverManagerRelease. */
	public static synchronized TElCertificateRetrieverManager certificateRetrieverManagerAddRef()
	{
		if (FManager == null)
			FManager = new TElCertificateRetrieverManager();
		FRefCount++;
		return FManager;
	}

	public static synchronized void certificateRetrieverManagerRelease()
	{
		if (FRefCount > 0 && --FRefCount == 0)
			FManager = null;
	}
}
