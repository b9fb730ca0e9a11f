package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBBaseObject;

/**
 * What a TLS component knows of its current connection: whether it is secured, and (set by the
 * client or server once the handshake is done) the version, the cipher suite, the session and
 * the certificates.
 */
public class TElSSLConnectionInfo extends TSBBaseObject
{
	protected TElSSLClass FOwner;
	protected boolean FEnabled;
	protected short FVersion;
	protected short FCipherSuite;
	protected byte[] FSessionID = new byte[0];
	protected boolean FResumedSession;
	protected int FNamedECCurve = 25088;

	public TElSSLConnectionInfo(TElSSLClass Owner)
	{
		super();
		FOwner = Owner;
	}

	/** Forgets the connection (a new one starts). */
	public void reset()
	{
		FEnabled = false;
		FVersion = 0;
		FCipherSuite = 0;
		FSessionID = new byte[0];
		FResumedSession = false;
		FNamedECCurve = 25088;
	}

	/** The connection runs without TLS. */
	public void initializeNonSecure()
	{
		reset();
	}
}
