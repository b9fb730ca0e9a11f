package ObnoRix.Base;

/**
 * The shared CRL services of the validators (SBCRLStorage.crlManagerAddRef): the CRL cache and the
 * registered CRL retrievers.
 */
public class TElCRLManager extends TSBBaseObject
{
	protected TElCRLCacheStorage FCRLCache = new TElCRLCacheStorage();
	protected final java.util.ArrayList<TElCustomCRLRetriever> FRetrievers = new java.util.ArrayList<TElCustomCRLRetriever>();

	public TElCRLManager()
	{
		super();
	}

	public TElCRLCacheStorage getCRLCache()
	{
		return FCRLCache;
	}

	/** Drops the cached CRLs whose next update has passed. */
	public void purgeExpiredCRLs()
	{
		FCRLCache.purgeExpired(new java.util.Date());
	}

	/** The first registered retriever that supports the location; null if none. */
	public TElCustomCRLRetriever findCRLRetriever(TSBGeneralName NameType, String Location, TElX509CertificateValidator Validator)
	{
		synchronized (FRetrievers)
		{
			for (TElCustomCRLRetriever r : FRetrievers)
				if (r.supports(NameType, Location))
					return r;
		}
		return null;
	}
}
