package ObnoRix.SSLClient;

import org.freepascal.rtl.TObject;

/**
 * The simple TLS client over its own socket, for direct use and as the base of the protocol clients
 * (TElCommandSSLClient, LDAP).
 */
public class TElSimpleSSLClient extends TElCustomSimpleSSLClient
{
	public TElSimpleSSLClient(TObject Owner)
	{
		super(Owner);
	}

	public TElSimpleSSLClient()
	{
		super();
	}
}
