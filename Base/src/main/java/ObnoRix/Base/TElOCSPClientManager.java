package ObnoRix.Base;

/**
 * Keeps the OCSP client factories and finds a client for a responder location.
 */
public class TElOCSPClientManager extends TSBBaseObject
{
	protected final java.util.ArrayList<TElCustomOCSPClientFactory> FFactories = new java.util.ArrayList<TElCustomOCSPClientFactory>();

	public TElOCSPClientManager()
	{
		super();
		registerOCSPClientFactory(new ObnoRix.HTTPClient.TElHTTPOCSPClientFactory());
	}

	public synchronized void registerOCSPClientFactory(TElCustomOCSPClientFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
	}

	/** A new client for the responder at Location, from the first factory that supports it; null if none does. */
	public synchronized TElOCSPClient findOCSPClientByLocation(String Location, TElX509CertificateValidator Validator)
	{
		for (TElCustomOCSPClientFactory f : FFactories)
			if (f.supportsLocation(Location))
				return f.getClientInstance(Location, Validator);
		return null;
	}
}
