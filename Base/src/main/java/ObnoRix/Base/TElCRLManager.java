package ObnoRix.Base;

/**
 * The shared CRL services of the validators (SBCRLStorage.crlManagerAddRef): the CRL cache and the
 * registered CRL retriever factories.
 */
public class TElCRLManager extends TSBBaseObject
{
	protected TElCRLCacheStorage FCRLCache = new TElCRLCacheStorage();
	protected final java.util.ArrayList<TElCustomCRLRetrieverFactory> FFactories = new java.util.ArrayList<TElCustomCRLRetrieverFactory>();

	public TElCRLManager()
	{
		super();
		registerCRLRetrieverFactory(new ObnoRix.HTTPClient.TElHTTPCRLRetrieverFactory());
	}

	public synchronized void registerCRLRetrieverFactory(TElCustomCRLRetrieverFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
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

	/** A new retriever for Location from the first factory that supports it; null if none does. */
	public synchronized TElCustomCRLRetriever findCRLRetriever(TSBGeneralName NameType, String Location, TElX509CertificateValidator Validator)
	{
		for (TElCustomCRLRetrieverFactory f : FFactories)
			if (f.supports(NameType, Location))
				return f.getRetrieverInstance(Validator);
		return null;
	}
}
