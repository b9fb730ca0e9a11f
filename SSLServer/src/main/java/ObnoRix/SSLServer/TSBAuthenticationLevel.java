package ObnoRix.SSLServer;

/**
 * How firmly a TLS server with client authentication asks for the client's certificate:
 * alRequestCert asks for one and lets a client that sends none in, alRequireCert ends the
 * handshake of such a client with a handshake_failure alert.
 */
public enum TSBAuthenticationLevel
{
	alRequestCert,
	alRequireCert;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBAuthenticationLevel fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
