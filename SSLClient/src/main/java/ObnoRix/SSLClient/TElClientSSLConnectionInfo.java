package ObnoRix.SSLClient;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;

/**
 * The connection information of a TLS client: besides the common part, the server's certificate
 * chain and the client certificates sent.
 */
public class TElClientSSLConnectionInfo extends TElSSLConnectionInfo
{
	protected TElX509CertificateChain FServerChain;
	protected TElCustomCertStorage FClientCertificates;

	public TElClientSSLConnectionInfo(TElSSLClient Owner)
	{
		super(Owner);
	}

	/** Records the connection that a handshake (or a resumption, Resumed) set up. */
	public void initialize2(short Version, short CipherSuite, TElX509CertificateChain ServerChain,
		TElCustomCertStorage ClientCertificates, byte[] SessionID, boolean Resumed, int NamedECCurve)
	{
		FEnabled = true;
		FVersion = Version;
		FCipherSuite = CipherSuite;
		FServerChain = ServerChain;
		FClientCertificates = ClientCertificates;
		FSessionID = SessionID == null ? new byte[0] : SessionID;
		FResumedSession = Resumed;
		FNamedECCurve = NamedECCurve;
	}

	@Override
	public void reset()
	{
		super.reset();
		FServerChain = null;
		FClientCertificates = null;
	}
}
