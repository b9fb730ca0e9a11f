package ObnoRix.Base;

/**
 * Keeps the certificate retriever factories and finds a retriever for a location.
 */
public class TElCertificateRetrieverManager extends TSBBaseObject
{
	protected final java.util.ArrayList<TElCustomCertificateRetrieverFactory> FFactories = new java.util.ArrayList<TElCustomCertificateRetrieverFactory>();

	public TElCertificateRetrieverManager()
	{
		super();
		registerCertificateRetrieverFactory(new ObnoRix.HTTPClient.TElHTTPCertificateRetrieverFactory());
	}

	public synchronized void registerCertificateRetrieverFactory(TElCustomCertificateRetrieverFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
	}

	/** A new retriever for Location from the first factory that supports it; null if none does. */
	public synchronized TElCustomCertificateRetriever findCertificateRetrieverByLocation(TSBGeneralName NameType, String Location, TElX509CertificateValidator Validator)
	{
		for (TElCustomCertificateRetrieverFactory f : FFactories)
			if (f.supportsLocation(NameType, Location))
				return f.getRetrieverInstance(Validator);
		return null;
	}
}
