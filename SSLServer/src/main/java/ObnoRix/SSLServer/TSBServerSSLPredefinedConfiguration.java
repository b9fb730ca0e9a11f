package ObnoRix.SSLServer;

/**
 * The settings TElSSLServer.configure applies: sspcDefault those of a new server (TLS 1.0 to 1.2,
 * every suite that encrypts), sspcSecure TLS 1.2 only with the suites that keep forward secrecy and
 * encrypt with an AEAD cipher, and strict renegotiation (RFC 5746).
 */
public enum TSBServerSSLPredefinedConfiguration
{
	sspcDefault,
	sspcSecure;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBServerSSLPredefinedConfiguration fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
